package com.softwareag.apigateway.is.managers;

import com.singularity.ee.agent.appagent.api.PluginHost;

import org.apache.synapse.MessageContext;

/**
 * Stands in for API Gateway: the manager that sends a request on to its native endpoint. Nothing
 * goes over the network here.
 */
public class ISServerManager {

	/** A native service endpoint. */
	public static class Endpoint {

		private final String url;

		public Endpoint(String url) {
			this.url = url;
		}

		/** The URL that the message is sent to. */
		public String getEndpoint(MessageContext messageContext) {
			return url;
		}

	}

	public void send(String httpMethod, Object payload, Endpoint endpoint, MessageContext messageContext)
			throws Exception {
		PluginHost.invoke(this, "send", new Object[] {httpMethod, payload, endpoint, messageContext}, () -> null);
	}

}
