package com.wm.app.b2b.server;

import com.singularity.ee.agent.appagent.api.PluginHost;
import com.wm.data.IData;

/**
 * Stands in for webMethods Integration Server: a thread that runs a service for its caller's
 * session.
 */
public class ServiceThread extends Thread {

	private BaseService service;
	private Object session;
	private IData pipeline;

	/** On the calling thread, before the thread starts. */
	public void init(BaseService service, Object session, IData pipeline) throws Exception {
		this.service = service;
		this.session = session;
		this.pipeline = pipeline;
		PluginHost.invoke(this, "init", new Object[] {service, session, pipeline}, () -> null);
	}

	public Object getSession() {
		return session;
	}

	public void run() {
		try {
			PluginHost.invoke(this, "run", new Object[0], () -> {
				service.baseInvoke(pipeline);
				return null;
			});
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

}
