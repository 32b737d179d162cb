package com.jc.wm.appdynamics.agent.is.in;

import com.appdynamics.agent.api.AppdynamicsAgent;
import com.appdynamics.agent.api.ExitCall;
import com.appdynamics.agent.api.Transaction;
import com.appdynamics.agent.api.impl.NoOpExitCall;
import com.appdynamics.agent.api.impl.NoOpTransaction;
import com.appdynamics.instrumentation.sdk.Rule;
import com.jc.wm.appdynamics.agent.tools.BizDocWrapper;
import com.jc.wm.appdynamics.agent.tools.ExitCallStasher;
import com.jc.wm.appdynamics.agent.tools.IDataExtractor;
import com.jc.wm.appdynamics.agent.tools.ServiceDataExtractor;
import com.jc.wm.appdynamics.agent.tools.TriggerTools;
import com.jc.wm.appdynamics.agent.tools.WmInterceptor;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Instruments webMethods Integration Server entry points and outbound service calls. Each
 * transaction or segment started in onMethodBegin is returned as state and ended in onMethodEnd
 * for the same class and method.
 */
public class ServiceInterceptor extends WmInterceptor {

	private static final String SVC_INTERCEPT_CLASS = "com.wm.app.b2b.server.AuditLogManager";
	private static final String SVC_CALL_METHOD = "process";

	private static final String CBREAKER_INTERCEPT_CLASS = "com.softwareag.is.circuitbreaker.CircuitBreakerThread";
	private static final String CBREAKER_INIT_METHOD = "init";
	private static final String CBREAKER_RUN_METHOD = "invokeService";

	private static final String THREAD_INTERCEPT_CLASS = "com.wm.app.b2b.server.ServiceThread";
	private static final String THREAD_INIT_METHOD = "init";
	private static final String THREAD_RUN_METHOD = "run";

	private static final String NATIVE_TRIGGER_INTERCEPT_CLASS = "com.wm.app.b2b.server.dispatcher.trigger.Trigger";
	private static final String NATIVE_TRIGGER_INTERCEPT_METHOD = "invokeService";

	private static final String JMS_TRIGGER_INTERCEPT_CLASS = "com.wm.app.b2b.server.jms.consumer.JMSTrigger";
	private static final String JMS_TRIGGER_INTERCEPT_METHOD = "invokeService";

	private static final String HTTP_INTERCEPT_CLASS = "com.wm.app.b2b.server.HTTPDispatch";
	private static final String HTTP_INTERCEPT_METHOD = "handleRequest";

	/**
	 * Environment variable names read once in the constructor. They are fixed for the life of this
	 * interceptor.
	 */
	public static final String USE_SET_TRANSACTION_NAME = "APPDYNAMICS_USE_SET_TRANSACTION_NAME";
	public static final String REPORT_CHILD_ERRORS = "APPDYNAMICS_REPORT_CHILD_ERRORS";

	private ServiceDataExtractor extractor = null;
	private IDataExtractor idataExtractor = null;

	private boolean _useSetTransactionName = false;
	private boolean _reportChildErrors = false;

	public ServiceInterceptor() {
		super();
		getLogger().debug("**JC** - ServiceInterceptor interceptor initiated");
		extractor = new ServiceDataExtractor(this);
		idataExtractor = new IDataExtractor(this);

		try {
			// Defaults to true when unset. Boolean.parseBoolean is case-insensitive, so any value
			// other than "true" turns renaming off.
			_useSetTransactionName = Boolean.parseBoolean(System.getenv().getOrDefault(USE_SET_TRANSACTION_NAME,
					"true"));
		} catch (Exception e) {
			getLogger().error(
					"**JC** - ServiceInterceptor constructor failed with " + e.getMessage());
		}

		try {
			// Defaults to false when unset, so errors in nested services are not reported unless
			// the variable is "true".
			_reportChildErrors = Boolean.parseBoolean(System.getenv().getOrDefault(REPORT_CHILD_ERRORS,
					"false"));
		} catch (Exception e) {
			getLogger().error(
					"**JC** - ServiceInterceptor constructor failed with " + e.getMessage());
		}
	}

