package com.singularity.ee.agent.appagent.api;

import com.appdynamics.instrumentation.sdk.Rule;
import com.appdynamics.instrumentation.sdk.template.AGenericInterceptor;
import com.appdynamics.instrumentation.sdk.toolbox.reflection.ReflectorFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stands in for the AppDynamics Java agent as host of the plug-in: it creates the interceptors as
 * from the jars of its sdk-plugins folder, and runs them around each method their rules name, as
 * its weaving does. An interceptor's exception is printed and the method goes on.
 */
public final class PluginHost {

	private static final List<AGenericInterceptor> interceptors = new CopyOnWriteArrayList<AGenericInterceptor>();

	/**
	 * Creates each interceptor by its public no-argument constructor, in place of those loaded
	 * before.
	 */
	public static List<AGenericInterceptor> load(Class<?>... interceptorClasses) throws Exception {
		ReflectorFactory.initialize(ReflectionBuilder.class);
		interceptors.clear();
		for (Class<?> c : interceptorClasses) {
			interceptors.add((AGenericInterceptor) c.getConstructor().newInstance());
		}
		return interceptors;
	}

	/**
	 * Runs body as the method methodName of object, between onMethodBegin and onMethodEnd of every
	 * interceptor holding a rule for exactly that class and method.
	 */
	public static <T> T invoke(Object object, String methodName, Object[] args, Callable<T> body) throws Exception {
		String className = object.getClass().getName();
		List<Object[]> begun = new ArrayList<Object[]>();
		for (AGenericInterceptor interceptor : interceptors) {
			for (Rule rule : interceptor.getRules()) {
				if (rule.getClassMatchString().equals(className) && rule.getMethodMatchString().equals(methodName)) {
					try {
						begun.add(new Object[] {interceptor, interceptor.onMethodBegin(object, className, methodName, args)});
					} catch (Throwable e) {
						e.printStackTrace();
					}
					break;
				}
			}
		}
		T result = null;
		Throwable thrown = null;
		try {
			return result = body.call();
		} catch (Exception e) {
			thrown = e;
			throw e;
		} finally {
			for (Object[] call : begun) {
				try {
					((AGenericInterceptor) call[0]).onMethodEnd(call[1], object, className, methodName, args, thrown, result);
				} catch (Throwable e) {
					e.printStackTrace();
				}
			}
		}
	}

}
