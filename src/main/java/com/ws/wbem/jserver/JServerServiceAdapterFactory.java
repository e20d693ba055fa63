/*
 * Keeps a name-to-service registry shared across the JVM; every access synchronizes on the class,
 * so services can be registered, looked up and removed from different threads.
 */
package com.ws.wbem.jserver;

import java.util.HashMap;
import java.util.Map;

/**
 * The services of the running server, by name.
 */
public final class JServerServiceAdapterFactory {

	private static final Map<String, JServerService> SERVICES = new HashMap<String, JServerService>();

	private JServerServiceAdapterFactory() {
	}

	/**
	 * Registering a name again replaces the earlier service.
	 */
	public static synchronized void registerService(String name, JServerService service) {
		SERVICES.put(name, service);
	}

	public static synchronized JServerService getService(String name) {
		return SERVICES.get(name);
	}

	public static synchronized JServerService removeService(String name) {
		return SERVICES.remove(name);
	}
}
