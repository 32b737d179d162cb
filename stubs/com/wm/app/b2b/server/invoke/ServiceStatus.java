package com.wm.app.b2b.server.invoke;

/**
 * Stands in for webMethods Integration Server: how a service invocation went.
 */
public class ServiceStatus {

	public boolean topService;
	/** -1 when the service failed. */
	public int status;
	public Throwable exception;

	public boolean isTopService() {
		return topService;
	}

	public int getStatus() {
		return status;
	}

	public Throwable getException() {
		return exception;
	}

}
