package example;

import com.jc.wm.appdynamics.agent.is.in.HTTPRevInvokeDispatchInterceptor;
import com.jc.wm.appdynamics.agent.is.in.ServiceInterceptor;
import com.jc.wm.appdynamics.agent.is.out.HTTPRevInvokeDispatchOutInterceptor;
import com.jc.wm.appdynamics.agent.is.out.ISServerManagerInterceptor;
import com.singularity.ee.agent.appagent.api.AgentTransaction;
import com.singularity.ee.agent.appagent.api.ApiBootstrapFacade;
import com.singularity.ee.agent.appagent.api.PluginHost;
import com.wm.app.b2b.server.BaseService;
import com.wm.app.b2b.server.HTTPDispatch;
import com.wm.util.Values;

import java.util.Collections;

/**
 * The hosts' part, on the stand-ins: the agent loads the plug-in, Integration Server serves one
 * request carrying a correlation header into a service that calls pub.client:http, and the
 * agent's records are printed.
 */
public class Start {

	public static void main(String[] args) throws Exception {
		PluginHost.load(ServiceInterceptor.class, HTTPRevInvokeDispatchInterceptor.class,
				HTTPRevInvokeDispatchOutInterceptor.class, ISServerManagerInterceptor.class);

		final BaseService http = new BaseService("pub.client:http", "WmPublic", pipeline -> {
		});
		BaseService submit = new BaseService("demo.orders:submit", "DemoOrders", pipeline -> {
			((Values) pipeline).put("url", "http://backend.example:8080/orders?id=7");
			http.invoke(pipeline);
		});
		new HTTPDispatch("/invoke/demo.orders:submit", Collections.singletonMap("singularityheader", "upstream-1"),
				submit).handleRequest();

		for (AgentTransaction t : ApiBootstrapFacade.transactions) {
			System.out.println(t);
			for (AgentTransaction.Exit exitCall : t.exitCalls) {
				System.out.println("  " + exitCall);
			}
		}
	}

}
