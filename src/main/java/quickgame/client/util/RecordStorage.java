package quickgame.client.util;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.rms.RecordStore;

/**
 * One record store open at a time, with a fixed number of records (ids 1 to n) made when the
 * store is created, so that records can be written by id in any order. Errors are printed and
 * read as "nothing stored".
 */
public final class RecordStorage {

	static RecordStore store;

	/**
	 * Opens a store, creating it with the given number of records when it is missing. Each new
	 * record holds defaults, or is empty when defaults is null.
	 */
	public static final void open(String name, int records, byte[] defaults) {
		// Only one store is open at a time; opening closes the previous one.
		close();
		try {
			store = RecordStore.openRecordStore(name, true);
			byte[] data = defaults == null ? new byte[0] : defaults;
			// Records are only added, up to the count; a store that already has more keeps them
			// all.
			while (store.getNumRecords() < records) {
				store.addRecord(data, 0, data.length);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/** Opens a store of that name made anew: whatever it held before is gone. */
	public static final void create(String name, int records) {
		close();
		try {
			// Throws when there is no such store; that is ignored.
			RecordStore.deleteRecordStore(name);
		} catch (Exception e) {
			// there was none
		}
		open(name, records, null);
	}

	/** Copies every record of one store into a new store, which is left open. */
	public static final void copy(String from, String to) {
		try {
			// Opened with create on, so a missing source is made empty and n is 0.
			RecordStore source = RecordStore.openRecordStore(from, true);
			int n = source.getNumRecords();
			// create closes the open store and leaves the new one in store, where setRecord writes
			// next.
			create(to, n);
			for (int i = 1; i <= n; i++) {
				byte[] data = source.getRecord(i);
				// An empty record reads as null; the new store's record is already empty.
				if (data != null) {
					store.setRecord(i, data, 0, data.length);
				}
			}
			source.closeRecordStore();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/** The bytes of record id, or null when it is empty or missing. */
	public static final byte[] readRecord(int id) {
		try {
			byte[] data = store.getRecord(id);
			// An empty record reads as null, so writing an empty array reads back as nothing
			// stored.
			return data == null || data.length == 0 ? null : data;
		} catch (Exception e) {
			// A missing id or no open store also gives null.
			return null;
		}
	}

	public static final DataInputStream readStream(int id) {
		byte[] data = readRecord(id);
		return data == null ? null : new DataInputStream(new ByteArrayInputStream(data));
	}

	public static final void writeRecord(byte[] data, int id) {
		try {
			// setRecord needs an existing id, so the store is padded with empty records up to it.
			while (store.getNumRecords() < id) {
				store.addRecord(new byte[0], 0, 0);
			}
			store.setRecord(id, data, 0, data.length);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static final void close() {
		if (store != null) {
			try {
				store.closeRecordStore();
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Cleared even when closing fails, so the next open starts fresh.
			store = null;
		}
	}
}
