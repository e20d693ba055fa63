package com.ws.wbem.profiles.dmtf.indications;

import com.ws.utilities.WSIStandardMessages;
import com.ws.wbem.CloseableAddableIterator;
import com.ws.wbem.jserver.JServerProperties;
import com.ws.wbem.jserver.JServerServiceAdapterFactory;
import com.ws.wbem.jserver.JServerSettings;
import com.ws.wbem.jserver.profiles.common.BaseInstanceProvider;
import com.ws.wbem.server.services.indication.EventService;
import com.ws.wbem.server.services.indication.FilterActivation;
import com.ws.wbem.server.services.indication.RepeatNotificationPolicy;

import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Level;

import javax.cim.CIMDataType;
import javax.cim.CIMDateTimeAbsolute;
import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;
import javax.cim.UnsignedInteger16;
import javax.cim.UnsignedInteger64;
import javax.wbem.CloseableIterator;
import javax.wbem.WBEMException;
import javax.wbem.WBEMOperation;
import javax.wbem.WBEMOperationErrors;
import javax.wbem.provider.ProviderHandle;
import javax.wbem.provider.PullAssociatorProvider;

/**
 * Provider for CIM_IndicationSubscription instances.
 */
public class IndicationSubscriptionProvider extends BaseInstanceProvider implements PullAssociatorProvider {

	// Constants
	protected static final String LISTENERCLASS = "CIM_ListenerDestination";

	protected static final String HTTPS = "https";

	/**
	 * The only subscription states accepted are 2 (Enabled) and 4 (Disabled).
	 */
	private static final int SUBSCRIPTION_STATE_ENABLED = 2;
	protected static final int SUBSCRIPTION_STATE_DISABLED = 4;

	// protocol values
	private final int PROTOCOL_CIMXML = 2;
	private final int PROTOCOL_WSMAN = 4;

	/**
	 * Set in initialize; all activation bookkeeping goes through its filterActivations map.
	 */
	protected EventService mEventService;

	protected void activateFilter(CIMInstance instance, CIMInstance filter, CIMInstance handler, String[] sourceNamespaces)
	    throws WBEMException {
		// If more then one subscription on the filter
		String key = (String) filter.getPropertyValue("Name");
		FilterActivation act = null;

		CloseableIterator<CIMInstance> it = mHandle.associatorInstances(filter.getObjectPath(), instance.getClassName(),
		    LISTENERCLASS, null, null, null);

		// A new activation is built, run, authorized and stored under the filter's Name if either
		// of two things holds: no listener is reached from the filter through this subscription
		// class, or no activation is registered under that Name. Otherwise the registered
		// activation gains this handler and subscription. Activations are keyed only by the
		// filter's Name property.
		if (!it.hasNext() || !mEventService.filterActivations.containsKey(key)) {
			act = new FilterActivation(filter.getObjectPath(), filter, mEventService, sourceNamespaces);
			act.run();
			act.authorize("", handler, instance);
			act.activate(handler, instance);

			synchronized (mEventService.filterActivations) {
				// The activation is put in the map only after activate() returns, so a failure
				// above leaves nothing registered.
				mEventService.filterActivations.put(key, act);
			}
		} else {
			synchronized (mEventService.filterActivations) {
				act = mEventService.filterActivations.get(key);
			}
			if (act != null) {
				act.activateSubscription(handler, instance);
			}
		}
	}

	@Override
	public CloseableIterator<CIMInstance> associators(CIMObjectPath op, CIMObjectPath objectName, String assocClass,
	    String resultClass, String role, String[] propertyList, String filterQueryLanguage, String filterQuery,
	    boolean localOnly) throws WBEMException {
		checkArguments(objectName, WBEMOperation.OPENASSOCIATORS, filterQueryLanguage, filterQuery, localOnly);
		CloseableIterator<CIMInstance> resultItems = mInternalProvider.associators(op,
		    setInteropNamespace(cleanSystemName(objectName)), assocClass, resultClass, role, propertyList, filterQueryLanguage,
		    filterQuery, localOnly);

		// Results are read fully into a list so that each one can be fixed and cleaned before
		// being returned.
		ArrayList<CIMInstance> result = new ArrayList<CIMInstance>();
		while (resultItems.hasNext()) {
			CIMInstance resultItem = resultItems.next();
			resultItem = fixSystemName(resultItem);
			resultItem = cleanInstance(objectName, resultItem);
			result.add(resultItem);
		}
		return new CloseableAddableIterator<CIMInstance>(result);
	}