	@Override
	public List<Rule> initializeRules() {
		// return rules for instrumentation

		List<Rule> rules = new ArrayList<Rule>();

		// The marker file is resolved against the JVM working directory. When it exists, the empty
		// rule list disables every interception below.
		if (!(new File("./STOP_SERVICEINTERCEPTOR.txt")).exists()) {
			System.out.println("**JC** - start up ServiceInterceptor");
			// catch generic service calls
			rules.add(ruleForClassAndMethod(SVC_INTERCEPT_CLASS, SVC_CALL_METHOD));

			// catch service calls from a circuit breaker
			rules
					.add(ruleForClassAndMethod(CBREAKER_INTERCEPT_CLASS, CBREAKER_INIT_METHOD));
			// Both init and the run method are hooked. The run method alone opens and ends a
			// segment; init only returns the current transaction as state.
			rules.add(ruleForClassAndMethod(CBREAKER_INTERCEPT_CLASS, CBREAKER_RUN_METHOD));

			// catch asynchronous service calls run as a thread
			rules.add(ruleForClassAndMethod(THREAD_INTERCEPT_CLASS, THREAD_INIT_METHOD));
			// init runs in the parent thread and marks the hand-off. run executes in the new
			// thread and resumes it as a segment.
			rules.add(ruleForClassAndMethod(THREAD_INTERCEPT_CLASS, THREAD_RUN_METHOD));

			// catch native triggers
			rules.add(ruleForClassAndMethod(NATIVE_TRIGGER_INTERCEPT_CLASS,
					NATIVE_TRIGGER_INTERCEPT_METHOD));

			// catch JMS triggers
			rules.add(ruleForClassAndMethod(JMS_TRIGGER_INTERCEPT_CLASS,
					JMS_TRIGGER_INTERCEPT_METHOD));

			// catch HTTP serve
			rules.add(ruleForClassAndMethod(HTTP_INTERCEPT_CLASS, HTTP_INTERCEPT_METHOD));
		} else {
			System.out.println("**JC** - Won't start up ServiceInterceptor");
		}

		return rules;

	}

	@Override
	public Object onMethodBegin(Object invokedObject, String className,
			String methodName, Object[] paramValues) {

		// onMethodBegin gets called for each method on each pattern
		// matching class, in the context of the calling thread. The
		// returned transaction is handed back to onMethodEnd as state.
		//
		Transaction t = null;
		// Only the class is checked for SVC, trigger and HTTP cases, so any method matched under
		// those classes is handled the same way. An unknown class returns null.
		switch (className) {
		case SVC_INTERCEPT_CLASS:
			// entry point for any service call, whether it is a top-level call
			// run directly from a thread, a call into another service,
			// or a trigger handler.
			//
			t = processServiceBegin(paramValues);
			break;
		case THREAD_INTERCEPT_CLASS:
			// asynchronous service call run in its own thread; the parent
			// transaction is marked as handed off and continued as a
			// segment in the new thread.
			switch (methodName) {
			case THREAD_INIT_METHOD:
				// mark the hand-off with the session object that links the
				// parent running thread to the child thread
				t = handOffTransaction(null, paramValues);
				break;
			case THREAD_RUN_METHOD:
				// start a segment when the new thread begins processing
				t = processAsyncServiceBegin(invokedObject);
				break;
			}
			break;
		case CBREAKER_INTERCEPT_CLASS:
			switch (methodName) {
			case CBREAKER_INIT_METHOD:
				// keep the current transaction as the state
				t = AppdynamicsAgent.getTransaction();
				break;
			case CBREAKER_RUN_METHOD:
				// start a segment when the new thread begins processing
				t = processAsyncServiceBegin(invokedObject);
				break;
			}
			break;
		case NATIVE_TRIGGER_INTERCEPT_CLASS:
			// a native trigger starts a new transaction, continuing any
			// correlation id found in the pipeline
			//
			t = processTriggerBegin(paramValues);
			break;
		case JMS_TRIGGER_INTERCEPT_CLASS:
			// a JMS trigger starts a new transaction, continuing any
			// correlation id found in the pipeline
			//
			t = processJMSTriggerBegin(paramValues);
			break;
		case HTTP_INTERCEPT_CLASS:
			// an inbound http request may start a new transaction,
			// continuing any correlation id found in the request headers
			//
			t = processHttpRequestBegin(invokedObject);
			break;
		}
		return t;
	}

