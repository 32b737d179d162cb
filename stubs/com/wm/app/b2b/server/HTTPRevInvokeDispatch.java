package com.wm.app.b2b.server;

import com.singularity.ee.agent.appagent.api.PluginHost;
import com.wm.util.Values;

import java.util.Map;

/**
 * Stands in for webMethods Integration Server: its reverse-invoke gateway, forwarding a request to
 * the internal server (a service here, answering with responseCode and responseMessage in its
 * pipeline) and replying to the client with them.
 */
public class HTTPRevInvokeDispatch extends HTTPDispatch {

	private final Values internalRequestHeaders = new Values();
	private int responseCode;
	private String responseMessage;

	public HTTPRevInvokeDispatch(String url, Map<String, String> headers, BaseService internalServer) {
		super(url, headers, internalServer);
	}

	/** The headers of the request forwarded to the internal server. */
	public Values getInternalRequestHeaders() {
		return internalRequestHeaders;
	}

	public int getResponseCode() {
		return responseCode;
	}

	public String getResponseMessage() {
		return responseMessage;
	}

	public void handleRequest() throws Exception {
		PluginHost.invoke(this, "handleRequest", new Object[0], () -> {
			processSpecialHeaders();
			service.baseInvoke(pipeline);
			replyToClient((Integer) pipeline.get("responseCode"), (String) pipeline.get("responseMessage"));
			return null;
		});
	}

	/** Where the gateway prepares the request forwarded to the internal server; adds nothing here. */
	public void processSpecialHeaders() throws Exception {
		PluginHost.invoke(this, "processSpecialHeaders", new Object[0], () -> null);
	}

	public void replyToClient(int code, String message) throws Exception {
		responseCode = code;
		responseMessage = message;
		PluginHost.invoke(this, "replyToClient", new Object[] {code, message}, () -> null);
	}

}