	@Override
	public CIMObjectPath createInstance(CIMInstance instance) throws WBEMException {
		String namespace = instance.getObjectPath().getNamespace();

		CIMInstance handlerInstance = null;
		CIMInstance filterInstance = null;

		CIMObjectPath handlerPath = null;
		CIMObjectPath filterPath = null;
		CIMProperty filter = null;
		CIMProperty handler = null;
		CIMObjectPath result = null;

		try {
			try {
				filter = instance.getProperty("Filter");
				filterPath = setInteropNamespace(cleanSystemName((CIMObjectPath) filter.getValue()));
			} catch (Exception e) {
				throw WBEMOperationErrors.getOtherFailureException(instance.getObjectPath(), WSIStandardMessages.getMessage(
				    "ERROR_PROVIDER_GENERIC_VALUE", new Object[] {"Filter"}), WBEMOperation.CREATEINSTANCE,
				    instance.getClassName());
			}

			try {
				handler = instance.getProperty("Handler");
				handlerPath = setInteropNamespace(cleanSystemName((CIMObjectPath) handler.getValue()));
			} catch (Exception e) {
				throw WBEMOperationErrors.getOtherFailureException(instance.getObjectPath(), WSIStandardMessages.getMessage(
				    "ERROR_PROVIDER_GENERIC_VALUE", new Object[] {"Handler"}), WBEMOperation.CREATEINSTANCE,
				    instance.getClassName());
			}

			try {
				filterPath = setDefaultNamespace(filterPath, instance.getObjectPath());
				filterInstance = cleanSystemName(mHandle.getInstance(filterPath, null));
			} catch (Exception e) {
				throw WBEMOperationErrors.getOtherFailureException(instance.getObjectPath(), WSIStandardMessages.getMessage(
				    "ERROR_PROVIDER_GENERIC_VALUE_REF", new Object[] {filterPath}), WBEMOperation.CREATEINSTANCE,
				    instance.getClassName());
			}

			try {
				handlerPath = setDefaultNamespace(handlerPath, instance.getObjectPath());
				handlerInstance = cleanSystemName(mHandle.getInstance(handlerPath, null));
			} catch (Exception e) {
				throw WBEMOperationErrors.getOtherFailureException(instance.getObjectPath(), WSIStandardMessages.getMessage(
				    "ERROR_PROVIDER_GENERIC_VALUE_REF", new Object[] {handlerPath}), WBEMOperation.CREATEINSTANCE,
				    instance.getClassName());
			}

			// The handler must carry a Destination, because its URL decides the scheme check and
			// the IPv6 scope handling below.
			CIMProperty listenerDest = handlerInstance.getProperty("Destination");
			if (listenerDest == null || listenerDest.getValue() == null) {
				throw WBEMOperationErrors.getOtherFailureException(instance.getObjectPath(), WSIStandardMessages
				    .getMessage("ERROR_SERVICE_EVENT_DESTINATION_INVALID"),
				    WBEMOperation.CREATEINSTANCE, instance.getClassName());
			}

			try {
				URL u = new URL((String) listenerDest.getValue());

				String protocol = u.getProtocol();

				// Does the system require mutual authentication?
				UnsignedInteger16 protocolValue = (UnsignedInteger16) handlerInstance.getPropertyValue("Protocol");
				// When mutual authentication is required, any destination scheme other than https,
				// compared ignoring case, rejects the creation.
				if (null != protocolValue && mutualAuthReq(protocolValue.intValue())) {
					mLogger.info("Server is configured for secure indications only");

					// Does the destination use the HTTPS protocol?
					if (protocol == null || !protocol.equalsIgnoreCase(HTTPS)) {
						mLogger
						    .warning("Creation of indication subscription failed because destination was http but server requires "
						        + "https.  Subscription is: " + instance.getObjectPath());
						Object[] args = new Object[1];
						args[0] = protocol;

						throw WBEMOperationErrors.getOtherFailureException(instance.getObjectPath(), WSIStandardMessages
						    .getMessage("ERROR_SERVICE_EVENT_SCHEME_NOT_SUPPORTED", args),
						    WBEMOperation.CREATEINSTANCE, instance.getClassName());
					}
				}

				String host = u.getHost();
				InetAddress address = null;
				// IPv6 Support: Check the System property for the
				// specified scope ID and set it on the IPv6 address literal.
				try {
					address = InetAddress.getByName(host);
				} catch (Exception e) {
				}
				// A host that cannot be resolved leaves address null, so no scope handling is done
				// and creation continues.
				if (address != null && address instanceof Inet6Address) {
					String addressScope = System.getProperty("com.ws.jserver.indications.ipv6scopeid");

					int scope = -1;
					try {
						scope = Integer.parseInt(addressScope);
					} catch (Exception e) {
					}

					// The scope is applied only when the system property holds an integer and the
					// host is a bracketed IPv6 literal. Unparsable or absent values leave scope at
					// -1, which switches this off. The destination is rewritten only when that
					// scope differs from the one on the resolved address.
					if (scope != -1 && host.startsWith("[")) {
						if (scope != ((Inet6Address) address).getScopeId()) {

							StringBuffer sb = new StringBuffer((String) listenerDest.getValue());

							int start = sb.indexOf("%");
							int end = sb.indexOf("]");

							// An existing scope is cut from '%' up to ']' and the new one is
							// inserted at the same place. For example, "[fe80::1%2]" with scope 3
							// becomes "[fe80::1%3]".
							if (start != -1) {
								// An existing address scope is already on the
								// host
								sb.delete(start, end);
								end = start;
							}

							sb.insert(end, "%" + addressScope);

							String[] propNames = {"Destination"};
							CIMProperty[] properties = {new CIMProperty(propNames[0], CIMDataType.STRING_T, sb.toString(), false)};

							// A failure to store the rewritten destination is only logged and
							// creation goes on. handlerInstance has already been replaced by the
							// derived copy, so the subscription path carries the new handler path.
							try {
								handlerInstance = handlerInstance.deriveInstance(properties);
								mInternalProvider.modifyInstance(handlerInstance, propNames);
							} catch (WBEMException de) {
								mLogger.warning("Error modifying listener destination property to use specified IPv6 scope "
								    + "ID: " + addressScope);
							}
						}
					}
				}
			} catch (WBEMException awe) {
				// Someone else threw an exception for us, pass it on through
				throw awe;
			} catch (Throwable t) {
				throw WBEMOperationErrors.getOtherFailureException(instance.getObjectPath(), t.getMessage(),
				    WBEMOperation.CREATEINSTANCE, instance.getClassName());
			}

			ArrayList<CIMProperty> subscriptionProperties = new ArrayList<CIMProperty>();

			CIMProperty f = new CIMProperty("Filter", filter.getDataType(),
			    filterInstance.getObjectPath(), true);
			CIMProperty h = new CIMProperty("Handler", handler.getDataType(),
			    handlerInstance.getObjectPath(), true);
			subscriptionProperties.add(f);
			subscriptionProperties.add(h);

			// Handle the SubscriptionDuration property.
			CIMProperty duration = instance.getProperty("SubscriptionDuration");
			// If the property is present and it has a value set then throw an
			// error
			if (duration != null && duration.getValue() != null) {
				// SubscriptionDuration is not supported, so any non-null value fails the creation.
				Object[] args = new Object[2];
				args[0] = "SubscriptionDuration";
				args[1] = mClassName;
				throw WBEMOperationErrors.getOtherFailureException(instance.getObjectPath(),
				    WSIStandardMessages.getMessage("ERROR_SERVICE_PROPERTY_NOT_SUPPORTED", args),
				    WBEMOperation.CREATEINSTANCE, instance.getClassName());
			}

			// Handle the SubscriptionState property.
			// Valid values:
			// 2 (Enabled) DEFAULT
			// 4 (Disabled)
			CIMProperty state = instance.getProperty("SubscriptionState");
			UnsignedInteger16 stateValue = ((null == state) ? null : (UnsignedInteger16) state.getValue());
			// A missing or null state defaults to Enabled (2) and is still written to the stored
			// properties. Only 2 and 4 are accepted.
			if (null == stateValue) {
				// Use default I.e. 2 (Enabled), put it in property list though.
				stateValue = new UnsignedInteger16(SUBSCRIPTION_STATE_ENABLED);
				state = new CIMProperty("SubscriptionState", CIMDataType.UINT16_T, stateValue,
				    false);
			} else if ((SUBSCRIPTION_STATE_ENABLED != stateValue.intValue())
			    && (SUBSCRIPTION_STATE_DISABLED != stateValue.intValue())) {
				// This is an error.
				String msgPartTemplate = "Cannot create instance of %s because the only valid values for "
				    + "the SubscriptionState property are 2 (Enabled) or 4 (Disabled) "
				    + "but the value of this property for the specified instance was %d";
				String msg = String.format(msgPartTemplate, instance.getClassName(), stateValue.intValue());
				throw WBEMOperationErrors.getOtherFailureException(instance.getObjectPath(), msg,
				    WBEMOperation.CREATEINSTANCE, instance.getClassName());
			}
			subscriptionProperties.add(state);

			// Handle the repeat notification properties.
			CIMProperty rnp = instance.getProperty("RepeatNotificationPolicy");
			CIMProperty rnc = instance.getProperty("RepeatNotificationCount");
			CIMProperty rni = instance.getProperty("RepeatNotificationInterval");
			CIMProperty rng = instance.getProperty("RepeatNotificationGap");
			// Set the default policy if none is specified.
			if (null != rnp) {
				subscriptionProperties.add(rnp);

				// If the repeat "count" property is present then is must be > 0.
				RepeatNotificationPolicy rpnp = RepeatNotificationPolicy.getRepeatNotificationPolicy((UnsignedInteger16) rnp
				    .getValue());
				// For any policy other than None, the count and the interval must each be present
				// and at least 1. Delay additionally needs a gap of at least 0.
				if (rpnp != RepeatNotificationPolicy.None) {
					// check for required values.
					// count:
					if ((null == rnc) || (null == rnc.getValue())) {
						throw WBEMOperationErrors.getOtherFailureException(instance.getObjectPath(),
						    "If RepeatNotificationPolicy is not 2 (None) there must be a RepeatNotificationCount value",
						    WBEMOperation.CREATEINSTANCE, instance.getClassName());
					} else {
						int count = ((UnsignedInteger16) rnc.getValue()).intValue();
						if (count < 1) {
							throw WBEMOperationErrors.getOtherFailureException(instance.getObjectPath(),
							    "RepeatNotificationCount property must have a a value that is greater then 0 but it has a value "
							        + "of: " + rnc.getValue(), WBEMOperation.CREATEINSTANCE, instance.getClassName());
						}
					}
					// interval:
					if ((null == rni) || (null == rni.getValue())) {
						throw WBEMOperationErrors.getOtherFailureException(
						    instance.getObjectPath(),
						    "If RepeatNotificationPolicy is not 2 (None) there must be a RepeatNotificationInterval value",
						    WBEMOperation.CREATEINSTANCE, instance.getClassName());
					} else {
						int interval = ((UnsignedInteger64) rni.getValue()).intValue();
						if (interval < 1) {
							throw WBEMOperationErrors.getOtherFailureException(instance.getObjectPath(),
							    "RepeatNotificationInterval property must have a value that is greater then 0 but it has a "
							        + "value of: " + rni.getValue(), WBEMOperation.CREATEINSTANCE, instance.getClassName());
						}
					}
					// gap:
					if (rpnp == RepeatNotificationPolicy.Delay) {
						if ((null == rng) || (null == rng.getValue())) {
							throw WBEMOperationErrors
							    .getOtherFailureException(
							        instance.getObjectPath(),
							        "If RepeatNotificationPolicy is 4 (Delay), there must be a RepeatNotificationGap value",
							        WBEMOperation.CREATEINSTANCE, instance.getClassName());
						} else {
							int gap = ((UnsignedInteger64) rng.getValue()).intValue();
							if (gap < 0) {
								throw WBEMOperationErrors.getOtherFailureException(instance.getObjectPath(),
								    "RepeatNotificationGap property must have a value that is greater then or equal "
								        + "to 0 but it has a value " + "of: " + rng.getValue(), WBEMOperation.CREATEINSTANCE,
								    instance.getClassName());
							}
							subscriptionProperties.add(rng);
						}
					}
					// All is well, add the values to the property list.
					subscriptionProperties.add(rni);
					subscriptionProperties.add(rnc);
				}
			} else {
				// With no policy supplied, None is stored explicitly.
				subscriptionProperties.add(new CIMProperty("RepeatNotificationPolicy",
				    CIMDataType.UINT16_T, RepeatNotificationPolicy.None.getRepeatNotificationPolicyValue(), false));
			}

			// Now Add the rest of the subscription start time property:
			subscriptionProperties.add(new CIMProperty("SubscriptionStartTime",
			    CIMDataType.DATETIME_T, new CIMDateTimeAbsolute(), false));
			// Each created subscription gets a fresh random InstanceID and the current time as its
			// start time, whatever the caller supplied.
			subscriptionProperties.add(new CIMProperty("InstanceID", CIMDataType.STRING_T,
			    UUID.randomUUID().toString(), false));

			// Create the subscription from the properties.
			// Derive from provided instance...
			CIMProperty[] keyProperties = {f, h};

			CIMProperty[] properties = subscriptionProperties.toArray(new CIMProperty[subscriptionProperties.size()]);
			CIMObjectPath subPath = instance.getObjectPath();
			// The subscription's path always lives in the interop namespace and is keyed only by
			// Filter and Handler. The caller's scheme, host and port are kept.
			subPath = new CIMObjectPath(subPath.getScheme(), subPath.getHost(), subPath.getPort(),
			    JServerProperties.getInteropNamespace(), mClassName, keyProperties);
			instance = instance.deriveInstance(subPath);
			instance = deriveInstance(instance, properties);

			// -------------------------------------------------------------------------
			// Depending on the state of the supplied instance, we will
			// enable or disable this subscription.
			// If enabled, we start dispatching indications to the client.
			// -------------------------------------------------------------------------
			if (stateValue.intValue() == SUBSCRIPTION_STATE_ENABLED) {
				// Enable Indication delivery based on this new subscription
				enableSubscription(instance, filterInstance, handlerInstance, true);
			}
		} catch (WBEMException awe) {
			// Someone else threw an exception for us, pass it on through
			throw awe;
		} catch (Exception e) {
			throw WBEMOperationErrors.getOtherFailureException(instance.getObjectPath(), e, WBEMOperation.CREATEINSTANCE,
			    instance.getClassName());
		}

		// Delivery was enabled before the instance is stored. A WBEMException from either the
		// create or the backup write therefore has to undo the activation before it is rethrown.
		try {
			result = mInternalProvider.createInstance(instance);
			IndicationsBackupStore.storeData(mHandle);
		} catch (WBEMException wbe) {
			// Create is failing, need to disable any subscription
			// that we just enabled....
			try {
				mLogger.log(Level.SEVERE, "Caught exception trying to create instance of"
				    + "IndicationSubscription: " + result, wbe);

				// Rollback runs only when the stored state is Enabled, which matches the case
				// where enableSubscription ran. force false detaches just this subscription, so
				// other subscriptions on the same filter keep their activation.
				if (((UnsignedInteger16) instance.getPropertyValue("SubscriptionState"))
				    .intValue() == SUBSCRIPTION_STATE_ENABLED) {
					deactivateFilter(instance, filterInstance, handlerInstance, false);
				}
			} catch (WBEMException inner) {
				mLogger.log(Level.SEVERE, "Caught exception trying to disable Indication Subscription that "
				    + "was just enabled but had to be disabled because the instance could not be created:" + result, wbe);
			}

			// Now, re-throw the original exception
			throw wbe;
		}
		result = fixAssociationSystemName(result);

		// The same namespace that was provided will be returned here.
		if (JServerProperties.getInteropNamespace().equalsIgnoreCase(namespace) == false) {
			// A caller in a namespace other than interop gets the path rewritten back to its own
			// namespace.
			result = setAssociationNamespace(result, namespace);
		}

		return result;
	}

