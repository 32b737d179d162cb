package com.wm.app.b2b.server.jms.consumer;

import com.singularity.ee.agent.appagent.api.PluginHost;
import com.wm.app.b2b.server.BaseService;
import com.wm.data.IData;
import com.wm.lang.ns.NSName;

/**
 * Stands in for webMethods Integration Server: a JMS trigger, invoking its service with the
 * pipeline holding the received JMSMessage.
 */
public class JMSTrigger {

	public void invokeService(final NSName serviceName, final IData pipeline) throws Exception {
		PluginHost.invoke(this, "invokeService", new Object[] {serviceName, pipeline},
				() -> BaseService.lookup(serviceName).invoke(pipeline));
	}

}
