package com.wm.app.b2b.server;

import com.singularity.ee.agent.appagent.api.PluginHost;
import com.wm.app.b2b.server.invoke.ServiceStatus;
import com.wm.data.IData;

import java.util.Iterator;
import java.util.UUID;

/**
 * Stands in for webMethods Integration Server: the invoke chain step that every service call passes
 * through. The outermost service on a thread is the top-level one, with a fresh root context id; a
 * service that throws leaves status -1 and its exception.
 */
public class AuditLogManager {

	public void process(Iterator<?> chain, final BaseService service, final IData pipeline, final ServiceStatus status)
			throws Exception {
		InvokeState state = InvokeState.getCurrentState();
		status.topService = state.depth == 0;
		if (status.topService) {
			state.rootContextId = UUID.randomUUID().toString();
		}
		state.depth++;
		try {
			PluginHost.invoke(this, "process", new Object[] {chain, service, pipeline, status}, () -> {
				try {
					service.baseInvoke(pipeline);
				} catch (Exception e) {
					status.status = -1;
					status.exception = e;
				}
				return null;
			});
		} finally {
			state.depth--;
		}
	}

}
