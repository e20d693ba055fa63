/*
 * Holds one indication with the listener and subscription it is bound for, all fixed at
 * construction. The destination is not stored: it is read from the listener's Destination property
 * each time it is asked for.
 */
package com.ws.wbem.server.services.indication;

import javax.cim.CIMInstance;

/**
 * One indication to deliver to a listener for a subscription.
 */
public class IndicationDeliveryInfo {

	private final String mID;

	private final CIMInstance mIndication;

	private final CIMInstance mListener;

	private final CIMInstance mSubscription;

	public IndicationDeliveryInfo(String id, CIMInstance indication, CIMInstance listener, CIMInstance subscription) {
		mID = id;
		mIndication = indication;
		mListener = listener;
		mSubscription = subscription;
	}

	public CIMInstance getIndication() {
		return mIndication;
	}

	public CIMInstance getSubscription() {
		return mSubscription;
	}

	/** The listener's Destination. */
	public String getDestination() {
		return (String) mListener.getPropertyValue("Destination");
	}

	@Override
	public String toString() {
		// Only the ID and the listener's Destination appear here; a listener without a Destination
		// prints as "null".
		return "Delivery " + mID + " to " + getDestination();
	}
}
