package com.singularity.ee.agent.appagent.api;

import com.appdynamics.agent.api.EventPublisher;
import com.appdynamics.agent.api.MetricPublisher;
import com.appdynamics.agent.api.Transaction;
import com.appdynamics.agent.api.bootstrap.IApiBootstrapFacade;
import com.appdynamics.agent.api.bootstrap.IApiTransactionDelegate;
import com.appdynamics.agent.api.bootstrap.NoOpTransactionDelegate;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stands in for the AppDynamics Java agent: the facade that the API binds to, and its transaction
 * engine. A transaction is current on its thread until its end; a handed-off one is current as a
 * segment on the thread that starts it, until the segment ends. Without one, the API's no-op
 * transaction stands. Every transaction started is kept as a record.
 */
public class ApiBootstrapFacade extends NoOpTransactionDelegate implements IApiBootstrapFacade {

	private static final ApiBootstrapFacade INSTANCE = new ApiBootstrapFacade();

	/** The records: every transaction started, in order. */
	public static final List<AgentTransaction> transactions = new CopyOnWriteArrayList<AgentTransaction>();

	static final ThreadLocal<AgentTransaction> current = new ThreadLocal<AgentTransaction>();
	static final Map<Object, AgentTransaction> handoffs = new ConcurrentHashMap<Object, AgentTransaction>();

	public static ApiBootstrapFacade getInstance() {
		return INSTANCE;
	}

	/** Forgets the records, the hand-offs and this thread's current transaction. */
	public static void clear() {
		transactions.clear();
		handoffs.clear();
		current.remove();
	}

	public boolean isAgentCompatible(int apiLevel) {
		return true;
	}

	public IApiTransactionDelegate getTransactionDelegate() {
		return this;
	}

	public MetricPublisher getMetricPublisher() {
		return null;
	}

	public EventPublisher getEventPublisher() {
		return null;
	}

	@Override
	public Transaction getTransaction() {
		AgentTransaction t = current.get();
		return t == null ? super.getTransaction() : t;
	}

	@Override
	public Transaction startApiTransaction(String name, String correlationHeader, String entryType, boolean async) {
		AgentTransaction t = new AgentTransaction(name, correlationHeader, entryType);
		transactions.add(t);
		current.set(t);
		return t;
	}

	@Override
	public Transaction setCurrentTransactionName(Transaction t, String name) {
		((AgentTransaction) t).name = name;
		return t;
	}

	@Override
	public Transaction startSegment(Object handoff) {
		AgentTransaction t = handoffs.remove(handoff);
		if (t == null) {
			return super.startSegment(handoff);
		}
		t.segments.add("begun in " + Thread.currentThread().getName());
		current.set(t);
		return t;
	}

}
