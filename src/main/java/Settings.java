/*
 * Keeps the flags as one record with one byte per flag, 1 for true: byte 0 is the sound toggle,
 * bytes 1 to 8 are unlocked and bytes 9 to 17 are collected, in the order flags lists the arrays.
 * load and save walk that order with one running index, and flags holds the very arrays of the
 * fields, so loading writes straight into them.
 */
import javax.microedition.rms.RecordStore;

/**
 * The saved settings, one byte a flag in one record.
 */
final class Settings {
	// [0] sound
	boolean[] toggles = new boolean[1];
	boolean[] unlocked = new boolean[8];
	boolean[] collected = new boolean[9];
	// the record's bytes in order
	private boolean[][] flags = {toggles, unlocked, collected};

	final void load() {
		byte[] data = null;
		// Any failure to read leaves data null, which makes every flag false.
		try {
			RecordStore store = RecordStore.openRecordStore("settings", true);
			if(store.getNumRecords() > 0)
				data = store.getRecord(1);
			store.closeRecordStore();
		}
		catch(Exception exception) {
			exception.printStackTrace();
		}
		int n = 0;
		for(int i = 0; i < flags.length; i++)
			for(int j = 0; j < flags[i].length; j++, n++)
				flags[i][j] = data != null && data[n] != 0;
	}

	final void save() {
		byte[] data = new byte[toggles.length + unlocked.length + collected.length];
		int n = 0;
		for(int i = 0; i < flags.length; i++)
			for(int j = 0; j < flags[i].length; j++, n++)
				data[n] = (byte)(flags[i][j] ? 1 : 0);
		try {
			RecordStore store = RecordStore.openRecordStore("settings", true);
			// Record 1 is replaced when the store has a record, else this record is added as the
			// first.
			if(store.getNumRecords() > 0)
				store.setRecord(1, data, 0, data.length);
			else
				store.addRecord(data, 0, data.length);
			store.closeRecordStore();
		}
		catch(Exception exception) {
			exception.printStackTrace();
		}
	}
}
