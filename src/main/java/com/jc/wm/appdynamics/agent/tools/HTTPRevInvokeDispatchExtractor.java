/*
 * Builds one two-step reflector in the constructor and reuses it on every call, so each header
 * added costs one reflective run against the dispatch's internal request. A failed run is logged
 * and swallowed, and the dispatch goes on without the header.
 */
package com.jc.wm.appdynamics.agent.tools;

import com.appdynamics.instrumentation.sdk.template.AGenericInterceptor;
import com.appdynamics.instrumentation.sdk.toolbox.reflection.IReflector;
import com.appdynamics.instrumentation.sdk.toolbox.reflection.ReflectorException;

/**
 * Reflective access to the request that a reverse-invoke dispatch forwards to the internal server.
 */
public class HTTPRevInvokeDispatchExtractor {

	private static String GET_INTERNAL_REQUEST_HEADERS = "getInternalRequestHeaders";
	private static String PUT = "put";
	/**
	 * These parameter type names select the put overload that takes a String and an Object.
	 */
	private static String STRING_CLASS = "java.lang.String";
	private static String OBJECT_CLASS = "java.lang.Object";

	private IReflector _addHeaderReflector;

	private AGenericInterceptor _interceptor;

	public HTTPRevInvokeDispatchExtractor(AGenericInterceptor template) {

		// Reads the internal request's headers, then puts the new field into them.
		_addHeaderReflector = template.getNewReflectionBuilder().invokeInstanceMethod(GET_INTERNAL_REQUEST_HEADERS, true)
				.invokeInstanceMethod(PUT, true, new String[] {STRING_CLASS, OBJECT_CLASS}).build();

		_interceptor = template;
	}

	public void addHeaderFieldToInternalHttpRequest(Object dispatch, String name, String value) {

		try {
			// One argument row per chained step, in order: an empty row for
			// getInternalRequestHeaders, then name and value for put.
			_addHeaderReflector.execute(Thread.currentThread().getContextClassLoader(), dispatch,
					new Object[][] {{}, {name, value}});
		}

		catch (ReflectorException e) {
			_interceptor.getLogger().error("**JC** - cannot invoke addHeaderFieldToInternalHttpRequest " + e.getMessage());
		}

	}

}
