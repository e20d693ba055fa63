package com.ws.wbem.server.services.indication;

import com.ws.wbem.jserver.IndicationHandler;
import com.ws.wbem.jserver.JServerProviderHandle;
import com.ws.wbem.jserver.JServerService;
import com.ws.wbem.jserver.WBEMServer;
import com.ws.wbem.jserver.profiles.common.BaseInstanceProvider;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.cim.CIMInstance;
import javax.wbem.provider.ProviderHandle;

/**
 * The indication service: the activations of the indication filters, by filter Name, and the delivery of each
 * indication to the listeners of the subscriptions whose filter selects it, through the indication handler
 * registered for the listener's class.
 */
public class EventService implements JServerService {

	/**
	 * Guarded by synchronizing on the map itself; keyed by the filter's Name.
	 */
	public final Map<String, FilterActivation> filterActivations = new HashMap<String, FilterActivation>();

	/**
	 * Keys are lowercased listener class names, so lookups ignore case; Locale.ROOT keeps that
	 * independent of the default locale.
	 */
	private final Map<String, IndicationHandler> mHandlers = new ConcurrentHashMap<String, IndicationHandler>();

	private JServerProviderHandle mHandle;

	private Logger mLogger;

	public void initialize(WBEMServer server, ProviderHandle handle, Logger logger) {
		mHandle = server.getHandle();
		mLogger = logger;
	}

	public void close() {
		synchronized (filterActivations) {
			filterActivations.clear();
		}
		mHandlers.clear();
	}

	public void addIndicationHandler(IndicationHandler handler) {
		mHandlers.put(handler.getClassName().toLowerCase(Locale.ROOT), handler);
	}

	/**
	 * @return the handler of the listener class, or null.
	 */
	public IndicationHandler getIndicationHandler(String listenerClass) {
		return mHandlers.get(listenerClass.toLowerCase(Locale.ROOT));
	}

	BaseInstanceProvider getProvider(String className) {
		return mHandle.getProvider(className);
	}

	/**
	 * Delivers a lifecycle indication, whose SourceInstance is the instance it is about.
	 */
	public void deliver(CIMInstance indication) {
		CIMInstance source = (CIMInstance) indication.getPropertyValue("SourceInstance");
		List<FilterActivation> activations;
		synchronized (filterActivations) {
			// Copies the activations under the lock, so handlers run without holding it and
			// activations may change meanwhile.
			activations = new ArrayList<FilterActivation>(filterActivations.values());
		}
		for (FilterActivation activation : activations) {
			if (activation.matches(indication.getClassName(), source)) {
				// Each entry is {listener, subscription}.
				for (CIMInstance[] subscription : activation.getSubscriptions()) {
					IndicationHandler handler = getIndicationHandler(subscription[0].getClassName());
					// A listener class with no handler is logged and skipped; delivery goes on to
					// the other subscriptions.
					if (handler == null) {
						mLogger.log(Level.WARNING, "No indication handler for the listener {0}", subscription[0]
						    .getObjectPath());
					} else {
						handler.deliverEvent(indication, subscription[0], subscription[1]);
					}
				}
			}
		}
	}
}
