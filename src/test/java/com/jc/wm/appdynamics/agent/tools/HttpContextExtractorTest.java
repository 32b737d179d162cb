/*
 * Checks HttpContextExtractor against the stubbed Integration Server HttpContext and against a
 * plain Object. On the context it reads the URL and base URL and writes a request header into
 * tempHeaderInfo. On the plain Object all three calls give null.
 */
package com.jc.wm.appdynamics.agent.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.jc.wm.appdynamics.agent.is.out.ISServerManagerInterceptor;
import com.singularity.ee.agent.appagent.api.PluginHost;
import com.wm.net.HttpContext;

import org.junit.Before;
import org.junit.Test;

/**
 * HttpContextExtractor on Integration Server's HTTP context.
 */
public class HttpContextExtractorTest {

	private HttpContextExtractor extractor;

	@Before
	public void load() throws Exception {
		// The extractor is built from the first and only interceptor that load returns.
		extractor = new HttpContextExtractor(PluginHost.load(ISServerManagerInterceptor.class).get(0));
	}

	@Test
	public void readsTheUrlsAndAddsRequestHeaders() {
		HttpContext context = new HttpContext("http://backend.example:8080/orders?id=7", "http://backend.example:8080");

		assertEquals("http://backend.example:8080/orders?id=7", extractor.getUrl(context));
		assertEquals("http://backend.example:8080", extractor.getBaseUrl(context));
		// setRequestHeader gives null even when it succeeds, so the next line checks the header in
		// the context's tempHeaderInfo map instead.
		assertNull(extractor.setRequestHeader(context, "singularityheader", "btid=txn-1;exitguid=1"));
		assertEquals("btid=txn-1;exitguid=1", context.tempHeaderInfo.get("singularityheader"));
	}

	@Test
	public void objectWithoutThoseMembersGivesNull() {
		Object other = new Object();

		assertNull(extractor.getUrl(other));
		assertNull(extractor.getBaseUrl(other));
		assertNull(extractor.setRequestHeader(other, "singularityheader", "btid=txn-1;exitguid=1"));
	}

}