	/**
	 * Removes a subscription from delivery. With force false the activation stays registered and
	 * only this handler and subscription are detached. With force true the whole activation is
	 * removed from the map and deactivated.
	 */
	protected void deactivateFilter(CIMInstance instance, CIMInstance filter, CIMInstance handler, boolean force)
	    throws WBEMException {
		String key = (String) filter.getPropertyValue("Name");
		FilterActivation act = null;

		// Never remove the last subscription for a given filter when
		// disabling the subscription.
		if (force == false) {
			synchronized (mEventService.filterActivations) {
				act = mEventService.filterActivations.get(key);
			}

			if (act != null) {
				act.deactivateSubscription(handler, instance);
			}
		} else {
			synchronized (mEventService.filterActivations) {
				act = mEventService.filterActivations.remove(key);
			}
			if (act != null) {
				act.deactivate(handler, instance);
			}
		}
	}

	@Override
	public void deleteInstance(CIMObjectPath instanceName) throws WBEMException {
		// Convert and set object paths so that the system name that matches
		// the model path is used.
		CIMObjectPath in = null;
		try {
			in = setAssociationNamespace(instanceName, JServerProperties.getInteropNamespace());
			in = cleanAssociationSystemName(in);
			in = findInstanceName(in);
		} catch (WBEMException e) {
			// The specified instance may not exist. This will be
			// caught below.
		}
		// When normalisation or lookup fails, the caller's path is used as given.
		if (null == in) {
			// The system name does not match.
			in = instanceName;
		}

		// Need to disable this subscription so that
		// client stops receiving indications for it.
		try {
			// A failure to disable is only logged. The stored instance is deleted regardless, and
			// then the backup is written.
			disableSubscription(in, WBEMOperation.DELETEINSTANCE);
		} catch (WBEMException wbe) {
			mLogger.log(Level.SEVERE, "Caught exception trying to disable Indication Subscription: " + in, wbe);
		}

		// Now delete the instance itself
		mInternalProvider.deleteInstance(in);

		IndicationsBackupStore.storeData(mHandle);
	}

