/*
 * Reads a string table from a resource named fileName + ".bin". The table is a 16-bit count
 * followed by UTF-16 chars, each string ending in '^'. The static block builds two system fonts
 * and the lock object, whose class is used to locate the resource.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Font;

public final class StringResourceLoader {
	public static Object lock;

	static {
		Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
		lock = new Object();
	}

	public static String[] loadStrings(String fileName) {
		String[] result = null;

		try {
			InputStream inputStream = lock.getClass().getResourceAsStream(fileName + ".bin");
			DataInputStream dataInputStream = new DataInputStream(inputStream);
			StringBuffer sb = new StringBuffer();

			short arraySize;
			// 字符串数量为0时按1处理
			if ((arraySize = dataInputStream.readShort()) == 0) {
				arraySize = 1;
			}
			result = new String[arraySize];

			char currentChar;
			for (int i = 0;;) {
				// Reading continues until count strings end. A stream that runs out first throws
				// EOFException, so the result becomes null.
				currentChar = (char) dataInputStream.readShort();
				if (currentChar == '^') { // 字符串结束
					result[i] = new String(sb);
					// delete clamps its end to the current length, so passing capacity empties the
					// buffer.
					sb.delete(0, sb.capacity()); // 重置 StringBuffer
					i++;
					if (i == arraySize) {
						break;
					}
				} else {
					sb.append(currentChar);
				}
			}
			dataInputStream.close();
		} catch (Exception e) {
			e.printStackTrace();
			result = null;
		}
		return result;
	}
}
