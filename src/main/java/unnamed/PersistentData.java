package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.rms.RecordStore;

public abstract class PersistentData extends ResizableCanvas {
    private boolean loaded;
    public boolean dirty;

    protected PersistentData() {
    }

    /**
     * Save core state (RMS record "a").
     * Saves only when the argument is at most 4 and the state has been loaded.
     */
    public final boolean saveCore(int bufferSize) {
        boolean success = false;
        // A larger argument skips the save and returns false.
        if (bufferSize <= 4) {
            // Without an earlier loadAll, nothing is written, so defaults never overwrite a stored
            // save.
            if (!this.loaded) {
                return false;
            }
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            try {
                try {
                    this.writeState(dos);
                    dos.flush();
                    // The result is true only if the record write succeeded; any exception leaves
                    // it false.
                    success = PersistentData.writeRecord(baos.toByteArray(), "a");
                } finally {
                    dos.close();
                }
            } catch (Exception e) {
                // empty
            }
        }
        return success;
    }

    /**
     * Save extra state (RMS record "b").
     * Only saves if dirty flag is set.
     */
    public final boolean saveExtra(int bufferSize) {
        boolean success = false;
        // The dirty flag is never cleared here; callers reset it after a save.
        if (!this.dirty) {
            return false;
        }
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);
        try {
            try {
                this.writeExtra(dos);
                dos.flush();
                success = PersistentData.writeRecord(baos.toByteArray(), "b");
            } finally {
                dos.close();
            }
        } catch (Exception e) {
            // empty
        }
        return success;
    }

    /**
     * Load core state from RMS record "a" and mark it as loaded.
     */
    public final void loadAll() {
        // A missing record leaves the state at defaults but still marks it as loaded, so the first
        // save can create it.
        byte[] data = PersistentData.readRecord("a");
        if (data != null) {
            ByteArrayInputStream bais = new ByteArrayInputStream(data);
            DataInputStream dis = new DataInputStream(bais);
            try {
                try {
                    this.readState(dis);
                } finally {
                    dis.close();
                }
            } catch (Exception e) {
                // empty
            }
        }
        // This is set even when reading fails.
        this.loaded = true;
    }

    /** Read core state from DataInputStream. */
    public abstract void readState(DataInputStream in) throws IOException;

    /** Write core state to DataOutputStream. */
    public abstract boolean writeState(DataOutputStream out) throws IOException;

    /** Read extra state from DataInputStream. */
    public abstract void readExtra(DataInputStream in) throws IOException;

    /** Write extra state to DataOutputStream. */
    public abstract boolean writeExtra(DataOutputStream out) throws IOException;

    /**
     * Write data to an RMS record store.
     */
    private static boolean writeRecord(byte[] data, String name) {
        try {
            RecordStore store = null;

             {
                try {
                    // Deleting first means the new store is always empty, so the record is added
                    // as record 1.
                    RecordStore.deleteRecordStore(name);
                } catch (Exception e) {
                    // empty
                }
                store = RecordStore.openRecordStore(name, true);
            }
            try {
                if (store.getNumRecords() == 0) {
                    store.addRecord(data, 0, data.length);
                } else {
                    // setRecord rewrites record 1, the only record readRecord reads.
                    store.setRecord(1, data, 0, data.length);
                }
            } finally {
                store.closeRecordStore();
            }
            return true;
        } catch (Exception e) {
            // Any exception returns false.
            return false;
        }
    }

    /**
     * Read data from an RMS record store.
     */
    public static byte[] readRecord(String name) {
        byte[] data = null;
        try {
            RecordStore store = RecordStore.openRecordStore(name, false);

             {
                try {
                    // Only record 1 is read; a missing store or record gives null.
                    data = store.getRecord(1);
                } finally {
                    store.closeRecordStore();
                }
            }
        } catch (Exception e) {
            data = null;
        }
        return data;
    }
}