	// onMethodEnd gets called for each method on each pattern matching class.
	// Any handling around thread context can be processed here.
	//
	// The primary purpose of the end method trap is to handle cleanup and
	// context reset.

	@Override
	public void onMethodEnd(Object state, Object invokedObject, String className,
			String methodName, Object[] paramValues, Throwable thrownException,
			Object returnValue) {

		// The state is cast straight back to Transaction. It is either what onMethodBegin returned
		// for the same call, or null.
		switch (className) {
		case SVC_INTERCEPT_CLASS:
			processServiceEnd((Transaction) state, paramValues);
			break;
		case THREAD_INTERCEPT_CLASS:
			// Returning from init needs no cleanup, because it only marked a hand-off.
			if (methodName.equals(THREAD_RUN_METHOD)) {
				// end the segment started in the async thread
				processAsyncServiceEnd((Transaction) state, paramValues);
			}
			break;
		case CBREAKER_INTERCEPT_CLASS:
			if (methodName.equals(CBREAKER_RUN_METHOD)) {
				// end the segment started in the async thread
				processAsyncServiceEnd((Transaction) state, paramValues);
			}
			break;
		case NATIVE_TRIGGER_INTERCEPT_CLASS:
			processTriggerEnd((Transaction) state, paramValues);
			break;
		case JMS_TRIGGER_INTERCEPT_CLASS:
			processJMSTriggerEnd((Transaction) state, paramValues);
			break;
		case HTTP_INTERCEPT_CLASS:
			processHttpRequestEnd((Transaction) state, invokedObject);
			break;
		default:
			getLogger().debug("**JC** - ServiceInterceptor fell off the bottom with class "
					+ className + ", shouldn't happen");
		}

	}