	private void disableSubscription(CIMObjectPath instanceName, WBEMOperation operation) throws WBEMException {
		// Need to disable this subscription so that
		// client stops receiving indications for it.
		CIMProperty filterProp = instanceName.getKey("Filter");
		CIMProperty handlerProp = instanceName.getKey("Handler");

		CIMObjectPath filterPath = filterProp == null ? null : setInteropNamespace((CIMObjectPath) filterProp.getValue());

		CIMObjectPath listenerPath = handlerProp == null ? null : setInteropNamespace((CIMObjectPath) handlerProp.getValue());

		// Both keys must be present and hold paths, because the filter and listener instances are
		// fetched from them below.
		if (listenerPath == null || filterPath == null) {
			throw WBEMOperationErrors.getOtherFailureException(instanceName, "The filter or Listener shall not be null",
			    operation, null);
		}

		CIMInstance filter = cleanSystemName(mHandle.getInstance(filterPath, null));
		CIMInstance filterListener = cleanSystemName(mHandle.getInstance(listenerPath, null));
		CIMInstance instance = cleanAssociationSystemName(mHandle.getInstance(instanceName, null));
		CIMProperty state = instance.getProperty("SubscriptionState");
		// A subscription whose stored state is Disabled was already deactivated, so nothing more
		// is done. A missing state falls through and is deactivated.
		if (null != state && null != state.getValue()
		    && ((UnsignedInteger16) state.getValue()).intValue() == SUBSCRIPTION_STATE_DISABLED) {

			return;
		}

		// If there is only one subscription from this filter then the filter
		// activation is removed.
		boolean force = true;

		CloseableIterator<CIMInstance> it = mHandle.associatorInstances(filterPath, instanceName.getObjectName(),
		    LISTENERCLASS, null, null, null);

		// Only two steps of the iteration are needed. Zero or one associated listener keeps force
		// true, so the activation is dropped. A second one sets force false and only this
		// subscription is detached.
		int count = 0;
		// The filter and listener just need one subscription object
		// referencing them, so get just the first two objects in the iteration
		// to see if one of them does not repeat what we just got.
		while (it.hasNext()) {
			count++;
			if (count > 1) {
				force = false;
				break;
			}
			it.next();
		}

		deactivateFilter(instance, filter, filterListener, force);
	}

