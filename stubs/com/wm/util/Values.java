package com.wm.util;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Stands in for webMethods Integration Server: an ordered document of keys and values.
 */
public class Values implements IData {

	private final List<Object[]> entries = new ArrayList<Object[]>();

	/** A document holding the given keys and values, in that order. */
	public Values(Object... keysAndValues) {
		for (int i = 0; i < keysAndValues.length; i += 2) {
			put((String) keysAndValues[i], keysAndValues[i + 1]);
		}
	}

	/** Sets key's value and returns the one it had. */
	public Object put(String key, Object value) {
		IDataCursor cursor = getCursor();
		Object previous = IDataUtil.get(cursor, key);
		IDataUtil.put(cursor, key, value);
		return previous;
	}

	public Object get(String key) {
		return IDataUtil.get(getCursor(), key);
	}

	public IDataCursor getCursor() {
		return new IDataCursor() {

			private int position = -1;

			public boolean first() {
				position = 0;
				return position < entries.size();
			}

			public boolean next() {
				return ++position < entries.size();
			}

			public String getKey() {
				return (String) entries.get(position)[0];
			}

			public Object getValue() {
				return entries.get(position)[1];
			}

			public void setValue(Object value) {
				entries.get(position)[1] = value;
			}

			public void insertAfter(String key, Object value) {
				position = Math.min(position + 1, entries.size());
				entries.add(position, new Object[] {key, value});
			}

			public void destroy() {
			}
		};
	}

}
