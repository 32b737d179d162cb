package com.wm.app.b2b.server;

import com.singularity.ee.agent.appagent.api.PluginHost;
import com.wm.util.Values;

import java.util.Map;

/**
 * Stands in for webMethods Integration Server: an inbound HTTP request, served by invoking its
 * service, or by nothing for a request that names none.
 */
public class HTTPDispatch {

	private final String url;
	private final Map<String, String> headers;
	protected final BaseService service;
	protected final Values pipeline = new Values();

	public HTTPDispatch(String url, Map<String, String> headers, BaseService service) {
		this.url = url;
		this.headers = headers;
		this.service = service;
	}

	public String getRequestUrl() {
		return url;
	}

	public Map<String, String> getRequestHeaders() {
		return headers;
	}

	public void handleRequest() throws Exception {
		PluginHost.invoke(this, "handleRequest", new Object[0], () -> service == null ? null : service.invoke(pipeline));
	}

}
