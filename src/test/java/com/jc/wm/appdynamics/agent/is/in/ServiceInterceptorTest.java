/*
 * Runs services, HTTP dispatches, triggers and service threads under ServiceInterceptor and checks
 * what the agent records: names, entry types, collected data, errors and exit calls. It also
 * checks the correlation header passed from an exit call to the transaction on the receiving side.
 * Each correlation test pairs a sending service (pub.client:http, pub.publish:publish,
 * pub.jms:send or wm.tn.route:routeBizdoc) with the entry that reads the header back. Records are
 * cleared before each test, so indexes count from that test's first transaction.
 */
package com.jc.wm.appdynamics.agent.is.in;

import static com.singularity.ee.agent.appagent.api.ApiBootstrapFacade.transactions;
import static java.util.Collections.singletonMap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.singularity.ee.agent.appagent.api.AgentTransaction;
import com.singularity.ee.agent.appagent.api.AgentTransaction.Exit;
import com.singularity.ee.agent.appagent.api.ApiBootstrapFacade;
import com.singularity.ee.agent.appagent.api.PluginHost;
import com.softwareag.is.circuitbreaker.CircuitBreakerThread;
import com.wm.app.b2b.server.BaseService;
import com.wm.app.b2b.server.HTTPDispatch;
import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.ServiceThread;
import com.wm.app.b2b.server.dispatcher.trigger.Trigger;
import com.wm.app.b2b.server.jms.consumer.JMSTrigger;
import com.wm.lang.ns.NSName;
import com.wm.util.Values;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;

/**
 * The stand-in Integration Server run through the stand-in agent and ServiceInterceptor, with its
 * default settings.
 */
public class ServiceInterceptorTest {

	@Before
	public void load() throws Exception {
		PluginHost.load(ServiceInterceptor.class);
		ApiBootstrapFacade.clear();
	}

	static AgentTransaction only() {
		// Fails unless exactly one transaction was recorded, which also shows that nested services
		// and threads did not start transactions of their own.
		assertEquals(1, transactions.size());
		return transactions.get(0);
	}

	private static BaseService service(String name) {
		// A service in package DemoOrders whose body does nothing.
		return new BaseService(name, "DemoOrders", p -> {
		});
	}

	private static void runAndWait(Thread thread) throws InterruptedException {
		// join lets the thread's segment finish before the calling service returns and before the
		// assertions run.
		thread.start();
		thread.join();
	}

	@Test
	public void topLevelServiceIsATransactionEndingWithItsStatus() throws Exception {
		InvokeState.getCurrentState().tenantId = "acme";
		// Each top-level invoke is its own transaction; omitPath turns demo.orders:submit into the
		// displayName submit.
		service("demo.orders:submit").invoke(new Values());
		// The thrown message is expected as the error and the errorMessage, together with status
		// 500.
		new BaseService("demo.orders:fail", "DemoOrders", p -> {
			throw new IllegalStateException("no stock");
		}).invoke(new Values());

		AgentTransaction ok = transactions.get(0);
		assertEquals("demo.orders:submit", ok.name);
		assertEquals("POJO", ok.entryType);
		assertEquals("submit", ok.data.get("displayName"));
		assertEquals("DemoOrders", ok.data.get("packageName"));
		assertEquals("acme", ok.data.get("tenant"));
		assertNotNull(ok.data.get("CorrelationId"));
		// A successful service reports 200 OK even though no HTTP request is involved.
		assertEquals("200", ok.data.get("transport.http.statusCode"));
		assertEquals("OK", ok.data.get("transport.http.statusMessage"));
		assertTrue(ok.ended);

		AgentTransaction failed = transactions.get(1);
		assertEquals(Arrays.asList("no stock"), failed.errors);
		assertEquals("no stock", failed.data.get("errorMessage"));
		// The stack trace holds this test's frames because the exception is created here.
		assertTrue(failed.data.get("errorStackTrace").contains("ServiceInterceptorTest"));
		assertEquals("500", failed.data.get("transport.http.statusCode"));
		assertTrue(failed.ended);
	}

	@Test
	public void inboundHttpContinuesItsHeaderAndItsServiceRenamesIt() throws Exception {
		// A dispatch that runs no service is named by its path; the next one runs
		// demo.orders:submit and takes that service's name.
		new HTTPDispatch("/web/index.html", singletonMap("singularityheader", "upstream-1"), null).handleRequest();
		new HTTPDispatch("/invoke/demo.orders:submit", singletonMap("singularityheader", "upstream-2"),
				service("demo.orders:submit")).handleRequest();

		// Two dispatches give two transactions: the service run by the second renames its
		// dispatch's transaction instead of starting a third.
		assertEquals(2, transactions.size());
		assertEquals("/web/index.html", transactions.get(0).name);
		assertEquals("SERVLET", transactions.get(0).entryType);
		assertEquals("upstream-1", transactions.get(0).correlationHeader);
		assertTrue(transactions.get(0).ended);
		assertEquals("demo.orders:submit", transactions.get(1).name);
		assertEquals("upstream-2", transactions.get(1).correlationHeader);
	}