	/**
	 * Handles every service invocation. Top-level services own a transaction; nested ones may
	 * become exit calls. The third argument is read as the service pipeline.
	 */
	private Transaction processServiceBegin(Object[] allArguments) {

		String serviceName = extractor.getServiceName(allArguments);
		Transaction t = AppdynamicsAgent.getTransaction();

		// The top-level branch runs even when no transaction exists yet. Nested services are
		// ignored unless a real transaction is active.
		if (extractor.isTopLevelService(allArguments)) {
			// this is a top-level service call, starting from a new thread context
			// or a called service
			
			getLogger().debug(
					"**JC** - BEGIN service " + serviceName + ", current id "
							+ t.getUniqueIdentifier() + " in thread "
							+ Thread.currentThread().getId());
			System.out.println("**JC** - BEGIN service " + serviceName + ", current id "
							+ t.getUniqueIdentifier() + " in thread "
							+ Thread.currentThread().getId());
			
			// get data elements from pipeline for correlation

			String packageName = extractor.getPackageName(allArguments);
			String contextId = extractor.getContextId();
			String customContextId = extractor.getCustomContextId();
			String stageId = extractor.getStageId();
			String tenantId = extractor.getTenantId();

			String briefName = omitPath(serviceName);

			// check for a correlationID, if found, use it to continue	business transactions
			// spanning different webMethods servers
			
			BizDocWrapper bizDoc = new BizDocWrapper(idataExtractor.getAttribute(allArguments[2], "bizDoc"), this);
			// A correlation id carried on a bizDoc in the pipeline lets a transaction continue
			// from another server.
			String correlationId = bizDoc.getCorrelationId();
			if (t == null || t instanceof NoOpTransaction) {
				// start a new transaction; use the correlation id if it exists
				//
				t = AppdynamicsAgent.startTransaction(serviceName,
						correlationId == null ? fetch() : correlationId, "POJO", false);
				getLogger().debug(
						"**JC** - Started new transaction for " + serviceName + ", "
								+ t.getUniqueIdentifier() + ", in thread "
								+ Thread.currentThread().getId());

			} else {
				// this call is called from within an existing transaction,
				// but is designated to be top-level. This needs to be relabeled
				// to have a new name, while keeping the existing parent context.
				//
				getLogger().debug(
						"**JC** - Have existing transaction for " + serviceName
								+ ", " + t.getUniqueIdentifier() + ", in thread "
								+ Thread.currentThread().getId());

				// With renaming on, the active transaction takes the top-level service name. With
				// it off, the name stays as is, so correlation relies on the stash.
				if (_useSetTransactionName){
					// if not using snapshot correlation, set/reset the transaction name
					//
					t = AppdynamicsAgent.setCurrentTransactionName(serviceName);

					getLogger().debug(
							"**JC** - transaction id after setTransactionName to "
									+ serviceName + " = " + t.getUniqueIdentifier() 
	                                + " / " + AppdynamicsAgent.getTransaction().getUniqueIdentifier()					
									+ " in thread "	+ Thread.currentThread().getId());
				}
				
				// TODO - determine how to respond if a correlation id was 
				// passed into here, but is a different than what is already in 
				// the thread context 
			}

			// Runs for both new and renamed transactions, so every top-level service gets its
			// context attributes.
			populateTransactionData(t, briefName, serviceName, contextId,
					customContextId, packageName, stageId, tenantId);
			
		} else if ((t == null) || (t instanceof NoOpTransaction)) {
			// do nothing --- we're playing outside of an instrumented transaction
			// or we're unable to initiate a transaction for this service call
		} else {
			// Exact name matches only. Other nested services start no exit call here.
			if (serviceName.equals("pub.client:http")) {
				// capture all the detail for an outbound HTTP call; this
				// includes building a correlation header to be passed within
				// the http request

				getLogger().debug(
						"**JC** - outbound call via pub.client:http, current id "
								+ t.getUniqueIdentifier() + " in thread "
								+ Thread.currentThread().getId());

				String url = (String) idataExtractor.getAttribute(allArguments[2], "url");

				Object headers = idataExtractor.getAttribute(allArguments[2], "headers");

				// The headers document is created and attached to the pipeline when absent, so the
				// correlation header always has somewhere to go.
				if (headers == null) {
					// build a new headers object
					headers = idataExtractor.create();
					idataExtractor.putAttribute(allArguments[2], "headers", headers);
				}

				ExitCall exitCall = startExitCall(t.getUniqueIdentifier(), url);

				// add a singularityheader to pass the correlation
				idataExtractor.putAttribute(headers, "singularityheader", exitCall
						.getCorrelationHeader());

			} else if (serviceName.equals("pub.publish:publish") || serviceName
					.equals("pub.publish:publishAndWait")) {

				getLogger().debug(
						"**JC** - outbound call via pub.publish:publish, current id "
								+ t.getUniqueIdentifier() + " in thread "
								+ Thread.currentThread().getId());

				String docType = (String) idataExtractor.getAttribute(allArguments[2], "documentTypeName");

				Object message = idataExtractor.getAttribute(allArguments[2], "document");

				HashMap<String, String> props = new HashMap<String, String>();

				// The document type is used both as the topic property and as the exit call name.
				props.put("topic", docType);

				ExitCall exitCall = startExitCall(t.getUniqueIdentifier(), props, docType);

				// The correlation is written into the published document so that
				// processTriggerBegin on the subscriber side can read it from the pipeline.
				TriggerTools.updatePublishDocWithCorrelationId(idataExtractor, message, exitCall.getCorrelationHeader());				

			} else if (serviceName.equals("pub.jms:send") || serviceName
					.equals("pub.jms:sendAndWait")) {

				getLogger().debug(
						"**JC** - outbound call via pub.jms:send, current id "
								+ t.getUniqueIdentifier() + " in thread "
								+ Thread.currentThread().getId());

					String conn = (String) idataExtractor.getAttribute(allArguments[2], "connectionAliasName");

					Object message = idataExtractor.getAttribute(allArguments[2], "JMSMessage");

					String destination = (String) idataExtractor.getAttribute(allArguments[2], "destinationName");
					HashMap<String, String> props = new HashMap<String, String>();
					props.put("alias", conn);
					props.put("destinationName", destination);

					ExitCall exitCall = startExitCall(t.getUniqueIdentifier(),
							props, conn);

					// The correlation is written into the JMS message so that
					// processJMSTriggerBegin can find it in the receiving pipeline.
					TriggerTools.updateJMSPublishDocWithCorrelationId(idataExtractor, message, exitCall.getCorrelationHeader());

			} else if (serviceName.equals("wm.tn.route:routeBizdoc")) {

				getLogger().debug(
						"**JC** - outbound call via wm.tn.route:routeBizdoc, current id "
								+ t.getUniqueIdentifier() + " in thread "
								+ Thread.currentThread().getId());

					BizDocWrapper bdoc = new BizDocWrapper(idataExtractor.getAttribute(allArguments[2], "bizDoc"),
							this);

					// The correlation of this exit call is stored back on the bizDoc.
					ExitCall exitCall = startExitCall(t.getUniqueIdentifier(), bdoc
							.getBizDocAttributes(null), bdoc.getBizDocType());

					bdoc.setCorrelationId(exitCall.getCorrelationHeader());
			}

		}

		return t;

	}

