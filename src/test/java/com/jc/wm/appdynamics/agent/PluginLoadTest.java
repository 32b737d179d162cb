/*
 * Loads interceptor classes through PluginHost and counts the rules each one gives. A stop file in
 * the working directory makes ServiceInterceptor give none.
 */
package com.jc.wm.appdynamics.agent;

import static org.junit.Assert.assertEquals;

import com.appdynamics.instrumentation.sdk.template.AGenericInterceptor;
import com.jc.wm.appdynamics.agent.is.in.HTTPRevInvokeDispatchInterceptor;
import com.jc.wm.appdynamics.agent.is.in.ServiceInterceptor;
import com.jc.wm.appdynamics.agent.is.out.HTTPRevInvokeDispatchOutInterceptor;
import com.jc.wm.appdynamics.agent.is.out.ISServerManagerInterceptor;
import com.singularity.ee.agent.appagent.api.PluginHost;

import java.io.File;
import java.util.List;

import org.junit.Test;

/**
 * The agent loads the four interceptors and reads their rules.
 */
public class PluginLoadTest {

	@Test
	public void eachInterceptorGivesItsRules() throws Exception {
		// The indexes below assume the list follows the order in which the classes are passed.
		List<AGenericInterceptor> loaded = PluginHost.load(ServiceInterceptor.class,
				HTTPRevInvokeDispatchInterceptor.class, HTTPRevInvokeDispatchOutInterceptor.class,
				ISServerManagerInterceptor.class);
		assertEquals(8, loaded.get(0).getRules().size());
		assertEquals(2, loaded.get(1).getRules().size());
		assertEquals(1, loaded.get(2).getRules().size());
		assertEquals(1, loaded.get(3).getRules().size());
	}

	@Test
	public void stopFileTurnsServiceInterceptorOff() throws Exception {
		File stop = new File("./STOP_SERVICEINTERCEPTOR.txt");
		stop.createNewFile();
		try {
			// Only ServiceInterceptor is loaded, and with the stop file present its rule list is
			// empty.
			assertEquals(0, PluginHost.load(ServiceInterceptor.class).get(0).getRules().size());
		} finally {
			// Deleted in finally, so a failed assertion cannot leave the file behind to turn
			// ServiceInterceptor off for later loads.
			stop.delete();
		}
	}

}
