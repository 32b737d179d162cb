/*
 * Tests the service interceptor under the settings named in the class comment. One test sends an
 * inbound HTTP request that carries a correlation header to a service whose child fails. The other
 * runs a service inside a transaction that is already current. Each test reloads the interceptor,
 * clears the stub agent's records, and then checks the transaction that only() returns.
 */
package com.jc.wm.appdynamics.agent.is.in;

import static com.jc.wm.appdynamics.agent.is.in.ServiceInterceptorTest.only;
import static java.util.Collections.singletonMap;
import static org.junit.Assert.assertEquals;

import com.appdynamics.agent.api.AppdynamicsAgent;
import com.singularity.ee.agent.appagent.api.AgentTransaction;
import com.singularity.ee.agent.appagent.api.ApiBootstrapFacade;
import com.singularity.ee.agent.appagent.api.PluginHost;
import com.wm.app.b2b.server.BaseService;
import com.wm.app.b2b.server.HTTPDispatch;
import com.wm.util.Values;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;

/**
 * Renaming, child errors and inbound HTTP with APPDYNAMICS_USE_SET_TRANSACTION_NAME=false and
 * APPDYNAMICS_REPORT_CHILD_ERRORS=true, which Surefire's "settings" execution sets.
 */
public class SettingsTest {

	@Before
	public void load() throws Exception {
		PluginHost.load(ServiceInterceptor.class);
		// Without this, records and the thread's current transaction from an earlier test would
		// carry into this one.
		ApiBootstrapFacade.clear();
	}

	@Test
	public void firstServiceContinuesTheStashedHeaderAndReportsChildErrors() throws Exception {
		BaseService check = new BaseService("demo.orders:check", "DemoOrders", p -> {
			throw new IllegalStateException("no stock");
		});
		// check.invoke catches the child's exception into the child's status. So submit finishes
		// normally, and the error can only reach the transaction through the interceptor.
		new HTTPDispatch("/invoke/demo.orders:submit", singletonMap("singularityheader", "upstream-1"),
				new BaseService("demo.orders:submit", "DemoOrders", p -> check.invoke(p))).handleRequest();

		AgentTransaction t = only();
		assertEquals("POJO", t.entryType);
		assertEquals("demo.orders:submit", t.name);
		assertEquals("upstream-1", t.correlationHeader);
		assertEquals(Arrays.asList("no stock"), t.errors);
	}

	@Test
	public void topLevelServiceKeepsTheNameOfItsTransaction() throws Exception {
		// This transaction is current on the thread before the top-level service starts. The
		// assertion checks that the service's name does not replace it.
		AppdynamicsAgent.startTransaction("orders-entry", null, "POJO", false);
		new BaseService("demo.orders:submit", "DemoOrders", p -> {
		}).invoke(new Values());

		assertEquals("orders-entry", only().name);
	}

}
