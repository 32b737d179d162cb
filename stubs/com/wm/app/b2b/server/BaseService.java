package com.wm.app.b2b.server;

import com.wm.app.b2b.server.invoke.ServiceStatus;
import com.wm.data.IData;
import com.wm.lang.ns.NSName;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stands in for webMethods Integration Server: a service, with its name, its package and the code
 * it runs. Each one created is found in the namespace by its name.
 */
public class BaseService {

	/** A service's own code, working on the pipeline. */
	public interface Code {
		void run(IData pipeline) throws Exception;
	}

	private static final Map<String, BaseService> namespace = new ConcurrentHashMap<String, BaseService>();

	private final NSName name;
	private final String packageName;
	private final Code code;

	public BaseService(String fullName, String packageName, Code code) {
		this.name = NSName.create(fullName);
		this.packageName = packageName;
		this.code = code;
		namespace.put(fullName, this);
	}

	public static BaseService lookup(NSName name) {
		return namespace.get(name.getFullName());
	}

	public NSName getNSName() {
		return name;
	}

	public String getPackageName() {
		return packageName;
	}

	/** Runs the service's code alone, outside the invoke chain. */
	public void baseInvoke(IData pipeline) throws Exception {
		code.run(pipeline);
	}

	/** Invokes the service through the invoke chain, as every service call does, and gives its status. */
	public ServiceStatus invoke(IData pipeline) throws Exception {
		ServiceStatus status = new ServiceStatus();
		new AuditLogManager().process(null, this, pipeline, status);
		return status;
	}

}