	private void enableSubscription(CIMInstance instance, CIMInstance filter, CIMInstance handler, boolean isCreateInstance)
	    throws WBEMException {
		// Check the validity of the namespace information associated
		// with this filter.
		String[] sourceNamespaces = (String[]) filter.getPropertyValue("SourceNamespaces");
		String sourceNamespace = (String) filter.getPropertyValue("SourceNamespace");

		// A non-empty SourceNamespaces must contain SourceNamespace when that is set. For example,
		// ["root/a","root/b"] with "root/c" is rejected. An absent or empty array becomes a
		// one-element array holding SourceNamespace, or the filter's own namespace when that is
		// null too.
		if (null != sourceNamespaces && 0 != sourceNamespaces.length) {
			if ((null != sourceNamespace) && (!Arrays.asList(sourceNamespaces).contains(sourceNamespace))) {
				// The SourceNamespace must be present in the SourceNamespaces.
				throw WBEMOperationErrors.getOtherFailureException(instance.getObjectPath(),
				    "SourceNamespace property has value that is not present in String array of the SourceNamespaces property value",
				    (isCreateInstance ? WBEMOperation.CREATEINSTANCE : WBEMOperation.MODIFYINSTANCE), null);
			}
		} else {
			// If there is no SourceNamespaces property then indications will
			// only be generated for changes within the namespace of the
			// IndicationFilter instance.
			if (null == sourceNamespace) {
				sourceNamespace = filter.getObjectPath().getNamespace();
			}

			sourceNamespaces = new String[1];
			sourceNamespaces[0] = sourceNamespace;
		}

		// Existence is checked only on create, and only when there are several namespaces or the
		// single one differs, ignoring case, from the filter's namespace. Names are matched
		// case-sensitively against the CIM_WBEMServerNamespace instances enumerated in the
		// filter's namespace.
		if (isCreateInstance
		    && (sourceNamespaces.length > 1 || !sourceNamespaces[0].equalsIgnoreCase(filter.getObjectPath().getNamespace()))) {
			// Multiple namespaces are present or we are creating an instance
			// and the single namespace is NOT the same as the one defined in
			// the filter. Need to verify all namespaces are legit.
			Set<String> serverNamespaces = new HashSet<String>();
			CIMObjectPath objectPath = new CIMObjectPath(null, null, null, filter.getObjectPath().getNamespace(),
			    "CIM_WBEMServerNamespace", null);
			CloseableIterator<CIMInstance> it = mHandle.enumerateInstances(objectPath, null);

			while (it.hasNext()) {
				CIMInstance inst = it.next();
				String ns = (String) inst.getPropertyValue("Name");
				serverNamespaces.add(ns);
			}

			for (String s : sourceNamespaces) {
				if (!serverNamespaces.contains(s)) {
					// Every source namespace must be known to the server.
					throw WBEMOperationErrors.getOtherFailureException(instance.getObjectPath(),
					    "SourceNamespaces property contains a namespace that does not exist on the server: " + s,
					    WBEMOperation.CREATEINSTANCE, null);
				}
			}
		}

		// Enable Indication delivery
		activateFilter(instance, filter, handler, sourceNamespaces);
	}

