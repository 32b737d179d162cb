package com.wm.net;

import com.wm.util.Values;

/**
 * Stands in for webMethods Integration Server: its HTTP client's context for one request, with the
 * headers still to be sent in tempHeaderInfo.
 */
public class HttpContext {

	private final String url;
	private final String baseUrl;
	public final Values tempHeaderInfo = new Values();

	public HttpContext(String url, String baseUrl) {
		this.url = url;
		this.baseUrl = baseUrl;
	}

	public String getURL() {
		return url;
	}

	public String getBaseURL() {
		return baseUrl;
	}

}