	/**
	 * Ends what processServiceBegin opened. Top-level services end their transaction; listed
	 * outbound services end their stashed exit call.
	 */
	private void processServiceEnd(Transaction t, Object[] allArguments) {

		String serviceName = extractor.getServiceName(allArguments);

		if (extractor.isTopLevelService(allArguments)) {
			// top-level service call ending
			getLogger().debug(
					"**JC** - END service " + serviceName + ", current id "
							+ AppdynamicsAgent.getTransaction().getUniqueIdentifier()
							+ " in thread " + Thread.currentThread().getId());
			System.out.println("**JC** - END service " + serviceName + ", current id "
					+ AppdynamicsAgent.getTransaction().getUniqueIdentifier()
					+ " in thread " + Thread.currentThread().getId());
			
			if (t == null || (t instanceof NoOpTransaction)) {
				// if the transaction didn't get started, don't work on a
				// NoOp transaction
			} else {				
				String customContextId = extractor.getCustomContextId();
				if (customContextId!=null){
					// if a custom context id exists, collect it along with this transaction
					//
					t.collectData("customTransactionId", customContextId, dataScopes);
				}

				int status = extractor.getStatus(allArguments);
				getLogger().debug("**JC** - response status " + status);
				// A status of -1 marks a failed service. Only that case is reported as 500, and
				// only when an exception can be obtained; every other status is reported as 200.
				if (status == -1) {
					
					Throwable e = extractor.getThrownException(allArguments);
					
					if (e != null) {
						t.markAsError(e.getMessage());
						String stackTrace = "";
						// The stack trace is flattened to one frame per line for collection as a
						// single string.
						for (StackTraceElement el : e.getStackTrace()) {
							stackTrace += el.toString() + "\n";
						}
						t.collectData("errorMessage", e.getMessage(), dataScopes);
						t.collectData("errorStackTrace", stackTrace, dataScopes);

						t.collectData("transport.http.statusCode", "500", dataScopes);
						t.collectData("transport.http.statusMessage", "ServiceException - Service error", dataScopes);
					}
				}	else {	
					// report success as an http 200 status
					// 
					t.collectData("transport.http.statusCode", "200", dataScopes);
					t.collectData("transport.http.statusMessage", "OK", dataScopes);
				}
				

				// Called after data collection, because data collected after end would not belong
				// to this transaction.
				t.end();
				getLogger().debug(
						"**JC** - ended transaction for service " + serviceName + ", "
								+ t.getUniqueIdentifier() + ", in thread "
								+ Thread.currentThread().getId());
			}
		} else {
			// is a nested service
			// process unstash for exit calls
			//
			if (serviceName.equals("pub.client:http") || serviceName.equals("pub.publish:publish")
					|| serviceName.equals("pub.publish:publishAndWait") || serviceName.equals("pub.jms:send")
					|| serviceName.equals("pub.jms:sendAndWait") || serviceName.equals("wm.tn.route:routeBizdoc")) {

				// end the exit call started for this outbound service
				ExitCall exitCall = ExitCallStasher.defaultStasher.fetch(t.getUniqueIdentifier());
				if (exitCall != null && !(exitCall instanceof NoOpExitCall)) {
					int status = extractor.getStatus(allArguments);
					getLogger().debug(
							"**JC** - END exit call for transaction " + status + " -  "
									+ t.getUniqueIdentifier() + ", "
									+ Thread.currentThread().getId());
					exitCall.end();
				}

			} else {
				if (_reportChildErrors) {
					int status = extractor.getStatus(allArguments);
					if (status == -1) {
						
						Throwable e = extractor.getThrownException(allArguments);
						// With no exception, the error is still marked with an empty message. An
						// exception whose message is null is not reported at all.
						String message = "";
						if (e!=null) {
							message = e.getMessage();
						}

						if (message != null){

							if (t != null && !(t instanceof NoOpTransaction)) {								
								t.markAsError(message);
								getLogger().error(
										"**JC** -reporting child exception " + serviceName
												+ ", current id " + t.getUniqueIdentifier()
												+ "status: " + status + " (" + message
												+ ") " + ", "
												+ Thread.currentThread().getId());
							}

						}
					}
				}
			}
		}

	}

