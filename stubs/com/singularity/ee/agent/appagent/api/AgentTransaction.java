/*
 * Records what the plug-in does with a business transaction, for tests to read back: collected
 * data, errors, segment starts and ends by thread name, and exit calls. Each exit's correlation
 * header is built from the transaction id and the exit's 1-based position. For example, the first
 * exit of txn-1 carries btid=txn-1;exitguid=1. end and endSegment clear the thread's current
 * transaction in ApiBootstrapFacade.
 */
package com.singularity.ee.agent.appagent.api;

import com.appdynamics.agent.api.ExitCall;
import com.appdynamics.agent.api.Transaction;
import com.appdynamics.apm.appagent.api.DataScope;

import java.net.URL;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Stands in for the AppDynamics Java agent: a business transaction and the record of what was
 * done with it, its exit calls included.
 */
public class AgentTransaction implements Transaction {

	private static final AtomicLong ids = new AtomicLong();

	public final String id = "txn-" + ids.incrementAndGet();
	public volatile String name;
	public final String entryType;
	/** The correlation header it continues; null for a new business transaction. */
	public final String correlationHeader;
	public final Map<String, String> data = Collections.synchronizedMap(new LinkedHashMap<String, String>());
	public final List<String> errors = new CopyOnWriteArrayList<String>();
	/** "begun in" and "ended in" with the thread's name, for each segment. */
	public final List<String> segments = new CopyOnWriteArrayList<String>();
	public final List<Exit> exitCalls = new CopyOnWriteArrayList<Exit>();
	public volatile boolean ended;

	AgentTransaction(String name, String correlationHeader, String entryType) {
		this.name = name;
		this.correlationHeader = correlationHeader;
		this.entryType = entryType;
	}

	public String getUniqueIdentifier() {
		return id;
	}

	public void end() {
		ended = true;
		if (ApiBootstrapFacade.current.get() == this) {
			ApiBootstrapFacade.current.remove();
		}
	}

	public void collectData(String key, String value, Set<DataScope> scopes) {
		data.put(key, value);
	}

	public void markAsError(String message) {
		errors.add(message);
	}

	public void markHandoff(Object handoff) {
		ApiBootstrapFacade.handoffs.put(handoff, this);
	}

	public void endSegment() {
		segments.add("ended in " + Thread.currentThread().getName());
		ApiBootstrapFacade.current.remove();
	}

	public ExitCall startExitCall(Map<String, String> properties, String displayName, String exitType, boolean async) {
		Exit exitCall = new Exit(properties, displayName, exitType,
				"btid=" + id + ";exitguid=" + (exitCalls.size() + 1));
		exitCalls.add(exitCall);
		return exitCall;
	}

	// Not called by the plug-in.
	public ExitCall startExitCall(String property, String displayName, String exitType, boolean async) {
		throw new UnsupportedOperationException();
	}

	public ExitCall startHttpExitCall(Map<String, String> properties, URL url, boolean async) {
		throw new UnsupportedOperationException();
	}

	public boolean isAsyncTransaction() {
		return false;
	}

	public void close() {
		end();
	}

	public Map<String, String> getEumMetadata() {
		return null;
	}

	public String toString() {
		return entryType + " " + name + " (" + id + ", continuing " + correlationHeader + ") data " + data + " errors "
				+ errors + " segments " + segments + (ended ? " ended" : " open");
	}

	/** An exit call and its record. */
	public static class Exit implements ExitCall {

		public final Map<String, String> properties;
		public final String name;
		public final String type;
		public final String correlationHeader;
		public volatile boolean ended;

		Exit(Map<String, String> properties, String name, String type, String correlationHeader) {
			this.properties = properties;
			this.name = name;
			this.type = type;
			this.correlationHeader = correlationHeader;
		}

		public String getCorrelationHeader() {
			return correlationHeader;
		}

		public void end() {
			ended = true;
		}

		public void stash(Object key) {
			throw new UnsupportedOperationException();
		}

		public String toString() {
			return "exit " + type + " " + name + " " + properties + " header " + correlationHeader
					+ (ended ? " ended" : " open");
		}

	}

}
