/*
 * Persists an int array as the single record of a named record store. setInts packs the ints into
 * bytes and save writes them; load reads the record back and getInts unpacks it. getInts returns
 * null until data has been set or loaded.
 */
package unnamed;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public final class RecordSaver {

    private String storeName;
    private byte[] data;

    public RecordSaver(String name) {
        storeName = name;
    }

    public final int[] getInts() {
        if (data == null) {
            return null;
        }
        int[] ret = new int[data.length / 4];
        for (int i = 0; i < data.length; i += 4) {
            ret[i / 4] = SaveStore.readInt(data, i, 4);
        }

        return ret;
    }

    public final void setInts(int[] data) {
        this.data = new byte[data.length * 4];
        for (int i = 0; i < this.data.length; i += 4) {
            // Each int is written low byte first: 0x01020304 becomes 04 03 02 01.
            this.data[i] = (byte) (data[i / 4] & 0xff);
            this.data[i + 1] = (byte) (data[i / 4] >>> 8 & 0xff);
            this.data[i + 2] = (byte) (data[i / 4] >>> 16 & 0xff);
            this.data[i + 3] = (byte) (data[i / 4] >>> 24 & 0xff);
        }
    }

    public final void load() {
        runStoreOp(0);
    }

    public final void save() {
        runStoreOp(1);
    }

    private void runStoreOp(int op) {
        try {
            RecordStore rs;
            RecordEnumeration re;
            if (op == 2) {
                for (int i = 0; i < data.length; i++) {
                    data[i] = 0;
                }

                op = 1;
            }
            rs = RecordStore.openRecordStore(storeName, true);
            // Only the first enumerated record is used. Saving deletes it and adds the new bytes,
            // which keeps one record in the store.
            re = rs.enumerateRecords(null, null, false);
            if (re.hasNextElement()) {
                int id = re.nextRecordId();
                if (op == 0) {
                    data = rs.getRecord(id);
                } else if (op == 1) {
                    rs.deleteRecord(id);
                    rs.addRecord(data, 0, data.length);
                }
            } else {
                // When there is no record yet, the current bytes are added whatever the op.
                rs.addRecord(data, 0, data.length);
            }
            re.destroy();
            rs.closeRecordStore();
        } catch (Exception e) {
            System.out.println("Exception: error: SaveDocument() " + e);
            return;
        }
    }
}
