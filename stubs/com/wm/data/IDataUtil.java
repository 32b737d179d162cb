package com.wm.data;

/**
 * Stands in for webMethods Integration Server: reads and writes a document's value by key.
 */
public class IDataUtil {

	// Leaves the cursor on key's entry, or past the last when there is none.
	private static boolean seek(IDataCursor cursor, String key) {
		for (boolean more = cursor.first(); more; more = cursor.next()) {
			if (key.equals(cursor.getKey())) {
				return true;
			}
		}
		return false;
	}

	public static Object get(IDataCursor cursor, String key) {
		return seek(cursor, key) ? cursor.getValue() : null;
	}

	public static void put(IDataCursor cursor, String key, Object value) {
		if (seek(cursor, key)) {
			cursor.setValue(value);
		} else {
			cursor.insertAfter(key, value);
		}
	}

}
