/*
 * Stores each progress record as one entry in a MIDP RecordStore; openStore must run first, since
 * getProgress, append and closeStore all use the store field it sets, and every failure is only
 * printed.
 */
import java.util.Vector;

import javax.microedition.rms.RecordStore;

/**
 * Keeps the game's records (the level reached) in a RecordStore.
 */
public class MediaManager {
	private RecordStore store;

	public void openStore(String name) {
		try {
			this.store = RecordStore.openRecordStore(name, true);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// the records as Strings, in the order they were added
	public Vector getProgress() {
		Vector records = new Vector();
		try {
			// Record IDs start at 1 and rise by one per add, so this reads every ID below the next
			// free one.
			for(int id = 1; id < this.store.getNextRecordID(); ++id) {
				records.addElement(new String(this.store.getRecord(id)));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return records;
	}

	public void append(String record) {
		try {
			// Uses the platform's default encoding, the same one new String uses when reading
			// back.
			byte[] data = record.getBytes();
			this.store.addRecord(data, 0, data.length);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void closeStore() {
		try {
			this.store.closeRecordStore();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Works by name alone; the store must be closed first or deletion fails.
	 */
	public static void clearStore(String name) {
		try {
			RecordStore.deleteRecordStore(name);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