	/**
	 * The trigger item is the first argument and the pipeline the second. A null correlation id
	 * starts an unrelated business transaction.
	 */
	private Transaction processTriggerBegin(Object[] allArguments) {
		// begin a transaction for a native trigger; the trigger points to a 
		// service item that will be called with the information from the
		// FlowService pipeline (IData) document.
		//
		String serviceName = extractor.getServiceNameForTrigger(allArguments[0]);
		String correlationId = TriggerTools.getCorrelationIdFromPipeline(idataExtractor, allArguments[1]);

		getLogger().trace("**JC** - correlation id is " + correlationId);

		Transaction t = AppdynamicsAgent.startTransaction(serviceName, correlationId, 
				"POJO", false);

		getLogger().debug(
				"**JC** - Started new transaction for trigger to " + serviceName + ", "
						+ t.getUniqueIdentifier() + ", in thread "
						+ Thread.currentThread().getId());

		return t;
	}

	private void processTriggerEnd(Transaction t, Object[] allArguments) {

		if (t == null || (t instanceof NoOpTransaction)) {
			// if the transaction didn't get started, don't work on a
			// NoOp transaction
		} else {
			t.end();
			getLogger().debug(
					"**JC** - ended trigger for " + t.getUniqueIdentifier()
							+ ", in thread " + Thread.currentThread().getId());
		}

	}

	private Transaction processJMSTriggerBegin(Object[] allArguments) {
		// begin a transaction for a JMS trigger; the trigger points to a 
		// service item that will be called with the information from the
		// FlowService pipeline (IData) document.
		//
		String serviceName = extractor.getFullName(allArguments[0]);
		String correlationId = TriggerTools.getCorrelationIdFromPipeline(idataExtractor, allArguments[1]);
		Transaction t = AppdynamicsAgent.startTransaction(serviceName, correlationId, 
				"POJO", false);

		getLogger().debug(
				"**JC** - Started new transaction for trigger to " + serviceName + ", "
						+ t.getUniqueIdentifier() + ", in thread "
						+ Thread.currentThread().getId());

		return t;
	}

	private void processJMSTriggerEnd(Transaction t, Object[] allArguments) {

		if (t == null || (t instanceof NoOpTransaction)) {
			// if the transaction didn't get started, don't work on a
			// NoOp transaction

		} else {
			t.end();
			getLogger().debug(
					"**JC** - ended trigger for " + t.getUniqueIdentifier()
							+ ", in thread "
							+ Thread.currentThread().getId());

		}

	}

