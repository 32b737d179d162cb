/*
 * Wraps reflective access to an HTTP context object. It reads the URL and base URL through
 * no-argument getURL and getBaseURL methods, and adds a request header by reading the object's
 * tempHeaderInfo field and calling put(String, Object) on whatever that field holds. All four
 * reflectors are built once in the constructor from the given interceptor, which is also kept for
 * logging. Each public method logs and returns null when reflection fails.
 */
package com.jc.wm.appdynamics.agent.tools;

import com.appdynamics.instrumentation.sdk.template.AGenericInterceptor;
import com.appdynamics.instrumentation.sdk.toolbox.reflection.IReflector;
import com.appdynamics.instrumentation.sdk.toolbox.reflection.ReflectorException;

import java.lang.reflect.Method;

public class HttpContextExtractor {

	private static String GET_URL = "getURL";
	private static String GET_BASE_URL = "getBaseURL";
	private static String TEMP_HEADER_INFO = "tempHeaderInfo";
	private static String TEMP_HEADER_INFO_PUT = "put";
	private static String STRING_CLASS = "java.lang.String";
	private static String OBJECT_CLASS = "java.lang.Object";

	private IReflector _getUrlReflector;
	private IReflector _getBaseUrlReflector;

	private IReflector _tempHeaderInfoReflector;
	private IReflector _tempHeaderInfoPutReflector;

	private AGenericInterceptor _interceptor;

	/**
	 * The template supplies the reflection builders and the logger; besides these reflectors and
	 * the template the extractor keeps no state.
	 */
	public HttpContextExtractor(AGenericInterceptor template) {

		_getUrlReflector = template.getNewReflectionBuilder().invokeInstanceMethod(GET_URL, true, new String[] {})
				.build();

		_getBaseUrlReflector = template.getNewReflectionBuilder().invokeInstanceMethod(GET_BASE_URL, true, new String[] {})
				.build();

		_tempHeaderInfoReflector = template.getNewReflectionBuilder().accessFieldValue(TEMP_HEADER_INFO, true).build();

		_tempHeaderInfoPutReflector = template.getNewReflectionBuilder()
				.invokeInstanceMethod(TEMP_HEADER_INFO_PUT, true, new String[] {STRING_CLASS, OBJECT_CLASS}).build();

		_interceptor = template;
	}

	public String getUrl(Object httpContext) {

		try {
			// An empty argument array matches the no-argument getURL, and the result is cast to
			// String; getBaseUrl below works the same way.
			return (String) _getUrlReflector.execute(Thread.currentThread().getContextClassLoader(), httpContext,
					new Object[][] {});
		}

		catch (ReflectorException e) {
			_interceptor.getLogger().error("**JC** - cannot invoke getUrl " + e.getMessage());
			return null;
		}

	}

	public String getBaseUrl(Object httpContext) {

		try {
			return (String) _getBaseUrlReflector.execute(Thread.currentThread().getContextClassLoader(), httpContext,
					new Object[][] {});
		}

		catch (ReflectorException e) {
			_interceptor.getLogger().error("**JC** - cannot invoke getBaseUrl "+e.getMessage());
			return null;
		}

	}

	/**
	 * Works in two reflective steps: tempHeaderInfo is read from the context, then put(key, value)
	 * is invoked on it, and put's return value is cast to String and returned. tempHeaderInfo is
	 * declared outside the try so the handler can tell which step failed: null means the field
	 * read failed, otherwise the put call failed. In the second case the header object's public
	 * methods are logged with their parameter count and first parameter name.
	 */
	public String setRequestHeader(Object httpContext, String key, String value) {

		Object tempHeaderInfo = null;
		
		try {

			Object[] params = new Object[] {key,value};

			tempHeaderInfo = _tempHeaderInfoReflector.execute(Thread.currentThread().getContextClassLoader(),
					httpContext,
					new Object[][] {});

			return (String) _tempHeaderInfoPutReflector.execute(Thread.currentThread().getContextClassLoader(),
					tempHeaderInfo,
					new Object[][] {params});
		}

		catch (ReflectorException e) {
			_interceptor.getLogger().error("**JC** - cannot invoke setRequestHeader "+e.getMessage() + 
					" when referencing object " + httpContext.getClass().getCanonicalName() + " or " + (tempHeaderInfo!=null ? tempHeaderInfo.getClass().getCanonicalName() : "null")); 
			
			if (tempHeaderInfo!=null) {
				for (Method  m : tempHeaderInfo.getClass().getMethods() ) {
					_interceptor.getLogger().error("**JC** - method : " + m.getName() + ", " + m.getParameterCount() + " - " + ((m.getParameterCount()>0) ? m.getParameters()[0].getName() : "none")  );
				}
			}
			
			return null;
		}

	}

}
