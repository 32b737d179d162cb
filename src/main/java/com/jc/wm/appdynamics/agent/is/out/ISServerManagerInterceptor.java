/*
 * Turns a send through the API gateway's ISServerManager into an exit call of the current business
 * transaction and injects the correlation header into the outgoing transport headers. The
 * constructor builds two reflectors once: one calls getEndpoint(MessageContext) on the endpoint
 * argument to get the target URL, the other calls getProperty with "TRANSPORT_HEADERS" on the
 * message context to get the header map. onMethodBegin starts an exit call only when the shared
 * ExitCallStasher holds none for the transaction id, and onMethodEnd ends the one the stasher
 * holds for that id. Reflection failures are logged together with the target's public methods and
 * yield null.
 */
package com.jc.wm.appdynamics.agent.is.out;

import com.appdynamics.agent.api.AppdynamicsAgent;
import com.appdynamics.agent.api.ExitCall;
import com.appdynamics.agent.api.Transaction;
import com.appdynamics.agent.api.impl.NoOpExitCall;
import com.appdynamics.agent.api.impl.NoOpTransaction;
import com.appdynamics.instrumentation.sdk.Rule;
import com.appdynamics.instrumentation.sdk.toolbox.reflection.IReflector;
import com.appdynamics.instrumentation.sdk.toolbox.reflection.ReflectorException;
import com.jc.wm.appdynamics.agent.tools.ExitCallStasher;
import com.jc.wm.appdynamics.agent.tools.WmInterceptor;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ISServerManagerInterceptor extends WmInterceptor  {

     private static final String INTERCEPT_CLASS = "com.softwareag.apigateway.is.managers.ISServerManager";

     private static final String SEND_METHOD = "send";
     
     private static final String GET_ENDPOINT_ADDRESS = "getEndpoint";
     private static final String GET_CONTEXT_HEADERS="getProperty";
     
     /**
      * Property name passed to getProperty to fetch the message context's transport header map.
      */
     private String TRANSPORT_HEADERS = "TRANSPORT_HEADERS";
     
     /**
      * Built once in the constructor; on each call execute resolves against the intercepted
      * objects through the thread's context class loader.
      */
     private IReflector _getUrlFromEndpointReflector;     
     private IReflector _getHeaderReflector;
     
     public ISServerManagerInterceptor() {
          super();
          getLogger().debug("HttpContextInterceptor interceptor initiated");
          
          // The parameter type name selects the getEndpoint overload that takes a synapse
          // MessageContext.
          _getUrlFromEndpointReflector  = getNewReflectionBuilder()
                  .invokeInstanceMethod(GET_ENDPOINT_ADDRESS, true, new String[] {"org.apache.synapse.MessageContext"})
                  .build();
          
          _getHeaderReflector = getNewReflectionBuilder()
                  .invokeInstanceMethod(GET_CONTEXT_HEADERS, true, new String[] {"java.lang.String"})
                  .build();

     }

     @Override
     public List<Rule> initializeRules() {
          List<Rule> rules = new ArrayList<Rule>();
          
          // Only ISServerManager.send is instrumented.
          rules.add(ruleForClassAndMethod(INTERCEPT_CLASS,SEND_METHOD));
              
          return rules;
     }

     @Override
     public Object onMethodBegin(Object objectIntercepted, String className, String methodName, Object[] params) {
          Transaction t = AppdynamicsAgent.getTransaction();
          
          if (t != null && !(t instanceof NoOpTransaction)) {
               
               
               // send's third and fourth arguments are taken as the endpoint and the message
               // context, so the intercepted send must receive at least four arguments.
               Object baseEndPoint = params[2];
               Object messageContext = params[3];
               // When the stasher already holds an exit call for this transaction id, nothing new
               // is started; control falls through to the log below and null is returned.
               if ( ExitCallStasher.defaultStasher.fetch(t.getUniqueIdentifier())==null) {
                    
                    getLogger().debug("**JC** - starting exit call from ISServerManager " + t.getUniqueIdentifier() + " in thread "
                              + Thread.currentThread().getId());
                    
                    String url = getEndPointUrl(baseEndPoint, messageContext);
                    
                    ExitCall exitCall = startExitCall(t.getUniqueIdentifier(),url);
                    
                    // Headers are read only after the exit call has been started, so a missing
                    // header map leaves the exit call started but without a propagated header.
                    Object headers = getHeaders(messageContext);
                    
                    if (headers!=null)
                         getLogger().debug("**JC** - headers is " + headers.getClass().getCanonicalName());
                    
                    // Without a header map the correlation header cannot be sent; the class of
                    // each argument and of the intercepted object is logged to help locate the
                    // map, and t is still returned.
                    if (headers==null) {
                         getLogger().debug("**JC** - No headers available for exit call :-( " + t.getUniqueIdentifier() + " in thread "
                                   + Thread.currentThread().getId());
                         
                         for (Object param : params) {
                              getLogger().debug("**JC** - param - "  + (param == null ? null : param.getClass().getCanonicalName()));
                         }
                         
                         getLogger().debug("**JC** - intercepted object - "  + objectIntercepted.getClass().getCanonicalName());
                         
                         return t;
                    }
                    
                    // Although getHeaders returns a Map, the put goes through a HashMap cast, so
                    // the object stored under TRANSPORT_HEADERS must be a HashMap.
                    if (exitCall!=null) { 
                          ((HashMap) headers).put("singularityheader", exitCall.getCorrelationHeader() );
                    } else {
                         getLogger().debug("**JC** - Not able to generate an exit call :-( " + t.getUniqueIdentifier() + " in thread "
                                   + Thread.currentThread().getId());
                    }
                    
                    

                    return t;
               } 

               getLogger().debug("**JC** - ignoring ISServerManager for exit, already initiated " + t.getUniqueIdentifier() + " in thread "
                         + Thread.currentThread().getId());
               
          }
          
          return null;
     }

     @Override
     public void onMethodEnd(Object state, Object object, String className, String methodName, Object[] params,
               Throwable exception, Object returnVal) {
          // State is ignored; the exit call is looked up again by the current transaction's id, so
          // it is ended even when onMethodBegin returned null because a call was already stashed
          // for that id.
          Transaction t = AppdynamicsAgent.getTransaction();
          if (t == null) {
               return;
          }
          ExitCall exitCall = ExitCallStasher.defaultStasher.fetch(t.getUniqueIdentifier());
          
          
          
          // A NoOpExitCall has nothing to report, so only a real stashed exit call is ended.
          if ((exitCall != null) && !(exitCall instanceof NoOpExitCall)) {
               getLogger().debug("**JC** - END exit call from ISServerManager for transaction " + t.getUniqueIdentifier() + ", " + Thread.currentThread().getId());
                    exitCall.end();
               
          }
     }
     
     
     
     /**
      * Invokes getEndpoint(messageContext) on the endpoint object and casts the result to String.
      * On ReflectorException it logs every public method of the endpoint with its parameter count
      * and first parameter type, then returns null, and onMethodBegin passes that null to
      * startExitCall as the URL.
      */
     public String getEndPointUrl(Object baseEndpoint, Object messageContext)  {
          
         
          try {
               Object[] params = new Object[] {messageContext};
               
               
               return (String) _getUrlFromEndpointReflector.execute(Thread.currentThread().getContextClassLoader(), baseEndpoint, new Object[][] {params});
          } catch (ReflectorException e) {
               getLogger().error("**JC** - getEndPointUrl() failed due to " + e.getLocalizedMessage() + " when referencing object " + baseEndpoint.getClass().getCanonicalName());
               // list the available methods to help find the right signature
               for (Method  m : baseEndpoint.getClass().getMethods() ) {
                    getLogger().error("**JC** - method : " + m.getName() + ", " + m.getParameterCount() + " - " + ((m.getParameterCount()>0) ? m.getParameters()[0].getType() : "none")  );
               }
               return null;
          }
          
          
     }

    
     /**
      * Calls getProperty("TRANSPORT_HEADERS") on the message context and returns the result, cast
      * unchecked to a Map. On a ReflectorException it logs the context's public method names and
      * parameter counts and returns null, which makes onMethodBegin skip header injection.
      */
     public Map<String,String> getHeaders(Object messageContext) {
          try {
               String[] params = new String[] {TRANSPORT_HEADERS};
               
               return (Map<String,String>) _getHeaderReflector.execute(Thread.currentThread().getContextClassLoader(), messageContext, new Object[][] {params});
          } catch (ReflectorException e) {
               getLogger().error("**JC** - getHeaders() failed due to " + e.getLocalizedMessage() + " when referencing object " + messageContext.getClass().getCanonicalName());
               for (Method  m : messageContext.getClass().getMethods() ) {
                    getLogger().error("**JC** - method : " + m.getName() + ", " + m.getParameterCount()  );
               }
               return null;
          }
     }

}
