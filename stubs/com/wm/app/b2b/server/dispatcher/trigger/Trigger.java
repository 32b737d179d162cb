package com.wm.app.b2b.server.dispatcher.trigger;

import com.singularity.ee.agent.appagent.api.PluginHost;
import com.wm.app.b2b.server.BaseService;
import com.wm.data.IData;
import com.wm.lang.ns.NSName;

/**
 * Stands in for webMethods Integration Server: a native trigger, invoking the service that a
 * condition names with the pipeline holding the received document.
 */
public class Trigger {

	/** A trigger condition: the service it invokes. */
	public static class Condition {

		private final NSName serviceName;

		public Condition(NSName serviceName) {
			this.serviceName = serviceName;
		}

		public NSName getServiceName() {
			return serviceName;
		}

	}

	public void invokeService(final Condition condition, final IData pipeline) throws Exception {
		PluginHost.invoke(this, "invokeService", new Object[] {condition, pipeline},
				() -> BaseService.lookup(condition.getServiceName()).invoke(pipeline));
	}

}
