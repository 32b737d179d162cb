package com.jc.wm.appdynamics.agent.tools;

import com.appdynamics.agent.api.AppdynamicsAgent;
import com.appdynamics.agent.api.ExitCall;
import com.appdynamics.agent.api.ExitTypes;
import com.appdynamics.agent.api.Transaction;
import com.appdynamics.apm.appagent.api.DataScope;
import com.appdynamics.instrumentation.sdk.Rule;
import com.appdynamics.instrumentation.sdk.template.AGenericInterceptor;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Base of the webMethods interceptors: rule building, a per-thread correlation stash, exit calls
 * stashed for their end, and the context data collected on a transaction.
 */
public abstract class WmInterceptor extends AGenericInterceptor {

	private static final String HOST = "HOST";
	private static final String PORT = "PORT";

	// Held per thread: the inbound HTTP request and the services it runs share their thread.
	private static final ThreadLocal<String> _correlationId = new ThreadLocal<String>();

	/**
	 * Collected data goes to both snapshots and analytics.
	 */
	protected Set<DataScope> dataScopes = EnumSet.of(DataScope.SNAPSHOTS, DataScope.ANALYTICS);

	/**
	 * A rule for exactly that class and method name; the builder matches both by equality unless
	 * told otherwise. Called from initializeRules, before this class's fields are set.
	 */
	protected Rule ruleForClassAndMethod(String className, String methodName) {
		return new Rule.Builder(className).methodMatchString(methodName).build();
	}

	protected void stash(String correlationId) {
		_correlationId.set(correlationId);
	}

	/**
	 * Hands back the stashed correlation id once; null when none is stashed.
	 */
	protected String fetch() {
		String correlationId = _correlationId.get();
		// remove rather than set(null) drops the entry, so the next request on this thread cannot
		// read a stale id.
		_correlationId.remove();
		return correlationId;
	}

	/**
	 * An HTTP exit call identified by the URL's host and port and named by the URL up to any query
	 * string. A null or malformed URL gives an exit call without them.
	 */
	protected ExitCall startExitCall(String key, String url) {
		Map<String, String> props = new HashMap<String, String>();
		String displayName = url;
		try {
			// A null url also throws MalformedURLException. props then stay empty and the full url
			// is the name.
			URL u = new URL(url);
			props.put(HOST, u.getHost());
			props.put(PORT, String.valueOf(u.getPort() == -1 ? u.getDefaultPort() : u.getPort()));
			displayName = url.split("\\?")[0];
		} catch (MalformedURLException e) {
			getLogger().error("**JC** - cannot read url " + url + " " + e.getMessage());
		}
		return startExitCall(key, props, displayName, ExitTypes.HTTP);
	}

	protected ExitCall startExitCall(String key, Map<String, String> props, String displayName) {
		return startExitCall(key, props, displayName, ExitTypes.CUSTOM);
	}

	// Starts the exit call on the current transaction and stashes it under key until its end.
	private ExitCall startExitCall(String key, Map<String, String> props, String displayName, String exitType) {
		Transaction t = AppdynamicsAgent.getTransaction();
		ExitCall exitCall = t.startExitCall(props, displayName, exitType, false);
		// Stashed under key, so the end of the intercepted call can fetch it from the same default
		// stasher.
		ExitCallStasher.defaultStasher.stash(exitCall, key);
		return exitCall;
	}

	/**
	 * The service name without its folder path: "folder.sub:service" gives "service".
	 */
	public static String omitPath(String serviceName) {
		// Without a colon, indexOf gives -1 and the whole name is kept.
		return serviceName == null ? null : serviceName.substring(serviceName.indexOf(':') + 1);
	}

	protected void populateTransactionData(Transaction t, String briefName, String serviceName, String contextId,
			String customContextId, String packageName, String stageId, String tenantId) {
		collect(t, "displayName", briefName);
		collect(t, "serviceName", serviceName);
		collect(t, "CorrelationId", contextId);
		collect(t, "customTransactionId", customContextId);
		collect(t, "packageName", packageName);
		collect(t, "stageId", stageId);
		collect(t, "tenant", tenantId);
	}

	private void collect(Transaction t, String key, String value) {
		// Null values are skipped rather than collected.
		if (value != null) {
			t.collectData(key, value, dataScopes);
		}
	}

}
