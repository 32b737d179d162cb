package com.wm.data;

import com.wm.util.Values;

/**
 * Stands in for webMethods Integration Server: creates empty documents.
 */
public class IDataFactory {

	public static IData create() {
		return new Values();
	}

}
