package com.wm.lang.ns;

/**
 * Stands in for webMethods Integration Server: a namespace name such as "folder.sub:service".
 */
public class NSName {

	private final String fullName;

	private NSName(String fullName) {
		this.fullName = fullName;
	}

	public static NSName create(String fullName) {
		return new NSName(fullName);
	}

	public String getFullName() {
		return fullName;
	}

}
