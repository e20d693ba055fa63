package com.ws.wbem.jserver;

import javax.cim.CIMInstance;
import javax.wbem.provider.ProviderHandle;

/**
 * An indication handler: delivers the indications of a subscription to listeners of its class.
 */
public interface IndicationHandler {

	/** The class of the listener destinations this handler delivers to. */
	String getClassName();

	void initialize(ProviderHandle handle);

	/** Starts the handler with its own CIM instance. */
	void start(CIMInstance instance);

	void stop();

	void shutdown();

	/**
	 * Called with one indication, the listener destination to deliver it to, and the subscription
	 * it came through.
	 */
	void deliverEvent(CIMInstance indication, CIMInstance listener, CIMInstance subscription);
}
