package com.appdynamics.apm.appagent.api;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;

/**
 * Stands in for the AppDynamics Java agent: the handler behind the API's publishers until the
 * agent hands out its own. Does nothing.
 */
public class NoOpInvocationHandler implements InvocationHandler {

	public Object invoke(Object proxy, Method method, Object[] args) {
		return null;
	}

}
