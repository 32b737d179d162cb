package com.wm.data;

/**
 * Stands in for webMethods Integration Server: a document of keys and values, read and written
 * through a cursor.
 */
public interface IData {

	IDataCursor getCursor();

}
