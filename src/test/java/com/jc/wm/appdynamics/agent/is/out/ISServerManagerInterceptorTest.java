/*
 * Sends the same message through the stubbed API Gateway manager twice: first with no transaction
 * current, then inside one. It checks that the second send alone gives an exit call and writes its
 * header into the message's transport headers. The exit's host and port come from the endpoint
 * URL.
 */
package com.jc.wm.appdynamics.agent.is.out;

import static com.singularity.ee.agent.appagent.api.ApiBootstrapFacade.transactions;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.appdynamics.agent.api.AppdynamicsAgent;
import com.singularity.ee.agent.appagent.api.AgentTransaction;
import com.singularity.ee.agent.appagent.api.AgentTransaction.Exit;
import com.singularity.ee.agent.appagent.api.ApiBootstrapFacade;
import com.singularity.ee.agent.appagent.api.PluginHost;
import com.softwareag.apigateway.is.managers.ISServerManager;

import java.util.HashMap;

import org.apache.axis2.context.MessageContext;
import org.apache.synapse.core.axis2.Axis2MessageContext;
import org.junit.Test;

/**
 * API Gateway's outbound send.
 */
public class ISServerManagerInterceptorTest {

	@Test
	public void sendInATransactionCarriesTheExitCallsHeader() throws Exception {
		PluginHost.load(ISServerManagerInterceptor.class);
		ApiBootstrapFacade.clear();
		Axis2MessageContext message = new Axis2MessageContext(new MessageContext(), null, null);
		HashMap<String, String> headers = new HashMap<String, String>();
		// The test keeps its own reference to this map, so it can read whatever the send writes
		// into the transport headers.
		message.setProperty("TRANSPORT_HEADERS", headers);
		ISServerManager.Endpoint endpoint = new ISServerManager.Endpoint("http://backend.example:8080/orders?id=7");

		new ISServerManager().send("POST", "<order/>", endpoint, message);
		// With no transaction current on the thread, the first send leaves the headers untouched.
		assertTrue(headers.isEmpty());

		// The cast holds because the stub facade's startApiTransaction returns an
		// AgentTransaction.
		AgentTransaction t = (AgentTransaction) AppdynamicsAgent.startTransaction("demo.orders:submit", null, "POJO",
				false);
		new ISServerManager().send("POST", "<order/>", endpoint, message);
		t.end();

		// Only the transaction started here is recorded, since the send adds an exit call and not
		// a transaction.
		assertEquals(1, transactions.size());
		Exit exit = t.exitCalls.get(0);
		assertEquals("backend.example", exit.properties.get("HOST"));
		assertEquals("8080", exit.properties.get("PORT"));
		// The stub builds this header from the transaction id and the exit's position, for example
		// btid=txn-3;exitguid=1.
		assertEquals(exit.correlationHeader, headers.get("singularityheader"));
		assertTrue(exit.ended);
	}

}
