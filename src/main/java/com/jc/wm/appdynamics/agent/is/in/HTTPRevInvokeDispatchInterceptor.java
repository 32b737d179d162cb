/*
 * Wraps each inbound reverse-invoke HTTP request in an AppDynamics business transaction. At the
 * start of handleRequest, a transaction is started and named from the request URL, continuing the
 * caller's transaction when a correlation header is present; it is returned as interceptor state.
 * At the start of replyToClient, the HTTP status is recorded on the thread's current transaction,
 * so that transaction must still be the one started for the request. At the end of handleRequest,
 * any exit call held by ExitCallStasher for the transaction is ended, exceptions are flagged and
 * the transaction is ended.
 */
package com.jc.wm.appdynamics.agent.is.in;

import com.appdynamics.agent.api.AppdynamicsAgent;
import com.appdynamics.agent.api.ExitCall;
import com.appdynamics.agent.api.Transaction;
import com.appdynamics.agent.api.impl.NoOpExitCall;
import com.appdynamics.instrumentation.sdk.Rule;
import com.jc.wm.appdynamics.agent.tools.ExitCallStasher;
import com.jc.wm.appdynamics.agent.tools.ServiceDataExtractor;
import com.jc.wm.appdynamics.agent.tools.WmInterceptor;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class HTTPRevInvokeDispatchInterceptor extends WmInterceptor {

	private static final String INTERCEPT_CLASS = "com.wm.app.b2b.server.HTTPRevInvokeDispatch";
	private static final String CALL_METHOD = "handleRequest";
	private static final String REPLY_METHOD = "replyToClient";
	/**
	 * Built once in the constructor and shared by every callback to read the URL, headers, tenant
	 * and response values from intercepted objects.
	 */
	private ServiceDataExtractor extractor = null;
	
	public HTTPRevInvokeDispatchInterceptor(){
		getLogger().debug("**JC** - HTTPRevInvokeDispatchInterceptor inbound interceptor initiated");
		extractor = new ServiceDataExtractor(this);
	}

	
	@Override
	public List<Rule> initializeRules(){
		List<Rule> rules = new ArrayList<Rule>();
		rules.add(ruleForClassAndMethod(INTERCEPT_CLASS, CALL_METHOD));
		rules.add(ruleForClassAndMethod(INTERCEPT_CLASS, REPLY_METHOD));
		System.out.println("**JC** - HTTPRevInvokeDispatchInterceptor returning rules");
		return rules;
	}
	

	@Override
	public Object onMethodBegin(Object interceptedObject,
			String className, String methodName, Object[] params) {
		
		// Every method other than handleRequest is treated as replyToClient, which holds because
		// initializeRules registers only these two methods.
		if (methodName.equals(CALL_METHOD)){
			return onBeginHandleRequest(interceptedObject);
		}
		else {
			return onBeginHandleReply(interceptedObject);
		}
		
	}

	private Object onBeginHandleRequest(Object interceptedObject) {
		String url = extractor.getRequestUrl(interceptedObject);
		Map<String,String> reqHeaders = extractor.getRequestHeaders(interceptedObject);
		// The key is looked up exactly as written, in lowercase; if it is absent, correlationId is
		// null and a new transaction is started instead of continuing one.
		String correlationId = reqHeaders.get("singularityheader");

		String transactionName = determineTransactionName(url);

		Transaction t = AppdynamicsAgent.startTransaction(transactionName,correlationId,
				"SERVLET", false);
		
		t.collectData("displayName", transactionName, dataScopes);
		t.collectData("tenant", extractor.getTenantId(), dataScopes);
		t.collectData("CorrelationId", t.getUniqueIdentifier(), dataScopes);

		if (correlationId!=null){
			getLogger().debug("**JC** - BEGIN continuing transaction for HTTPRevInvokeDispatch to "+transactionName+", "+t.getUniqueIdentifier()+", in thread "+Thread.currentThread().getId());
		}
		else {
			getLogger().debug("**JC** - BEGIN new transaction for HTTPRevInvokeDispatch to "+transactionName+", "+t.getUniqueIdentifier()+", in thread "+Thread.currentThread().getId());
		}
		
		getLogger().debug("**JC** - logged correlation id "+t.getUniqueIdentifier()+ " / "+AppdynamicsAgent.getTransaction());
		// The returned transaction becomes the state that onMethodEnd receives for this
		// handleRequest call.
		return t;
		
	}

	
	private Object onBeginHandleReply(Object interceptedObject) {
		
		int responseCode = extractor.getResponseCodeFromHttpRevInvokeDispatch(interceptedObject);
		String responseMessage = extractor.getResponseStatusFromHttpRevInvokeDispatch(interceptedObject);

		// No transaction is passed in here; the reply relies on the transaction that handleRequest
		// made current on this thread.
		Transaction t = AppdynamicsAgent.getTransaction();


		t.collectData("transport.http.statusCode",""+responseCode, dataScopes);
		t.collectData("transport.http.statusMessage",responseMessage, dataScopes);
		// Any code of 300 or above is an error, so 302 and 500 mark the transaction while 204 does
		// not; a null message is recorded as "undefined".
		if (responseCode > 299 ){
			t.collectData("transport.http.errorMessage",responseMessage, dataScopes);
			if (responseMessage!=null){
				t.markAsError(responseMessage);
			}
			else {
				t.markAsError("undefined");
			}
		}
		return t;

	}

	
	
	@Override
	public void onMethodEnd(Object state,
			Object interceptedObject, String className, String methodName,
			Object[] params, Throwable exception, Object returnVal) {
		
		// The end of replyToClient is ignored, so each transaction is ended exactly once, when
		// handleRequest returns.
		if (methodName.equals(CALL_METHOD)){
			onHandleRequestEnd(state, interceptedObject, exception, returnVal);
		}
		
		
	}

	

	public void onHandleRequestEnd(Object state,
			Object interceptedObject, Throwable exception, Object returnVal) {
		
		String url = extractor.getRequestUrl(interceptedObject);
		Transaction t = (Transaction) state;
		String transactionName = determineTransactionName(url);

		// The exit call is looked up by the transaction's unique identifier; NoOpExitCall
		// instances are skipped rather than ended.
		ExitCall exitCall = ExitCallStasher.defaultStasher.fetch(t.getUniqueIdentifier());

		if (exitCall != null && !(exitCall instanceof NoOpExitCall)) {
			exitCall.end();
			getLogger().debug("**JC** - END exit call from HTTPRevInvokeDispatch for transaction "+t.getUniqueIdentifier()+", "+Thread.currentThread().getId());
		}
        
		if (exception!=null){
			t.markAsError(exception.getMessage());
			getLogger().debug("**JC** - ended transaction and flagged as error for HTTPRevInvokeDispatch "+transactionName+", "+t.getUniqueIdentifier()+" with error "+exception.getMessage()+", in thread "+Thread.currentThread().getId());
		}
		else {
			getLogger().debug("**JC** - ended transaction for HTTPRevInvokeDispatch "+transactionName+", "+t.getUniqueIdentifier()+", in thread "+Thread.currentThread().getId());
		}
		// Reached whether or not an exception occurred, so the transaction is always closed.
		t.end();
	}

	
	
	// Uses the path after "/invoke/" (or after the first "/") up to any query string as the transaction name
	private String determineTransactionName(String url){
		String transactionName = null;
		// Only the part before any query string is searched.
		String path = url.indexOf("?")== -1?url:url.substring(0, url.indexOf("?"));
		if (path.indexOf("/invoke/")!= -1){
			// Offset 8 is the length of "/invoke/".
			int start = path.indexOf("/invoke/") + 8;
			// The end index is taken from url rather than path; since path is a prefix of url,
			// both give the same index. For example, "/invoke/pkg:svc?x=1" gives start 8 and end
			// 15, yielding "pkg:svc".
			int end = url.indexOf("?")== -1?url.length():url.indexOf("?"); 
			transactionName = url.substring(start,end);
		}
		else {
			// If the path has no "/", indexOf returns -1 and start becomes 0, so the whole path is
			// used; "/rest/a?b" yields "rest/a".
			int start = path.indexOf("/") + 1;
			int end = url.indexOf("?")== -1?url.length():url.indexOf("?"); 
			transactionName = url.substring(start,end);
		}
		return transactionName;
	}
	

}
