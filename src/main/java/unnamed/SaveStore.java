/*
 * Holds one save record in a byte buffer mirrored to a MIDP record store named at construction.
 * The constructor sizes the buffer from Game.getInstance().globalFlags.vars and then loads at
 * once. getInt and setInt access 4-byte little-endian values at byte offsets, and save writes the
 * buffer back to the store's first record.
 */
package unnamed;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public final class SaveStore {
    private byte[] buffer;
    private int size;
    private String storeName;

    public SaveStore(String name) {
        this.storeName = name;
        allocate();
        load();
    }

    /**
     * Little-endian: the byte at offset + width - 1 is read first and sign-extended, and the rest
     * are masked. Example: bytes 0xFE, 0xFF with width 2 give -2.
     */
    public static int readInt(byte[] data, int offset, int width) {
        int value = 0;

        for (int i = width - 1; i >= 0; i--) {
            value <<= 8;
            if (i == width - 1) {
                value |= data[i + offset];
            } else {
                value |= data[i + offset] & 0xFF;
            }
        }

        return value;
    }

    private void allocate() {
        // 78 fixed bytes plus 8 per variable, so 100 variables give 878 bytes.
        this.size = 78 + Game.getInstance().globalFlags.vars.length * 8;
        this.buffer = new byte[this.size];
    }

    public final void load() {
        this.sync(0);
    }

    public final void save() {
        this.sync(1);
    }

    public final int getInt(int offset) {
        return SaveStore.readInt(this.buffer, offset, 4);
    }

    /**
     * Writes the lowest byte first, matching readInt with width 4.
     */
    public final void setInt(int offset, int value) {
        this.buffer[offset] = (byte) (value & 0xFF);
        this.buffer[offset + 1] = (byte) (value >>> 8 & 0xFF);
        this.buffer[offset + 2] = (byte) (value >>> 16 & 0xFF);
        this.buffer[offset + 3] = (byte) (value >>> 24 & 0xFF);
    }

    /**
     * Mode 0 replaces the buffer with the first record, mode 1 overwrites that record with size
     * bytes, and mode 2 zeroes the buffer and then saves. An empty store always gets the buffer
     * added, whatever the mode. Errors are printed and otherwise ignored.
     */
    private void sync(int mode) {
        try {
            int i;
            if (mode == 2) {
                for (i = 0; i < this.size; i++) {
                    this.buffer[i] = 0;
                }

                mode = 1;
            }

            RecordStore store = RecordStore.openRecordStore(this.storeName, true);
            RecordEnumeration recordEnumeration = store.enumerateRecords(null, null, false);
            if (recordEnumeration.hasNextElement()) {
                i = recordEnumeration.nextRecordId();
                if (mode == 0) {
                    this.buffer = store.getRecord(i);
                } else if (mode == 1) {
                    store.setRecord(i, this.buffer, 0, this.size);
                }
            } else {
                store.addRecord(this.buffer, 0, this.size);
            }

            recordEnumeration.destroy();
            store.closeRecordStore();
        } catch (Exception e) {
            System.out.println("Exception: error: SaveDocument() " + e);
        }
    }
}
