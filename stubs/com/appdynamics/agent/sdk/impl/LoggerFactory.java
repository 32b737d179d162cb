package com.appdynamics.agent.sdk.impl;

import com.appdynamics.instrumentation.sdk.logging.ISDKLogger;

import java.lang.reflect.Proxy;
import java.util.Arrays;

/**
 * Stands in for the AppDynamics Java agent: its loggers print each message to standard output
 * with its level and logger name.
 */
public class LoggerFactory {

	private static final LoggerFactory INSTANCE = new LoggerFactory();

	public static LoggerFactory getInstance() {
		return INSTANCE;
	}

	public ISDKLogger getNewLogger(final String name) {
		return (ISDKLogger) Proxy.newProxyInstance(ISDKLogger.class.getClassLoader(), new Class<?>[] {ISDKLogger.class},
				(proxy, method, args) -> {
					// isDebugEnabled and the like: every level is on
					if (method.getReturnType() == boolean.class) {
						return true;
					}
					System.out.println(method.getName().replace("Params", "").toUpperCase() + " " + name + " - " + args[0]
							+ (args.length > 1 ? " " + Arrays.deepToString(Arrays.copyOfRange(args, 1, args.length)) : ""));
					return null;
				});
	}

}
