package com.wm.data;

/**
 * Stands in for webMethods Integration Server: a position among a document's keys and values.
 */
public interface IDataCursor {

	/** Moves to the first entry; false when there is none. */
	boolean first();

	/** Moves to the next entry; false past the last. */
	boolean next();

	String getKey();

	Object getValue();

	void setValue(Object value);

	/** Inserts an entry after the position, or at the end past the last, and moves to it. */
	void insertAfter(String key, Object value);

	void destroy();

}
