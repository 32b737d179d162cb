package com.softwareag.is.circuitbreaker;

import com.singularity.ee.agent.appagent.api.PluginHost;
import com.wm.app.b2b.server.BaseService;
import com.wm.data.IData;

/**
 * Stands in for webMethods Integration Server: the thread on which the circuit breaker runs a
 * service for its caller's session.
 */
public class CircuitBreakerThread extends Thread {

	private final BaseService service;
	private final Object session;
	private final IData pipeline;

	public CircuitBreakerThread(BaseService service, Object session, IData pipeline) {
		this.service = service;
		this.session = session;
		this.pipeline = pipeline;
	}

	public Object getSession() {
		return session;
	}

	/** On the calling thread, before the thread starts. */
	public void init() throws Exception {
		PluginHost.invoke(this, "init", new Object[0], () -> null);
	}

	public void run() {
		try {
			invokeService();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	public void invokeService() throws Exception {
		PluginHost.invoke(this, "invokeService", new Object[0], () -> {
			service.baseInvoke(pipeline);
			return null;
		});
	}

}