	@Test
	public void outboundHttpCarriesTheExitCallsHeader() throws Exception {
		// pub.client:http reads its target from url. The exit call's name drops ?id=7, and PORT
		// comes from the explicit 8080.
		Values pipeline = new Values("url", "http://backend.example:8080/orders?id=7");
		BaseService http = service("pub.client:http");
		// http runs nested in demo.orders:forward, so its exit call belongs to that transaction.
		new BaseService("demo.orders:forward", "DemoOrders", p -> http.invoke(p)).invoke(pipeline);

		Exit exit = only().exitCalls.get(0);
		assertEquals("HTTP", exit.type);
		assertEquals("backend.example", exit.properties.get("HOST"));
		assertEquals("8080", exit.properties.get("PORT"));
		assertEquals("http://backend.example:8080/orders", exit.name);
		// The same header must turn up in the headers document found in the pipeline afterwards.
		assertEquals(exit.correlationHeader, ((Values) pipeline.get("headers")).get("singularityheader"));
		assertTrue(exit.ended);
	}

	@Test
	public void publishedDocumentCarriesTheCorrelationToTheTrigger() throws Exception {
		Values document = new Values("orderId", "7");
		BaseService publish = service("pub.publish:publish");
		new BaseService("demo.orders:publish", "DemoOrders", p -> publish.invoke(p))
				.invoke(new Values("documentTypeName", "demo.docs:order", "document", document));
		service("demo.orders:onOrder");
		// The trigger receives the very document that was published, under its type name, so it
		// reads the _env that was written at publish time.
		new Trigger().invokeService(new Trigger.Condition(NSName.create("demo.orders:onOrder")),
				new Values("demo.docs:order", document));

		Exit exit = transactions.get(0).exitCalls.get(0);
		// The publish exit call is named by documentTypeName.
		assertEquals("demo.docs:order", exit.name);
		assertTrue(exit.ended);
		assertEquals("demo.orders:onOrder", transactions.get(1).name);
		assertEquals(exit.correlationHeader, transactions.get(1).correlationHeader);
	}

	@Test
	public void jmsMessageCarriesTheCorrelationToTheJmsTrigger() throws Exception {
		Values message = new Values("body", "hello");
		BaseService send = service("pub.jms:send");
		new BaseService("demo.orders:notify", "DemoOrders", p -> send.invoke(p)).invoke(new Values(
				"connectionAliasName", "DEFAULT_IS_JMS_CONNECTION", "destinationName", "orders", "JMSMessage", message));
		service("demo.orders:onMessage");
		// The JMS trigger gets the same message object, whose properties hold the header written
		// when it was sent.
		new JMSTrigger().invokeService(NSName.create("demo.orders:onMessage"), new Values("JMSMessage", message));

		Exit exit = transactions.get(0).exitCalls.get(0);
		// The exit call is named by the connection alias, and the destination is kept as a
		// property.
		assertEquals("DEFAULT_IS_JMS_CONNECTION", exit.name);
		assertEquals("orders", exit.properties.get("destinationName"));
		assertTrue(exit.ended);
		assertEquals("demo.orders:onMessage", transactions.get(1).name);
		assertEquals(exit.correlationHeader, transactions.get(1).correlationHeader);
	}

	@Test
	public void routedBizDocCarriesTheCorrelationToTheNextService() throws Exception {
		// Built with DocType holding TypeName and with an Attributes document, the shape
		// BizDocWrapper reads.
		Values bizDoc = new Values("DocType", new Values("TypeName", "PurchaseOrder"), "Attributes",
				new Values("Sender", "ACME"));
		BaseService route = service("wm.tn.route:routeBizdoc");
		new BaseService("demo.tn:submit", "DemoOrders", p -> route.invoke(p)).invoke(new Values("bizDoc", bizDoc));
		// The receiving service gets the same bizDoc, so it reads whatever routing wrote into its
		// Attributes.
		service("demo.tn:receive").invoke(new Values("bizDoc", bizDoc));

		Exit exit = transactions.get(0).exitCalls.get(0);
		// The exit call is named by the document type's TypeName.
		assertEquals("PurchaseOrder", exit.name);
		assertEquals(singletonMap("Sender", "ACME"), exit.properties);
		assertTrue(exit.ended);
		assertEquals(exit.correlationHeader, transactions.get(1).correlationHeader);
	}

	@Test
	public void serviceThreadsContinueTheTransactionAsSegments() throws Exception {
		BaseService work = service("demo.orders:work");
		Object session = new Object();
		// Two distinct sessions: one for the worker thread, and one shared by a plain
		// ServiceThread and the circuit breaker.
		Object breakerSession = new Object();
		new BaseService("demo.orders:async", "DemoOrders", p -> {
			ServiceThread thread = new ServiceThread();
			thread.setName("worker");
			thread.init(work, session, p);
			runAndWait(thread);

			// This ServiceThread is inited with breakerSession but never started; the breaker that
			// later runs with the same session is still expected to continue the transaction.
			new ServiceThread().init(work, breakerSession, p);
			CircuitBreakerThread breaker = new CircuitBreakerThread(work, breakerSession, p);
			breaker.setName("breaker");
			breaker.init();
			runAndWait(breaker);
			// a session nothing handed off
			runAndWait(new CircuitBreakerThread(work, new Object(), p));
		}).invoke(new Values());

		// The transaction comes from demo.orders:async; the threads it starts add segments to it,
		// not transactions.
		AgentTransaction t = only();
		// Four entries, begun then ended, for worker and breaker only: the third thread, whose
		// session nothing handed off, adds no segment.
		assertEquals(Arrays.asList("begun in worker", "ended in worker", "begun in breaker", "ended in breaker"),
				t.segments);
		assertTrue(t.errors.isEmpty());
	}

}
