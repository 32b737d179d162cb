/*
 * Starts an exit call when processSpecialHeaders runs on the intercepted dispatch object inside an
 * active business transaction. It also writes the exit call's correlation header into the outgoing
 * internal HTTP request, so the downstream side can continue the transaction. onMethodBegin does
 * all the work: it checks the transaction, asks the shared ExitCallStasher whether this
 * transaction id already holds an exit call, reads the URL through the default extractor and adds
 * the header through the HTTP extractor. onMethodEnd is empty.
 */
package com.jc.wm.appdynamics.agent.is.out;

import com.appdynamics.agent.api.AppdynamicsAgent;
import com.appdynamics.agent.api.ExitCall;
import com.appdynamics.agent.api.Transaction;
import com.appdynamics.agent.api.impl.NoOpTransaction;
import com.appdynamics.instrumentation.sdk.Rule;
import com.jc.wm.appdynamics.agent.tools.ExitCallStasher;
import com.jc.wm.appdynamics.agent.tools.HTTPRevInvokeDispatchExtractor;
import com.jc.wm.appdynamics.agent.tools.ServiceDataExtractor;
import com.jc.wm.appdynamics.agent.tools.WmInterceptor;

import java.util.ArrayList;
import java.util.List;

public class HTTPRevInvokeDispatchOutInterceptor extends WmInterceptor  {

     private static final String INTERCEPT_CLASS = "com.wm.app.b2b.server.HTTPRevInvokeDispatch";

     
     private static final String CALL_METHOD = "processSpecialHeaders";
     
     /**
      * Both extractors are built once in the constructor with this interceptor as their template,
      * then reused for every intercepted call.
      */
     private ServiceDataExtractor defaultExtractor=null;
     private HTTPRevInvokeDispatchExtractor httpExtractor = null;
     
     
     public HTTPRevInvokeDispatchOutInterceptor() {
          getLogger().debug("**JC** - HTTPRevInvokeDispatchInterceptor outbound interceptor initiated");
          defaultExtractor = new ServiceDataExtractor(this);
          httpExtractor = new HTTPRevInvokeDispatchExtractor(this);
          
     }

     @Override
     public List<Rule> initializeRules() {
          List<Rule> rules = new ArrayList<Rule>();
          
          // A single rule, so only processSpecialHeaders on the dispatch class is instrumented.
          rules.add(ruleForClassAndMethod(INTERCEPT_CLASS,CALL_METHOD));
          
          System.out.println("**JC** - HTTPRevInvokeDispatchInterceptor returning rules");
          
          return rules;
     }

     @Override
     public Object onMethodBegin(Object interceptedObject, String className, String methodName, Object[] params) {
          Transaction t = AppdynamicsAgent.getTransaction();
          
          System.out.println("**JC** onMethodBegin for HTTPRevInvokeDispatch");
          // A NoOpTransaction means no real transaction is active, so it is handled the same as
          // having none and null is returned.
          if (t != null && !(t instanceof NoOpTransaction)) {
               
               // Only an interception whose transaction id has nothing in the stasher starts an
               // exit call; otherwise the else branch only logs and the method returns null.
               if ( ExitCallStasher.defaultStasher.fetch(t.getUniqueIdentifier())==null) {
                    
                    getLogger().debug("**JC** - starting exit call from HTTPRevInvokeDispatch " + t.getUniqueIdentifier() + " in thread "
                              + Thread.currentThread().getId());
                    
                    System.out.println("**JC** - starting exit call from HTTPRevInvokeDispatch " + t.getUniqueIdentifier() + " in thread "
                             + Thread.currentThread().getId() );
                    
                    // The URL read from the dispatch object is passed with the transaction id to
                    // startExitCall as the exit call's target.
                    String url = defaultExtractor.getRequestUrl(interceptedObject);
                    
                    ExitCall exitCall = startExitCall(t.getUniqueIdentifier(),url);
                    
                    // propagate the correlation header on the outgoing request
                    httpExtractor.addHeaderFieldToInternalHttpRequest(interceptedObject, "singularityheader", exitCall.getCorrelationHeader());
                    
                    // Returning the transaction hands it back to the agent as the call's state;
                    // every other path returns null.
                    return t;
                 } else {
                      getLogger().debug("**JC** - ignoring HTTPRevInvokeDispatch for exit, already initiated " + t.getUniqueIdentifier() + " in thread "
                                + Thread.currentThread().getId());
                 }
               
          } else {
               System.out.println("**JC** crap no transaction!!");
          }
          
          return null;
     }

     @Override
     public void onMethodEnd(Object state, Object object, String className, String methodName, Object[] params,
               Throwable exception, Object returnVal) {
          
     }

}