	@Override
	public CloseableIterator<CIMInstance> enumerateInstances(CIMObjectPath op, String[] propertyList,
	    String filterQueryLanguage, String filterQuery, boolean localOnly) throws WBEMException {
		checkArguments(op, WBEMOperation.OPENENUMERATEINSTANCES, filterQueryLanguage, filterQuery, localOnly);
		CloseableIterator<CIMInstance> resultItems = mInternalProvider.enumerateInstances(setInteropNamespace(op),
		    propertyList, filterQueryLanguage, filterQuery, localOnly);

		ArrayList<CIMInstance> result = new ArrayList<CIMInstance>();
		while (resultItems.hasNext()) {
			CIMInstance resultItem = resultItems.next();
			resultItem = fixAssociationSystemName(resultItem);
			resultItem = cleanInstance(op, resultItem);
			result.add(resultItem);
		}
		return new CloseableAddableIterator<CIMInstance>(result);
	}

	@Override
	public CloseableIterator<CIMInstance> execQuery(CIMObjectPath objectName, String filterQueryLanguage, String filterQuery)
	    throws WBEMException {
		// All subscriptions in the interop namespace are enumerated first, and the query is then
		// applied to that full list.
		CloseableIterator<CIMInstance> resultItems = enumerateInstances(setInteropNamespace(objectName), null, null, null, false);

		return execQuery(setInteropNamespace(objectName), filterQueryLanguage, filterQuery, resultItems);
	}

