/*
 * Keeps string settings in a MIDP record store, one record per key holding the UTF string "key
 * value". In memory they are mirrored by values, which maps key to value, and recordIds, which
 * maps key to record id as a decimal string. The constructor loads every record unless autoKeyMode
 * is -1. The getters read only the maps, while putString, removeKey and clearAll change both the
 * maps and the store. When autoKeyMode is nonzero, keys are treated as integers: loading tracks
 * the largest in maxNumericKey, putString can issue or move entries to the next number, and
 * getSortedValues orders entries by key, largest first.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.rms.RecordComparator;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordFilter;
import javax.microedition.rms.RecordStore;

public final class RecordSettings {
	private Hashtable values;
	public Hashtable recordIds;
	public String storeName;
	public int autoKeyMode;
	/**
	 * The largest integer key seen or issued; it starts at 0, so the first generated key is 1.
	 */
	private int maxNumericKey;

	public RecordSettings(String storeName, int autoKeyMode) {
		this.values = new Hashtable();
		this.recordIds = new Hashtable();
		this.storeName = storeName;
		this.autoKeyMode = autoKeyMode;
		// -1 skips loading, so both maps start empty until puts fill them.
		if (autoKeyMode != -1) {
			this.loadRecords();
		}
	}

	// Each record holds "key value" as a single UTF string.
	private final void loadRecords() {
		try {
			final RecordStore store = RecordStore.openRecordStore(this.storeName, true);
			store.getSizeAvailable();
			if (store == null) {
				return;
			}
			final RecordEnumeration records;
			if ((records = store.enumerateRecords((RecordFilter) null, (RecordComparator) null,
					false)) == null) {
				return;
			}
			while (records.hasNextElement()) {
				final int nextRecordId = records.nextRecordId();
				final byte[] record = store.getRecord(nextRecordId);
				final ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(record);
				final DataInputStream dataInputStream = new DataInputStream(byteArrayInputStream);
				final String line = dataInputStream.readUTF();
				final int index;
				// A record with no space is skipped; the key ends at the first space, so values
				// may contain spaces but keys may not.
				if ((index = line.indexOf(" ")) != -1) {
					this.values.put(line.substring(0, index), line.substring(index + 1));
					this.recordIds.put(line.substring(0, index), Integer.toString(nextRecordId));
					if (this.autoKeyMode != 0) {
						// With numeric keys, a non-numeric key throws here, which ends the whole
						// load in the catch below.
						final int numericKey = Integer.parseInt(line.substring(0, index));
						if (this.maxNumericKey < numericKey) {
							this.maxNumericKey = numericKey;
						}
					}
				}
				dataInputStream.close();
				byteArrayInputStream.close();
			}
			store.closeRecordStore();
		} catch (Exception ex) {
			ImageLoader.logError("", this, ex);
		}
	}

	public final String getString(final String key) {
		if (this.values.containsKey(key)) {
			return (String) this.values.get(key);
		}
		return "";
	}

	public final int getInt(final String key) {
		if (this.values.containsKey(key)) {
			return ImageLoader.toInt(this.getString(key));
		}
		return 0;
	}

	// True when the key holds a positive number.
	public final boolean hasKey(final String key) {
		return this.values.containsKey(key) && ImageLoader.toInt(this.getString(key)) > 0;
	}

	public final String putInt(final String key, final int value) {
		return this.putString(key, Integer.toString(value));
	}

	public final String putBoolean(final String key, final boolean value) {
		return this.putString(key, Integer.toString(value ? 1 : 0));
	}

	// A null key gets the next numeric key; with numeric keys a null value moves the entry to a new key.
	public final String putString(final String key, String value) {
		String s2 = key;
		RecordStore store = null;
		try {
			store = RecordStore.openRecordStore(this.storeName, true);
			final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
			final DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
			String s3 = key;
			// Generated key: maxNumericKey is raised first, so when 7 is the largest key the new
			// entry becomes "8".
			if (key == null) {
				this.maxNumericKey++;
				s2 = (s3 = Integer.toString(this.maxNumericKey));
			}
			// Moving an entry: its old value is taken and it is renumbered to maxNumericKey + 1
			// while keeping its record id, so the record below is rewritten in place under the new
			// key; key "3" with max 7 becomes "8" and sorts first.
			if (this.autoKeyMode != 0 && value == null) {
				final String s4 = (String) this.values.get(s3);
				this.values.remove(s3);
				this.maxNumericKey++;
				final String newKey = Integer.toString(this.maxNumericKey);
				final String s5 = (String) this.recordIds.get(s3);
				this.recordIds.remove(s3);
				this.recordIds.put(newKey, s5);
				s3 = newKey;
				value = s4;
				s2 = s3;
			}
			dataOutputStream.writeUTF(s3 + " " + value);
			// A known key overwrites its own record; otherwise a record is added and the id the
			// store returns is remembered.
			if (this.recordIds.containsKey(s3)) {
				final byte[] record = byteArrayOutputStream.toByteArray();
				store.setRecord(Integer.parseInt((String) this.recordIds.get(s3)), record, 0,
						byteArrayOutputStream.toByteArray().length);
				this.values.put(s3, value);
			} else {
				final int addRecord = store.addRecord(byteArrayOutputStream.toByteArray(), 0,
						byteArrayOutputStream.toByteArray().length);
				this.values.put(s3, value);
				this.recordIds.put(s3, Integer.toString(addRecord));
			}
			dataOutputStream.close();
			byteArrayOutputStream.close();
			store.closeRecordStore();
		} catch (Exception ex) {
			ImageLoader.logError("", this, ex);
			try {
				if (store != null) {
					store.closeRecordStore();
				}
			} catch (Exception e) {
			}
		}
		// Returns the key actually used, which differs from the argument when one was generated or
		// moved.
		return s2;
	}

	// Fills keyList with the numeric keys in descending order and valueList with their values.
	public final void getSortedValues(final Vector keyList, final Vector valueList) {
		try {
			final Enumeration keys = this.values.keys();
			while (keys.hasMoreElements()) {
				keyList.addElement((String) keys.nextElement());
			}
			// Selection sort, largest first: each pass finds the biggest remaining key and swaps
			// it into position i. Keys compare as ints, so "10" sorts before "9"; a non-numeric
			// key throws and is logged below.
			for (int i = 0; i < keyList.size() - 1; ++i) {
				int parseInt = Integer.parseInt((String) keyList.elementAt(i));
				int largestIndex = i;
				for (int j = i + 1; j < keyList.size(); ++j) {
					if (Integer.parseInt((String) keyList.elementAt(j)) > parseInt) {
						parseInt = Integer.parseInt((String) keyList.elementAt(j));
						largestIndex = j;
					}
				}
				keyList.setElementAt(keyList.elementAt(i), largestIndex);
				keyList.setElementAt(Integer.toString(parseInt), i);
			}
			// Values are looked up in sorted key order, so both vectors line up by index.
			for (int j = 0; j < keyList.size(); ++j) {
				valueList.addElement(this.values.get((String) keyList.elementAt(j)));
			}
		} catch (Exception ex) {
			ImageLoader.logError("", this, ex);
		}
	}

	public final void clearAll() {
		try {
			this.values.clear();
			this.recordIds.clear();
			RecordStore.deleteRecordStore(this.storeName);
		} catch (Exception ex) {
			ImageLoader.logError("4", this, ex);
		}
	}

	public final void removeKey(final String key) {
		// Unknown keys are ignored; a known key has its record deleted by id before both maps drop
		// it.
		if (this.recordIds.containsKey(key)) {
			this.recordOperation(2, (String) this.recordIds.get(key));
			this.recordIds.remove(key);
			this.values.remove(key);
		}
	}

	// Operation 0 adds a record and returns its id, 1 reads the record with the given id, 2 deletes it.
	public final String recordOperation(final int operation, String value) {
		// Stays empty for op 2, for any other operation number, and when a store call fails.
		String result = "";
		try {
			final RecordStore store = RecordStore.openRecordStore(this.storeName, true);
			if (operation == 0) {
				final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
				final DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
				dataOutputStream.writeUTF(value);
				result = ImageLoader.intToString(store.addRecord(byteArrayOutputStream.toByteArray(), 0,
						byteArrayOutputStream.toByteArray().length));
				dataOutputStream.close();
				byteArrayOutputStream.close();
			}
			if (operation == 1) {
				final ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(
						store.getRecord(ImageLoader.toInt(value)));
				final DataInputStream dataInputStream = new DataInputStream(byteArrayInputStream);
				result = dataInputStream.readUTF();
				dataInputStream.close();
				byteArrayInputStream.close();
			}
			if (operation == 2) {
				store.deleteRecord(ImageLoader.toInt(value));
			}
			store.closeRecordStore();
		} catch (Exception ex) {
			ImageLoader.logError("", this, ex);
		}
		return result;
	}
}
