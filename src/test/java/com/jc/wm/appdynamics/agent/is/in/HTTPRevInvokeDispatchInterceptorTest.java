/*
 * Drives HTTPRevInvokeDispatch requests through both gateway interceptors and inspects the
 * transactions recorded in ApiBootstrapFacade.transactions: entry type, name, collected data,
 * errors, and the HTTP exit call whose header reaches the internal request. Each test starts from
 * a cleared record, so indexes 0 and 1 are that test's transactions in the order its requests ran.
 */
package com.jc.wm.appdynamics.agent.is.in;

import static com.singularity.ee.agent.appagent.api.ApiBootstrapFacade.transactions;
import static java.util.Collections.singletonMap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.jc.wm.appdynamics.agent.is.out.HTTPRevInvokeDispatchOutInterceptor;
import com.singularity.ee.agent.appagent.api.AgentTransaction;
import com.singularity.ee.agent.appagent.api.AgentTransaction.Exit;
import com.singularity.ee.agent.appagent.api.ApiBootstrapFacade;
import com.singularity.ee.agent.appagent.api.PluginHost;
import com.wm.app.b2b.server.BaseService;
import com.wm.app.b2b.server.HTTPRevInvokeDispatch;
import com.wm.app.b2b.server.InvokeState;
import com.wm.util.Values;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

/**
 * The reverse-invoke gateway through both of its interceptors.
 */
public class HTTPRevInvokeDispatchInterceptorTest {

	/**
	 * The path after /invoke/ names the transaction demo.orders:submit, and gateway.example
	 * becomes the exit call's HOST.
	 */
	private static final String URL = "http://gateway.example:5555/invoke/demo.orders:submit?id=7";
	private static final Map<String, String> NO_HEADERS = Collections.emptyMap();

	@Before
	public void load() throws Exception {
		PluginHost.load(HTTPRevInvokeDispatchInterceptor.class, HTTPRevInvokeDispatchOutInterceptor.class);
		// Cleared after loading so that each test sees only the transactions it records itself.
		ApiBootstrapFacade.clear();
	}

	// A request that the internal server answers with code and message.
	private static HTTPRevInvokeDispatch request(Map<String, String> headers, int code, String message) {
		// The internal service writes code and message into the pipeline, and these come back as
		// the transaction's HTTP status code and message.
		return new HTTPRevInvokeDispatch(URL, headers, new BaseService("internal:reply", "WmGateway", p -> {
			((Values) p).put("responseCode", code);
			((Values) p).put("responseMessage", message);
		}));
	}

	@Test
	public void requestIsAServletTransactionCallingTheInternalServer() throws Exception {
		// Set on this thread's InvokeState before the request so that the tenant is collected on
		// the transaction.
		InvokeState.getCurrentState().tenantId = "acme";
		HTTPRevInvokeDispatch dispatch = request(NO_HEADERS, 200, "OK");
		dispatch.handleRequest();
		// A second request carrying an upstream header; its transaction, at index 1, must continue
		// that header.
		request(singletonMap("singularityheader", "upstream-1"), 200, "OK").handleRequest();

		AgentTransaction t = transactions.get(0);
		assertEquals("demo.orders:submit", t.name);
		assertEquals("SERVLET", t.entryType);
		// The first request carried no singularityheader, so its transaction starts without one.
		assertNull(t.correlationHeader);
		assertEquals("demo.orders:submit", t.data.get("displayName"));
		assertEquals("acme", t.data.get("tenant"));
		// The root context id collected as CorrelationId matches the transaction's own id.
		assertEquals(t.id, t.data.get("CorrelationId"));
		assertEquals("200", t.data.get("transport.http.statusCode"));
		assertEquals("OK", t.data.get("transport.http.statusMessage"));
		assertTrue(t.errors.isEmpty());
		assertTrue(t.ended);

		Exit exit = t.exitCalls.get(0);
		assertEquals("gateway.example", exit.properties.get("HOST"));
		// The exit call's header is the one written into the headers of the forwarded request.
		assertEquals(exit.correlationHeader, dispatch.getInternalRequestHeaders().get("singularityheader"));
		assertTrue(exit.ended);

		assertEquals("upstream-1", transactions.get(1).correlationHeader);
	}

	@Test
	public void errorReplyOrFailureMarksTheTransactionInError() throws Exception {
		// A 500 reply does not throw, but its message becomes the transaction's only error.
		request(NO_HEADERS, 500, "Internal Server Error").handleRequest();
		try {
			new HTTPRevInvokeDispatch(URL, NO_HEADERS, new BaseService("internal:down", "WmGateway", p -> {
				throw new IOException("connection refused");
			})).handleRequest();
			// Reached only if handleRequest returns normally.
			fail("handleRequest ends with the internal server's failure");
		} catch (IOException expected) {
			// the gateway's own failure reaches its caller
		}

		assertEquals(Arrays.asList("Internal Server Error"), transactions.get(0).errors);
		assertEquals(Arrays.asList("connection refused"), transactions.get(1).errors);
		// Even the request that threw has its transaction ended.
		assertTrue(transactions.get(1).ended);
	}

}
