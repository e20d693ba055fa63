/*
 * Exercises the CIM_IndicationSubscription provider through the server handle. It covers creation
 * with defaults filled in, get, enumeration and FQL queries, association traversal, state changes,
 * deletion, and the backup file written after changes. It also covers the checks that refuse a
 * subscription. Every test starts from filter f1, which selects CIM_InstDeletion from root/cimv2,
 * and listener l1 at an http URL, both created in setUp. Activation is observed through the event
 * service's filterActivations map, keyed by filter name, whose FilterActivation lists the active
 * subscriptions.
 */
package com.ws.wbem.profiles.dmtf.indications;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ws.wbem.jserver.JServerProperties;
import com.ws.wbem.jserver.JServerServiceAdapterFactory;
import com.ws.wbem.jserver.RepositoryData;
import com.ws.wbem.jserver.ServerFixture;
import com.ws.wbem.server.services.indication.EventService;
import com.ws.wbem.server.services.indication.FilterActivation;

import java.io.File;
import java.io.FileInputStream;
import java.net.InetAddress;
import java.util.List;

import javax.cim.CIMDataType;
import javax.cim.CIMDateTimeAbsolute;
import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;
import javax.cim.UnsignedInteger16;
import javax.cim.UnsignedInteger64;
import javax.wbem.WBEMException;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class IndicationSubscriptionProviderTest extends ServerFixture {

	private static final String SUBSCRIPTION = "CIM_IndicationSubscription";

	private EventService mEvents;

	private CIMObjectPath mFilter;

	private CIMObjectPath mListener;

	@BeforeEach
	void setUp() throws Exception {
		// This is the event service registered under "Indication". Subscriptions made through the
		// handle therefore show up in its filterActivations.
		mEvents = (EventService) JServerServiceAdapterFactory.getService("Indication");
		// SystemName is this host's real name. createsAndActivatesSubscription then checks that a
		// reference naming LocalHost still resolves to this filter.
		mFilter = mHandle.createInstance(filter(InetAddress.getLocalHost().getHostName(), "f1",
		    "SELECT * FROM CIM_InstDeletion", "WQL", "root/cimv2"));
		mListener = mHandle.createInstance(listener("l1", "http://localhost:5990/listener", 2));
	}

	/** The filter's path as a client on this host names it. */
	private CIMObjectPath filterAsLocalhost() {
		// No namespace and SystemName "LocalHost", so resolving it to f1 is left to the provider.
		return path(null, "CIM_IndicationFilter", key("SystemName", "LocalHost"), key("Name", "f1"));
	}

	private int activeSubscriptions() {
		FilterActivation activation = mEvents.filterActivations.get("f1");
		// A missing entry for f1 counts as zero, which is how the filter appears once none of its
		// subscriptions is active.
		return (activation == null) ? 0 : activation.getSubscriptions().size();
	}

	private void setState(CIMObjectPath subscription, int state, String... propNames) throws WBEMException {
		// The instance carries only SubscriptionState, and propNames chooses which properties the
		// modification may touch.
		mHandle.modifyInstance(new CIMInstance(subscription, new CIMProperty<?>[] {property("SubscriptionState",
		    new UnsignedInteger16(state))}), propNames);
	}

	private void assertRefused(CIMInstance subscription, String message) {
		// The expected text need only occur somewhere in the message; the full message is shown if
		// it does not.
		WBEMException e = assertThrows(WBEMException.class, () -> mHandle.createInstance(subscription));
		assertTrue(e.getMessage().contains(message), e.getMessage());
	}

	@Test
	void createsAndActivatesSubscription() throws Exception {
		// The subscription is created in root/cimv2 with a filter path that has no namespace, and
		// the returned path keeps root/cimv2.
		CIMObjectPath created = mHandle.createInstance(subscription("root/cimv2", filterAsLocalhost(), mListener));
		assertEquals("root/cimv2", created.getNamespace());

		// The stored copy is nevertheless found in interop, keyed by Filter and Handler, with the
		// filter path as setUp created it.
		CIMInstance stored = mServer.getInternalProvider().getInstance(path(INTEROP, SUBSCRIPTION, key("Filter", mFilter),
		    key("Handler", mListener)), null);
		// Defaults filled in: a generated InstanceID and an absolute start time.
		// RepeatNotificationPolicy gets 2, which is None in RepeatNotificationPolicy.
		// SubscriptionState gets 2, which is Enabled.
		assertNotNull(stored.getPropertyValue("InstanceID"));
		assertInstanceOf(CIMDateTimeAbsolute.class, stored.getPropertyValue("SubscriptionStartTime"));
		assertEquals(new UnsignedInteger16(2), stored.getPropertyValue("RepeatNotificationPolicy"));
		assertEquals(new UnsignedInteger16(2), stored.getPropertyValue("SubscriptionState"));
		assertEquals(1, activeSubscriptions());
	}

	@Test
	void getsEnumeratesAndQueries() throws Exception {
		CIMObjectPath created = mHandle.createInstance(subscription(INTEROP, mFilter, mListener));
		assertEquals(mListener, mHandle.getInstance(created, null).getPropertyValue("Handler"));
		assertEquals(1, list(mHandle.enumerateInstances(path(INTEROP, SUBSCRIPTION), null)).size());

		IndicationSubscriptionProvider provider = (IndicationSubscriptionProvider) mHandle.getProvider(SUBSCRIPTION);
		// The new subscription is in state 2, so "= 2" returns it and "<> 2" returns nothing.
		assertEquals(1, list(provider.execQuery(path(INTEROP, SUBSCRIPTION), "DMTF:FQL", "SubscriptionState = 2")).size());
		assertEquals(0, list(provider.execQuery(path(INTEROP, SUBSCRIPTION), "DMTF:FQL", "SubscriptionState <> 2")).size());
	}

	@Test
	void followsTheSubscriptionAssociation() throws Exception {
		CIMObjectPath created = mHandle.createInstance(subscription(INTEROP, mFilter, mListener));
		// From the filter, named as LocalHost, through the subscription association, the only
		// CIM_ListenerDestination reached is l1.
		List<CIMInstance> listeners = list(mHandle.associatorInstances(filterAsLocalhost(), SUBSCRIPTION,
		    "CIM_ListenerDestination", null, null, null));
		assertEquals(List.of(mListener), listeners.stream().map(CIMInstance::getObjectPath).toList());

		IndicationSubscriptionProvider provider = (IndicationSubscriptionProvider) mHandle.getProvider(SUBSCRIPTION);
		// The filter fills the Filter role, so role Filter returns the subscription and role
		// Handler returns none.
		List<CIMInstance> references = list(provider.references(path(INTEROP, SUBSCRIPTION), mFilter, "Filter", null,
		    null, null, false));
		assertEquals(List.of(created), references.stream().map(CIMInstance::getObjectPath).toList());
		assertEquals(0, list(provider.references(path(INTEROP, SUBSCRIPTION), mFilter, "Handler", null, null, null,
		    false)).size());
	}

	@Test
	void disablesAndEnablesOnlyTheState() throws Exception {
		CIMObjectPath created = mHandle.createInstance(subscription(INTEROP, mFilter, mListener));
		// Disabling with state 4 and only SubscriptionState in the list removes f1's activation
		// entirely while storing state 4. Re-enabling with 2 brings one active subscription back.
		setState(created, 4, "SubscriptionState");
		assertNull(mEvents.filterActivations.get("f1"));
		assertEquals(new UnsignedInteger16(4), mHandle.getInstance(created, null).getPropertyValue("SubscriptionState"));
		setState(created, 2, "SubscriptionState");
		assertEquals(1, activeSubscriptions());

		// Changing SubscriptionInfo along with the state, or setting state 3, is refused, and the
		// activation count stays at one.
		assertThrows(WBEMException.class, () -> setState(created, 4, "SubscriptionState", "SubscriptionInfo"));
		assertThrows(WBEMException.class, () -> setState(created, 3, "SubscriptionState"));
		assertEquals(1, activeSubscriptions());
	}

	@Test
	void deletesAndDeactivates() throws Exception {
		CIMObjectPath other = mHandle.createInstance(listener("l2", "https://localhost:5991/listener", 2));
		CIMObjectPath first = mHandle.createInstance(subscription(INTEROP, mFilter, mListener));
		// A second subscription for the same filter and listener is refused and adds no
		// activation. A subscription to a different listener raises the count to two.
		assertRefused(subscription(INTEROP, mFilter, mListener), "already exists");
		assertEquals(1, activeSubscriptions());
		CIMObjectPath second = mHandle.createInstance(subscription(INTEROP, mFilter, other));
		assertEquals(2, activeSubscriptions());
		assertRefused(subscription(INTEROP, mFilter, mListener), "already exists");
		assertEquals(2, activeSubscriptions());

		// Deleting one subscription leaves the other active. Deleting the last removes f1's entry
		// from filterActivations, and the deleted instance is then not found.
		mHandle.deleteInstance(first);
		assertEquals(1, activeSubscriptions());
		mHandle.deleteInstance(second);
		assertNull(mEvents.filterActivations.get("f1"));
		assertEquals(WBEMException.CIM_ERR_NOT_FOUND,
		    assertThrows(WBEMException.class, () -> mHandle.getInstance(first, null)).getID());
	}

	@Test
	void backsUpAfterEachChange() throws Exception {
		CIMObjectPath created = mHandle.createInstance(subscription(INTEROP, mFilter, mListener));
		// The backup is written in the base directory under IndicationsBackupStore.FILE_NAME after
		// the create.
		File backup = new File(JServerProperties.getBasedir(), IndicationsBackupStore.FILE_NAME);
		try (FileInputStream in = new FileInputStream(backup)) {
			List<CIMInstance> saved = RepositoryData.load(in);
			// The backup holds the filter, the listener and the subscription, in that order. Types
			// survive it: the state stays uint16, and the Name key inside the Filter reference
			// stays a string.
			assertEquals(List.of("CIM_IndicationFilter", "CIM_ListenerDestination", SUBSCRIPTION), saved.stream().map(
			    CIMInstance::getClassName).toList());
			assertEquals("f1", ((CIMObjectPath) saved.get(2).getPropertyValue("Filter")).getKeyValue("Name"));
			assertSame(CIMDataType.UINT16_T, saved.get(2).getProperty("SubscriptionState").getDataType());
			assertSame(CIMDataType.STRING_T, ((CIMObjectPath) saved.get(2).getPropertyValue("Filter")).getKey("Name")
			    .getDataType());
		}
		CIMInstance source = instance("root/cimv2", "CIM_Service", key("Name", "web"));
		// Overwrites the backup with an instance that embeds another instance, to check that
		// RepositoryData round-trips an embedded object.
		RepositoryData.store(List.of(instance(INTEROP, "CIM_InstCreation", new CIMProperty<CIMInstance>(
		    "SourceInstance", CIMDataType.OBJECT_T, source, false))), backup);
		try (FileInputStream in = new FileInputStream(backup)) {
			assertEquals("web", ((CIMInstance) RepositoryData.load(in).get(0).getPropertyValue("SourceInstance"))
			    .getPropertyValue("Name"));
		}

		// A directory now stands where the backup file was, so the backup cannot be written as a
		// file. The delete must still take effect.
		backup.delete();
		backup.mkdir();
		mHandle.deleteInstance(created);
		assertEquals(0, list(mHandle.enumerateInstances(path(INTEROP, SUBSCRIPTION), null)).size());
	}

	@Test
	void refusesMissingReferences() throws Exception {
		// A subscription without a Filter property is refused. So is one whose Filter names a
		// filter that does not exist.
		assertRefused(new CIMInstance(path(INTEROP, SUBSCRIPTION), new CIMProperty<?>[] {property("Handler", mListener)}),
		    "The Filter property is missing");
		assertRefused(subscription(INTEROP, path(INTEROP, "CIM_IndicationFilter", key("Name", "none")), mListener),
		    "does not exist");
	}

	@Test
	void refusesBadDestinations() throws Exception {
		// A listener with no Destination is refused, and so is one whose Destination has no URL
		// scheme.
		CIMObjectPath noDestination = mHandle.createInstance(listener("l2", null, 2));
		assertRefused(subscription(INTEROP, mFilter, noDestination), "has no Destination");
		CIMObjectPath notURL = mHandle.createInstance(listener("l3", "ops at localhost", 2));
		assertRefused(subscription(INTEROP, mFilter, notURL), "no protocol");

		// Once the TLS setting data requires mutual authentication, the http listener l1 is
		// refused while an https listener is accepted.
		mHandle.modifyInstance(instance(INTEROP, "WS_CIMXMLSIndicationHandlerTLSSettingData", key("InstanceID",
		    "CIMXMLSIndicationHandlerTLSSettingData"), property("MutualAuthenticationRequired", true)), null);
		assertRefused(subscription(INTEROP, mFilter, mListener), "scheme http is not supported");
		CIMObjectPath https = mHandle.createInstance(listener("l4", "https://localhost:5991/listener", 2));
		assertNotNull(mHandle.createInstance(subscription(INTEROP, mFilter, https)));
	}

	@Test
	void refusesDurationAndState() {
		// Any SubscriptionDuration is refused, here 60. State 3 is refused with a message naming
		// the two allowed values.
		assertRefused(subscription(INTEROP, mFilter, mListener, property("SubscriptionDuration", new UnsignedInteger64(
		    "60"))), "SubscriptionDuration property of CIM_IndicationSubscription is not supported");
		assertRefused(subscription(INTEROP, mFilter, mListener, property("SubscriptionState", new UnsignedInteger16(3))),
		    "2 (Enabled) or 4 (Disabled)");
	}

	@Test
	void refusesBrokenRepeatNotificationRules() throws Exception {
		CIMProperty<?> suppress = property("RepeatNotificationPolicy", new UnsignedInteger16(3));
		CIMProperty<?> delay = property("RepeatNotificationPolicy", new UnsignedInteger16(4));
		CIMProperty<?> count = property("RepeatNotificationCount", new UnsignedInteger16(1));
		CIMProperty<?> interval = property("RepeatNotificationInterval", new UnsignedInteger64("10"));
		// With Suppress (3), an interval needs a count above 0 and a count needs an interval above
		// 0. With Delay (4), count and interval also need a RepeatNotificationGap. With all four
		// given, the subscription is accepted and the gap of 5 is stored.
		assertRefused(subscription(INTEROP, mFilter, mListener, suppress, interval), "must be a RepeatNotificationCount");
		assertRefused(subscription(INTEROP, mFilter, mListener, suppress, interval, property("RepeatNotificationCount",
		    new UnsignedInteger16(0))), "greater then 0");
		assertRefused(subscription(INTEROP, mFilter, mListener, suppress, count), "must be a RepeatNotificationInterval");
		assertRefused(subscription(INTEROP, mFilter, mListener, suppress, count, property("RepeatNotificationInterval",
		    new UnsignedInteger64("0"))), "RepeatNotificationInterval property must have a value that is greater");
		assertRefused(subscription(INTEROP, mFilter, mListener, delay, count, interval), "must be a RepeatNotificationGap");

		CIMObjectPath created = mHandle.createInstance(subscription(INTEROP, mFilter, mListener, delay, count, interval,
		    property("RepeatNotificationGap", new UnsignedInteger64("5"))));
		assertEquals(new UnsignedInteger64("5"), mHandle.getInstance(created, null).getPropertyValue(
		    "RepeatNotificationGap"));
	}

	@Test
	void refusesUnknownSourceNamespaces() throws Exception {
		// f2's SourceNamespace is interop, but its SourceNamespaces lists only root/cimv2, and
		// subscribing to it is refused with "not present". f3 names root/none, a namespace the
		// server lacks, and is refused as well.
		CIMInstance outside = filter("host", "f2", "SELECT * FROM CIM_InstCreation", "WQL", "interop");
		outside = outside.deriveInstance(new CIMProperty<?>[] {property("SourceNamespaces", new String[] {"root/cimv2"})});
		assertRefused(subscription(INTEROP, mHandle.createInstance(outside), mListener), "not present");
		CIMObjectPath unknown = mHandle.createInstance(filter("host", "f3", "SELECT * FROM CIM_InstCreation", "WQL",
		    "root/none"));
		assertRefused(subscription(INTEROP, unknown, mListener), "does not exist on the server: root/none");
	}
}
