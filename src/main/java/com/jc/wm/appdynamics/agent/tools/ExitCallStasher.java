package com.jc.wm.appdynamics.agent.tools;

import com.appdynamics.agent.api.ExitCall;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps exit calls between the begin and the end of the intercepted call that opened them, under a
 * label such as the transaction's unique identifier.
 */
public class ExitCallStasher {

	/**
	 * Shared by every interceptor, so the begin and the end of a call find the same map even when
	 * different instances handle them.
	 */
	public static ExitCallStasher defaultStasher = new ExitCallStasher();

	private Map<String, ExitCall> _exitCalls = new ConcurrentHashMap<String, ExitCall>();

	public void stash(ExitCall exitCall, String label) {
		// A second stash under the same label replaces the first. ConcurrentHashMap rejects a null
		// label or exit call.
		_exitCalls.put(label, exitCall);
	}

	/**
	 * Hands back the exit call stashed under label and forgets it; null when none is.
	 */
	public ExitCall fetch(String label) {
		return _exitCalls.remove(label);
	}

}