	/**
	 * Scans every stored instance and returns the first path whose model path equals instanceName.
	 * Returns null when instanceName is null or nothing matches.
	 */
	protected CIMObjectPath findInstanceName(CIMObjectPath instanceName) throws WBEMException {
		CIMObjectPath result = null;
		// Verify the instance exists.
		if (null != instanceName) {
			CloseableIterator<CIMInstance> it = mInternalProvider.enumerateInstances(instanceName, null, null, null, false);
			while (it.hasNext()) {
				CIMObjectPath instPath = it.next().getObjectPath();
				if ((null != instPath) && (instPath.equalsModelPath(instanceName))) {
					// Instance is present
					result = instPath;
					break;
				}
			}
		}
		return result;
	}

	@Override
	public CIMInstance getInstance(CIMObjectPath instanceName, String[] propertyList) throws WBEMException {
		CIMObjectPath in = null;
		try {
			in = setAssociationNamespace(instanceName, JServerProperties.getInteropNamespace());
			in = cleanAssociationSystemName(in);
			in = findInstanceName(in);
		} catch (WBEMException e) {
			// The specified instance may not exist. This will be
			// caught below.
		}
		if (null == in) {
			// The system name does not match.
			in = instanceName;
		}
		CIMInstance result = mInternalProvider.getInstance(in, propertyList);

		result = fixAssociationSystemName(result);
		result = cleanInstance(instanceName, result);

		return result;
	}

	/**
	 * @see com.ws.wbem.jserver.profiles.common.BaseInstanceProvider#initialize(javax.wbem.provider.ProviderHandle)
	 */
	@Override
	public void initialize(ProviderHandle handle) throws WBEMException {
		super.initialize(handle);
		mClassName = JServerSettings.replaceSchemaClassName("CIM_IndicationSubscription");
		mEventService = (EventService) JServerServiceAdapterFactory.getService("Indication");

	}

