package com.jc.wm.appdynamics.agent.tools;

import com.appdynamics.instrumentation.sdk.template.AGenericInterceptor;
import com.appdynamics.instrumentation.sdk.toolbox.reflection.IReflector;
import com.appdynamics.instrumentation.sdk.toolbox.reflection.ReflectorException;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Reads and writes Integration Server's IData documents through the public IData API, by
 * reflection: IData.getCursor, the cursor's walk, IDataUtil.get and put, IDataFactory.create.
 */
public class IDataExtractor {

	private static String IDATA_CLASS = "com.wm.data.IData";
	private static String IDATA_CURSOR_CLASS = "com.wm.data.IDataCursor";
	private static String IDATA_UTIL_CLASS = "com.wm.data.IDataUtil";
	private static String IDATA_FACTORY_CLASS = "com.wm.data.IDataFactory";
	private static String GET_CURSOR = "getCursor";
	private static String FIRST = "first";
	private static String NEXT = "next";
	private static String GET_KEY = "getKey";
	private static String GET_VALUE = "getValue";
	private static String DESTROY = "destroy";
	private static String GET = "get";
	private static String PUT = "put";
	private static String CREATE = "create";
	private static String STRING_CLASS = "java.lang.String";
	private static String OBJECT_CLASS = "java.lang.Object";

	private IReflector _getCursorReflector;
	private IReflector _firstReflector;
	private IReflector _nextReflector;
	private IReflector _getKeyReflector;
	private IReflector _getValueReflector;
	private IReflector _destroyReflector;
	private IReflector _getReflector;
	private IReflector _putReflector;
	private IReflector _createReflector;

	private AGenericInterceptor _interceptor;

	public IDataExtractor(AGenericInterceptor template) {

		_getCursorReflector = template.getNewReflectionBuilder().invokeInstanceMethod(GET_CURSOR, true).build();
		_firstReflector = template.getNewReflectionBuilder().invokeInstanceMethod(FIRST, true).build();
		_nextReflector = template.getNewReflectionBuilder().invokeInstanceMethod(NEXT, true).build();
		_getKeyReflector = template.getNewReflectionBuilder().invokeInstanceMethod(GET_KEY, true).build();
		_getValueReflector = template.getNewReflectionBuilder().invokeInstanceMethod(GET_VALUE, true).build();
		_destroyReflector = template.getNewReflectionBuilder().invokeInstanceMethod(DESTROY, true).build();

		// IDataUtil.get(IDataCursor, String) and put(IDataCursor, String, Object) are static: the
		// class is loaded first, so their arguments go to the second operation.
		_getReflector = template.getNewReflectionBuilder().loadClass(IDATA_UTIL_CLASS)
				.invokeStaticMethod(GET, false, new String[] {IDATA_CURSOR_CLASS, STRING_CLASS}).build();
		_putReflector = template.getNewReflectionBuilder().loadClass(IDATA_UTIL_CLASS)
				.invokeStaticMethod(PUT, false, new String[] {IDATA_CURSOR_CLASS, STRING_CLASS, OBJECT_CLASS}).build();
		_createReflector = template.getNewReflectionBuilder().loadClass(IDATA_FACTORY_CLASS)
				.invokeStaticMethod(CREATE, false).build();

		_interceptor = template;
	}

	/**
	 * Each params array belongs to one operation of the reflector's chain, in order.
	 */
	private Object execute(IReflector reflector, Object target, Object[]... params) throws ReflectorException {
		return reflector.execute(Thread.currentThread().getContextClassLoader(), target, params);
	}

	/**
	 * Whether doc is an IData, as seen by the class loader that loaded it; false for null and for
	 * the JDK's own objects.
	 */
	private boolean isIData(Object doc) {
		try {
			// JDK classes report a null class loader, so the bootstrap loader is asked, which
			// throws ClassNotFoundException. false keeps IData from being initialized here.
			return doc != null && Class.forName(IDATA_CLASS, false, doc.getClass().getClassLoader()).isInstance(doc);
		} catch (ClassNotFoundException e) {
			return false;
		}
	}

	/**
	 * The value under key; null for a null document or one that is no IData.
	 */
	public Object getAttribute(Object doc, String key) {

		if (!isIData(doc)) {
			return null;
		}

		try {
			Object cursor = execute(_getCursorReflector, doc);
			// The static get has a null target. The empty array belongs to loadClass, and cursor
			// and key go to get itself.
			Object value = execute(_getReflector, null, new Object[] {}, new Object[] {cursor, key});
			execute(_destroyReflector, cursor);
			return value;
		}

		catch (ReflectorException e) {
			_interceptor.getLogger().error("**JC** - cannot invoke getAttribute " + key + " " + e.getMessage());
			return null;
		}
	}

	/**
	 * Failures are only logged, so callers cannot tell whether the value was stored.
	 */
	public void putAttribute(Object doc, String key, Object value) {

		try {
			Object cursor = execute(_getCursorReflector, doc);
			execute(_putReflector, null, new Object[] {}, new Object[] {cursor, key, value});
			execute(_destroyReflector, cursor);
		}

		catch (ReflectorException e) {
			_interceptor.getLogger().error("**JC** - cannot invoke putAttribute " + key + " " + e.getMessage());
		}
	}

	/**
	 * A new, empty IData; null when it cannot be created.
	 */
	public Object create() {

		try {
			// A null target, because create is static and takes no arguments.
			return execute(_createReflector, null);
		}

		catch (ReflectorException e) {
			_interceptor.getLogger().error("**JC** - cannot invoke create " + e.getMessage());
			return null;
		}
	}

	/**
	 * The document under key, created and put there when absent.
	 */
	public Object getOrCreateDocument(Object doc, String key) {
		Object child = getAttribute(doc, key);
		// null also covers a key that holds null and a doc that is no IData. If create fails, null
		// is put under key and returned.
		if (child == null) {
			child = create();
			putAttribute(doc, key, child);
		}
		return child;
	}

	/**
	 * The document's keys and values in their order; empty for a null document or one that is no
	 * IData.
	 */
	public Map<String, Object> getEntries(Object doc) {

		Map<String, Object> entries = new LinkedHashMap<String, Object>();
		if (!isIData(doc)) {
			return entries;
		}

		try {
			Object cursor = execute(_getCursorReflector, doc);
			// first and next report whether the cursor stands on an entry, so an empty document
			// adds nothing.
			for (boolean more = (Boolean) execute(_firstReflector, cursor); more; more = (Boolean) execute(
					_nextReflector, cursor)) {
				// LinkedHashMap keeps the cursor's order. A repeated key keeps its first position
				// but takes the last value.
				entries.put((String) execute(_getKeyReflector, cursor), execute(_getValueReflector, cursor));
			}
			execute(_destroyReflector, cursor);
		}

		catch (ReflectorException e) {
			// Entries read before the failure are still returned.
			_interceptor.getLogger().error("**JC** - cannot invoke getEntries " + e.getMessage());
		}
		return entries;
	}

}
