package com.wm.app.b2b.server;

/**
 * Stands in for webMethods Integration Server: the state of the invocations on the current thread.
 */
public class InvokeState {

	private static final ThreadLocal<InvokeState> states = new ThreadLocal<InvokeState>() {
		protected InvokeState initialValue() {
			return new InvokeState();
		}
	};

	public String rootContextId;
	public String customContextId;
	public String stageId;
	public String tenantId;
	/** How many services are running on the thread. */
	int depth;

	public static InvokeState getCurrentState() {
		return states.get();
	}

	public String getRootContextId() {
		return rootContextId;
	}

	public String getCustomContextId() {
		return customContextId;
	}

	public String getStageId() {
		return stageId;
	}

	public String getTenantId() {
		return tenantId;
	}

}
