/*
 * Builds every reflector once, in the constructor, and each public getter runs one of them either
 * against the object it is given or, when it takes no target, against the current thread's
 * InvokeState. Getters taking args index into the invoke chain step's argument array, so callers
 * must pass that array as it stands. Any failed reflective call is logged and turned into null.
 * Getters returning int or boolean then give 0 or false, and getRequestHeaders gives an empty map.
 */
package com.jc.wm.appdynamics.agent.tools;

import com.appdynamics.instrumentation.sdk.template.AGenericInterceptor;
import com.appdynamics.instrumentation.sdk.toolbox.reflection.IReflector;
import com.appdynamics.instrumentation.sdk.toolbox.reflection.ReflectorException;

import java.util.HashMap;
import java.util.Map;

/**
 * Reflective access to Integration Server's objects: the invoke chain step's arguments (0 the
 * chain iterator, 1 the BaseService, 2 the pipeline, 3 the ServiceStatus), the current thread's
 * InvokeState, the HTTP dispatches, triggers and service threads.
 */
public class ServiceDataExtractor {

	private static String GET_NS_NAME = "getNSName";
	private static String GET_FULL_NAME = "getFullName";
	private static String GET_PACKAGE_NAME = "getPackageName";
	private static String IS_TOP_SERVICE = "isTopService";
	private static String GET_STATUS = "getStatus";
	private static String GET_EXCEPTION = "getException";
	private static String INVOKE_STATE_CLASS = "com.wm.app.b2b.server.InvokeState";
	private static String GET_CURRENT_STATE = "getCurrentState";
	private static String GET_ROOT_CONTEXT_ID = "getRootContextId";
	private static String GET_CUSTOM_CONTEXT_ID = "getCustomContextId";
	private static String GET_STAGE_ID = "getStageId";
	private static String GET_TENANT_ID = "getTenantId";
	private static String GET_REQUEST_URL = "getRequestUrl";
	private static String GET_REQUEST_HEADERS = "getRequestHeaders";
	private static String GET_RESPONSE_CODE = "getResponseCode";
	private static String GET_RESPONSE_MESSAGE = "getResponseMessage";
	private static String GET_SERVICE_NAME = "getServiceName";
	private static String GET_SESSION = "getSession";

	private IReflector _serviceNameReflector;
	private IReflector _packageNameReflector;
	private IReflector _topServiceReflector;
	private IReflector _statusReflector;
	private IReflector _exceptionReflector;
	private IReflector _contextIdReflector;
	private IReflector _customContextIdReflector;
	private IReflector _stageIdReflector;
	private IReflector _tenantIdReflector;
	private IReflector _requestUrlReflector;
	private IReflector _requestHeadersReflector;
	private IReflector _responseCodeReflector;
	private IReflector _responseMessageReflector;
	private IReflector _triggerServiceNameReflector;
	private IReflector _fullNameReflector;
	private IReflector _sessionReflector;

	private AGenericInterceptor _interceptor;

	public ServiceDataExtractor(AGenericInterceptor template) {
		// Set before the other fields because instanceMethod and invokeStateMethod read it. Below
		// them it would still be null, and the constructor would throw a NullPointerException.
		_interceptor = template;

		// Chains getNSName and getFullName on the BaseService, so the name comes back as a string
		// such as demo.orders:submit rather than as whatever getNSName returns.
		_serviceNameReflector = template.getNewReflectionBuilder().invokeInstanceMethod(GET_NS_NAME, true)
				.invokeInstanceMethod(GET_FULL_NAME, true).build();
		_packageNameReflector = instanceMethod(GET_PACKAGE_NAME);
		_topServiceReflector = instanceMethod(IS_TOP_SERVICE);
		_statusReflector = instanceMethod(GET_STATUS);
		_exceptionReflector = instanceMethod(GET_EXCEPTION);

		// These four take no target. Each run loads InvokeState, fetches the current thread's
		// state through getCurrentState and calls the getter on it, so the value belongs to
		// whichever thread calls.
		_contextIdReflector = invokeStateMethod(GET_ROOT_CONTEXT_ID);
		_customContextIdReflector = invokeStateMethod(GET_CUSTOM_CONTEXT_ID);
		_stageIdReflector = invokeStateMethod(GET_STAGE_ID);
		_tenantIdReflector = invokeStateMethod(GET_TENANT_ID);

		_requestUrlReflector = instanceMethod(GET_REQUEST_URL);
		_requestHeadersReflector = instanceMethod(GET_REQUEST_HEADERS);
		_responseCodeReflector = instanceMethod(GET_RESPONSE_CODE);
		_responseMessageReflector = instanceMethod(GET_RESPONSE_MESSAGE);

		// Same two-step shape as the service name, but it starts from getServiceName on a trigger
		// condition.
		_triggerServiceNameReflector = template.getNewReflectionBuilder().invokeInstanceMethod(GET_SERVICE_NAME, true)
				.invokeInstanceMethod(GET_FULL_NAME, true).build();
		_fullNameReflector = instanceMethod(GET_FULL_NAME);
		_sessionReflector = instanceMethod(GET_SESSION);
	}

