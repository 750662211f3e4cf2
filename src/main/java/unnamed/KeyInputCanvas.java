/*
 * An abstract LCDUI canvas that turns key events into a bitmask of held keys and records each
 * change in a static ring buffer. paint hands drawing to subclasses: it creates a Renderer and
 * passes it to paintFrame. keyPressed ORs a flag into keyState and keyReleased clears it, and each
 * then queues the whole new mask, so the queue holds state snapshots rather than single keys. All
 * key state is static and shared by every instance.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public abstract class KeyInputCanvas extends Canvas {
   /**
    * While this is -1, keyToFlag uses its built-in table, where raw codes 6 or 22 give 32 and 7 or
    * 21 give 64.
    */
   public static int fireKeyCode = -1;
   public static int altKeyCode = -1;
   public static int keyState;
   public static boolean extendedKeys;
   /**
    * One slot always stays empty so a full buffer can be told from an empty one, so at most 31
    * snapshots fit.
    */
   public static int queueCapacity = 32;
   public static int[] keyQueue = new int[queueCapacity];
   public static int queueTail;
   public static int queueHead;

   public KeyInputCanvas() {
      // Every construction switches on the digit mapping applied at the end of keyToFlag.
      extendedKeys = true;
   }

   public void paint(Graphics g) {
      Renderer renderer = createRenderer(g);
      paintFrame(renderer, g);
   }

   public abstract Renderer createRenderer(Graphics g);
   public abstract void paintFrame(Renderer renderer, Graphics g);

   // Ring buffer of key states; returns false when the buffer is full.
   private static boolean enqueue(int val) {
      // With head 0, a tail of 31 makes (31+1)%32 equal the head, so the write is refused.
      if ((queueTail + 1) % queueCapacity == queueHead) {
         return false;
      }
      keyQueue[queueTail] = val;
      queueTail = (queueTail + 1) % queueCapacity;
      return true;
   }

   public void keyPressed(int key) {
      int n = this.keyToFlag(key);
      keyState |= n;
      // The return value is ignored, so a press that meets a full queue is not queued, though
      // keyState still records it.
      enqueue(keyState);
   }

   public void keyReleased(int key) {
      int n = this.keyToFlag(key);
      keyState &= ~n;
      enqueue(keyState);
   }

   /**
    * Game actions UP, LEFT, RIGHT, DOWN and FIRE map to flags 4, 1, 2, 8 and 16. Other keys fall
    * through to the raw-code tables.
    */
   private int keyToFlag(int key) {
      int action = 0;
      int result = 0;
      // getGameAction throws for a code it does not recognise; action then stays 0 and the key
      // goes to the raw-code branch.
      try {
         action = this.getGameAction(key);
      } catch (Exception e) {
      }
      switch (action) {
         case 6: {
            result = 8;
            break;
         }
         case 8: {
            result = 16;
            break;
         }
         case 5: {
            result = 2;
            break;
         }
         case 2: {
            result = 1;
            break;
         }
         case 1: {
            result = 4;
            break;
         }
         case 0:
         case 4:
         case 7:
         default: {
            // Soft keys can report negative codes, so the code is made positive before it is
            // compared with the tables and the custom codes.
            key = Math.abs(key);
            // With no custom fire key, the built-in table decides. The break at the end leaves the
            // outer switch before the custom-code checks.
            if (fireKeyCode == -1) {
               switch (key) {
               case 6:
               case 22: {
                  result = 32;
                  break;
               }
               case 7:
               case 21: {
                  result = 64;
                  break;
               }
               case '1': {
                  result = 4096;
                  break;
               }
               case '3': {
                  result = 8192;
                  break;
               }
               case '7': {
                  result = 16384;
                  break;
               }
               case '9': {
                  result = 32768;
                  break;
               }
               case '0': {
                  result = 65536;
                  break;
               }
               case '*': {
                  result = 524288;
                  break;
               }
               case '#': {
                  result = 1048576;
               }
               }
               break;
            }
            // With custom codes set, a match here takes priority over the digit table; for
            // example, fireKeyCode 21 makes key 21 give flag 32.
            if (key == fireKeyCode) {
               result = 32;
               break;
            }
            if (key == altKeyCode) {
               result = 64;
               break;
            }
            switch (key) {
               case '1': {
                  result = 4096;
                  break;
               }
               case '3': {
                  result = 8192;
                  break;
               }
               case '7': {
                  result = 16384;
                  break;
               }
               case '9': {
                  result = 32768;
                  break;
               }
               case '0': {
                  result = 65536;
                  break;
               }
               case '*': {
                  result = 524288;
                  break;
               }
               case '#': {
                  result = 1048576;
               }
            }
         }
      }
      // This runs after every branch and can overwrite result. Key was only made positive in the
      // default branch, so a digit that the device maps to a game action, such as '8' to DOWN,
      // first gets 8 and is then replaced by 2048.
      if (extendedKeys) {
         switch (key) {
            case '2': {
               result = 256;
               break;
            }
            case '5': {
               result = 128;
               break;
            }
            case '8': {
               result = 2048;
               break;
            }
            case '4': {
               result = 512;
               break;
            }
            case '6': {
               result = 1024;
            }
         }
      }
      return result;
   }
}