	/**
	 * When renaming is off, no transaction starts here and null is returned. The stashed
	 * correlation is picked up by the first top-level service instead.
	 */
	private Transaction processHttpRequestBegin(Object httpDispatch) {
		// begin a transaction for an inbound HTTP request; the request may
		// include a singularityheader that carries correlation information
		//
		
		String url = extractor.getRequestUrl(httpDispatch);
		
		Map<String, String> reqHeaders = extractor.getRequestHeaders(httpDispatch);  
		
		// This assumes getRequestHeaders returns a map. A missing header yields null.
		String correlationId = reqHeaders.get("singularityheader");

		getLogger().trace(
				"**JC** - BEGIN http inbound request for " + url + " in thread "
						+ Thread.currentThread().getId());

		if (correlationId != null) {
			if (!_useSetTransactionName){
			
				// without setTransactionName, stash the correlation id
				// for snapshot correlation
				//
				stash(correlationId);
			}
			getLogger().trace(
					"**JC** - found correlation in http header " + correlationId);
		}

		Transaction t = null;

		if (_useSetTransactionName){
			// A null correlationId starts a fresh transaction; otherwise the caller's transaction
			// continues under this URL.
			t = AppdynamicsAgent.startTransaction(url, correlationId, 
						"SERVLET", false);
			
			if (correlationId == null){
			getLogger().debug(
				"**JC** - BEGIN new transaction for http to " + url + ", "
						+ t.getUniqueIdentifier() + ", in thread "
						+ Thread.currentThread().getId());					
				
			}else {
			getLogger().debug(
					"**JC** - BEGIN continuing transaction for http to " + url + ", "
							+ t.getUniqueIdentifier() + ", in thread "
							+ Thread.currentThread().getId() + ", correlation " + correlationId);
		}
		}
		return t;

	}

	private void processHttpRequestEnd(Transaction t, Object httpDispatch) {

		String url = extractor.getRequestUrl(httpDispatch);

		getLogger().trace(
				"**JC** - END http inbound request for " + url + " in thread "
						+ Thread.currentThread().getId());

		if (t == null || (t instanceof NoOpTransaction)) {
			// if the transaction didn't get started, don't work on a
			// NoOp transaction

		} else {
			t.end();
			getLogger().debug(
					"**JC** - END transaction for http to " + url + ", "
							+ t.getUniqueIdentifier() + ", in thread "
							+ Thread.currentThread().getId());

		}
	}

	/**
	 * Marks the current transaction for continuation in another thread. It returns the
	 * transaction, or a null/NoOp one untouched.
	 */
	private Transaction handOffTransaction(Thread thread, Object[] allArguments) {

		Transaction t = AppdynamicsAgent.getTransaction();
		if (t == null || (t instanceof NoOpTransaction)) {
			// if the transaction didn't get started, don't work on a
			// NoOp transaction

		} else {
			Object session = null;
			// The session is the second argument when there is more than one, otherwise the first.
			// The same object must be found again by processAsyncServiceBegin for the segment to
			// join.
			if (allArguments.length > 1) {
				session = allArguments[1];
			} else {
				session = allArguments[0];
			}
			// the session object uniquely identifies the
			// continuation location of the handed-off transaction

			getLogger().trace(
					"**JC** - handing of transaction " + t.getUniqueIdentifier() + " / "
							+ session.hashCode() + ", in thread " + Thread
									.currentThread().getId());
			t.markHandoff(session);
		}

		return t;
	}

	/**
	 * Resumes a handed-off transaction as a segment in the new thread, keyed by the session object
	 * passed to markHandoff.
	 */
	private Transaction processAsyncServiceBegin(Object thread) {
		// Marker for transaction is a session object.  This object
		// is consistent between the transaction hand off and
		// restart point.
		//
		getLogger().trace(
				"**JC** - BEGIN async thread " + Thread.currentThread().getId());

		Object session = extractor.getSessionFromThread(thread);

		// If no hand-off matches the session, the agent returns whatever it returns for an unknown
		// key. processAsyncServiceEnd skips null and NoOp results.
		Transaction t = AppdynamicsAgent.startSegment(session);
		getLogger().trace(
				"**JC** - BEGIN segment for transaction " + t.getUniqueIdentifier() + " / "
						+ session.hashCode() + ", in thread " + Thread
								.currentThread().getId());

		return t;
	}

	private void processAsyncServiceEnd(Transaction t, Object[] allArguments) {

		if (t == null || (t instanceof NoOpTransaction)) {
			// if the transaction didn't get started, don't work on a NoOp
			// transaction
		} else {

			// Ends only the segment. The parent transaction is still ended by its own top-level
			// service.
			t.endSegment();
			getLogger().trace(
					"**JC** - END segment for transaction " + t.getUniqueIdentifier());
		}
	}

}