	// A no-argument instance method, searched for in super classes too.
	private IReflector instanceMethod(String name) {
		return _interceptor.getNewReflectionBuilder().invokeInstanceMethod(name, true).build();
	}

	// A no-argument getter on the InvokeState of the current thread.
	private IReflector invokeStateMethod(String name) {
		// getCurrentState is looked up without searching super classes; the getter after it is
		// searched in them too.
		return _interceptor.getNewReflectionBuilder().loadClass(INVOKE_STATE_CLASS)
				.invokeStaticMethod(GET_CURRENT_STATE, false).invokeInstanceMethod(name, true).build();
	}

	/**
	 * Returns null instead of throwing when the member cannot be reached.
	 */
	private Object execute(IReflector reflector, Object target, String member) {
		try {
			// Every reflector here calls only no-argument methods, so no argument rows are passed.
			return reflector.execute(Thread.currentThread().getContextClassLoader(), target, new Object[][] {});
		}

		catch (ReflectorException e) {
			// The log names only the member passed in, which for a two-step reflector is the first
			// method of its chain.
			_interceptor.getLogger().error("**JC** - cannot invoke " + member + " " + e.getMessage());
			return null;
		}
	}

	public String getServiceName(Object[] args) {
		// args[1] is the BaseService of the invoke chain step.
		return (String) execute(_serviceNameReflector, args[1], GET_NS_NAME);
	}

	public String getPackageName(Object[] args) {
		return (String) execute(_packageNameReflector, args[1], GET_PACKAGE_NAME);
	}

	public boolean isTopLevelService(Object[] args) {
		// Comparing with Boolean.TRUE turns a null from a failed call into false instead of
		// unboxing it.
		return Boolean.TRUE.equals(execute(_topServiceReflector, args[3], IS_TOP_SERVICE));
	}

	/**
	 * -1 when the service failed; 0 when the status cannot be read.
	 */
	public int getStatus(Object[] args) {
		Object status = execute(_statusReflector, args[3], GET_STATUS);
		// A failed read gives null and so 0; any Integer read is unboxed as is, so a failed
		// service's -1 comes back as -1.
		return status == null ? 0 : (Integer) status;
	}

	public Throwable getThrownException(Object[] args) {
		// A failed reflective call also gives null here.
		return (Throwable) execute(_exceptionReflector, args[3], GET_EXCEPTION);
	}

	public String getContextId() {
		// The target is null because the reflector finds its own in the current thread's
		// InvokeState.
		return (String) execute(_contextIdReflector, null, GET_ROOT_CONTEXT_ID);
	}

	public String getCustomContextId() {
		return (String) execute(_customContextIdReflector, null, GET_CUSTOM_CONTEXT_ID);
	}

	public String getStageId() {
		return (String) execute(_stageIdReflector, null, GET_STAGE_ID);
	}

	public String getTenantId() {
		return (String) execute(_tenantIdReflector, null, GET_TENANT_ID);
	}

	public String getRequestUrl(Object dispatch) {
		return (String) execute(_requestUrlReflector, dispatch, GET_REQUEST_URL);
	}

	/**
	 * Never null: an empty map when the headers cannot be read.
	 */
	@SuppressWarnings("unchecked")
	public Map<String, String> getRequestHeaders(Object dispatch) {
		Map<String, String> headers = (Map<String, String>) execute(_requestHeadersReflector, dispatch,
				GET_REQUEST_HEADERS);
		return headers == null ? new HashMap<String, String>() : headers;
	}

	public int getResponseCodeFromHttpRevInvokeDispatch(Object dispatch) {
		Object code = execute(_responseCodeReflector, dispatch, GET_RESPONSE_CODE);
		// A failed read maps to 0, as in getStatus.
		return code == null ? 0 : (Integer) code;
	}

	public String getResponseStatusFromHttpRevInvokeDispatch(Object dispatch) {
		return (String) execute(_responseMessageReflector, dispatch, GET_RESPONSE_MESSAGE);
	}

	public String getServiceNameForTrigger(Object condition) {
		// Reads the condition's service name object, then that object's full name.
		return (String) execute(_triggerServiceNameReflector, condition, GET_SERVICE_NAME);
	}

	public String getFullName(Object nsName) {
		// Unlike the service-name chain, this one starts from the name object itself.
		return (String) execute(_fullNameReflector, nsName, GET_FULL_NAME);
	}

	public Object getSessionFromThread(Object thread) {
		// Returns the session object unchanged; null when it cannot be read.
		return execute(_sessionReflector, thread, GET_SESSION);
	}

}