	@Override
	public void modifyInstance(CIMInstance instance, String[] propNames) throws WBEMException {
		// A null propNames skips this check. Otherwise every listed name must be
		// SubscriptionState, compared ignoring case.
		if (null != propNames) {
			for (String pName : propNames) {
				if (!"SubscriptionState".equalsIgnoreCase(pName)) {
					throw WBEMOperationErrors.getOtherFailureException(instance.getObjectPath(),
					    "CIM_IndicationSubscription only supports modifyInstance with the \""
					        + "SubscriptionState" + "\" property", WBEMOperation.CREATEINSTANCE,
					    instance.getClassName());
				}
			}
		}
		// Ensure that the system name that matches the model
		// path is used for lookups.
		CIMObjectPath instanceName = null;
		try {
			instanceName = findInstanceName(cleanAssociationSystemName(setAssociationNamespace(instance.getObjectPath(),
			    JServerProperties.getInteropNamespace())));
		} catch (WBEMException e) {
			// The instance may not be found, so this will be caught below.
		}

		// Get the stored instance that needs to be modified.
		CIMInstance existingInstance = mInternalProvider.getInstance(instanceName, null);

		// Get the new state from the instance that was passed in.
		UnsignedInteger16 state = ((UnsignedInteger16) instance.getPropertyValue("SubscriptionState"));

		// Get the old state from the stored instance.
		long oldState = ((null != existingInstance.getPropertyValue("SubscriptionState")) ? ((UnsignedInteger16) existingInstance
		    .getPropertyValue("SubscriptionState")).longValue()
		    : SUBSCRIPTION_STATE_ENABLED);

		// If the state does not change, just return.
		if ((null == state) || (state.longValue() == oldState)) {
			// A null new state, or one equal to the stored state, changes nothing and writes no
			// backup. A missing stored state counts as Enabled.
			return;
		}

		// If the state is not the one of the enums, the exception is thrown.
		long v = state.longValue();
		if ((v != SUBSCRIPTION_STATE_DISABLED) && (v != SUBSCRIPTION_STATE_ENABLED)) {
			// We don't support any other values for state.
			throw WBEMOperationErrors.getOtherFailureException(instance.getObjectPath(), "CIM_IndicationSubscription only "
			    + "supports modifyInstance with the \"" + "SubscriptionState" + "\" "
			    + "property value of \"2 (enabled)\" or \"4 (disabled)\"", WBEMOperation.CREATEINSTANCE, instance.getClassName());
		}

		// Disabling the subscription deactivates indications.
		// Enabling the subscription causes indications to be
		// sent.
		CIMInstance inst = new CIMInstance(existingInstance.getObjectPath(), instance.getProperties());
		// Delivery is changed before the state is persisted, so a failure while enabling or
		// disabling leaves the stored state as it was.
		if (v == SUBSCRIPTION_STATE_DISABLED) {
			disableSubscription(instanceName, WBEMOperation.MODIFYINSTANCE);
		} else {
			CIMObjectPath filter = null;
			// Verify the existing instance before finding key values.
			if (instanceName != null) {
				// Get the existing filter
				filter = (CIMObjectPath) instanceName.getKeyValue("Filter");
			}

			// Now get the filter instance
			CIMInstance filterInstance = mInternalProvider.getInstance(filter, null);

			CIMObjectPath handler = null;
			if (instanceName != null) {
				// Get the existing handler
				handler = (CIMObjectPath) instanceName.getKeyValue("Handler");
			}
			CIMInstance handlerInstance = mInternalProvider.getInstance(handler, null);

			enableSubscription(existingInstance, filterInstance, handlerInstance, false);
		}

		// Only SubscriptionState is written, taken from the supplied properties placed on the
		// stored instance's path.
		mInternalProvider.modifyInstance(inst, new String[] {"SubscriptionState"});

		IndicationsBackupStore.storeData(mHandle);
	}

	/**
	 * Returns true only when Protocol is 2 (CIM-XML) or 4 (WS-Management) and the first instance
	 * of the matching TLS setting data class says mutual authentication is required. Any other
	 * protocol, a missing instance or a failed enumeration gives false.
	 */
	private boolean mutualAuthReq(int protocol) {
		boolean mutuatlAuthReq = false;

		// Find the setting data asssoicated with the incoming protocol value.
		CIMObjectPath settings = null;
		String settingClass = null;

		// Protocol type is used to figure out the ...
		// SettingDataClass (CIM_SettingData) ...
		// class name to get the protocol object path.
		switch (protocol) {
		case PROTOCOL_CIMXML:
			settingClass = "WS_CIMXMLSIndicationHandlerTLSSettingData";
			break;

		case PROTOCOL_WSMAN:
			settingClass = "WS_WSManagementIndicationHandlerTLSSettingData";
			break;

		}

		if (null != settingClass) {
			try {
				settings = new CIMObjectPath(null, null, null, JServerProperties.getInteropNamespace(),
				    JServerSettings.replaceSchemaClassName(settingClass), null);

				CloseableIterator<CIMInstance> it = mInternalProvider.enumerateInstances(settings, null, null, null, false);
				if (it.hasNext()) {
					CIMInstance inst = it.next();
					mutuatlAuthReq = (Boolean) inst.getPropertyValue("MutualAuthenticationRequired");
				} else {
					mLogger.warning("Could not find SettingDataClass for  indication handler service: " + settings);
				}
			} catch (WBEMException wbe) {
				mLogger.log(Level.SEVERE, "Caught excception enumerting instances of " + settings, wbe);
			}
		}

		return mutuatlAuthReq;
	}

	@Override
	public CloseableIterator<CIMInstance> references(CIMObjectPath op, CIMObjectPath objectName, String resultClass,
	    String[] propertyList, String filterQueryLanguage, String filterQuery, boolean localOnly) throws WBEMException {
		checkArguments(objectName, WBEMOperation.OPENREFERENCES, filterQueryLanguage, filterQuery, localOnly);
		CloseableIterator<CIMInstance> resultItems = mInternalProvider.references(op,
		    setInteropNamespace(cleanSystemName(objectName)), resultClass, propertyList, filterQueryLanguage, filterQuery,
		    localOnly);

		ArrayList<CIMInstance> result = new ArrayList<CIMInstance>();
		while (resultItems.hasNext()) {
			CIMInstance resultItem = resultItems.next();
			resultItem = fixAssociationSystemName(resultItem);
			resultItem = cleanInstance(objectName, resultItem);
			result.add(resultItem);
		}
		return new CloseableAddableIterator<CIMInstance>(result);
	}

}
