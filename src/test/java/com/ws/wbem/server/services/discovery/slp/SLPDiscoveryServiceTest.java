/*
 * Checks SLP advertisement of the fixture server. Starting it must register one service:wbem URL
 * per CIM-XML endpoint, with attributes drawn from the server's CIM data. System properties change
 * the address, advertised port and lifetime. The ServiceLocationManager advertiser keeps
 * registrations in memory, so tests read them back. close clears the properties and stops the
 * manager, so each test starts with a fresh, empty advertiser. The last test calls SLPRegistration
 * directly and checks its return codes.
 */
package com.ws.wbem.server.services.discovery.slp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.ethz.iks.slp.Advertiser;
import ch.ethz.iks.slp.ServiceLocationManager;
import ch.ethz.iks.slp.ServiceURL;

import com.ws.wbem.jserver.JServerProviderHandle;
import com.ws.wbem.jserver.JServerServiceAdapterFactory;
import com.ws.wbem.jserver.ServerFixture;
import com.ws.wbem.jserver.WBEMServer;

import java.util.Dictionary;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.logging.Logger;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class SLPDiscoveryServiceTest {

	/**
	 * Every system property a test may set; close clears each one.
	 */
	private static final String[] SETTINGS = {"com.ws.jserver.bindip", "com.ws.jserver.slp.refreshrate",
	    "com.ws.jserver.slp.advertisedport.CIM-XML.https"};

	private WBEMServer mServer;

	@AfterEach
	void close() {
		if (mServer != null) {
			mServer.close();
		}
		for (String setting : SETTINGS) {
			System.clearProperty(setting);
		}
		// Stopping drops the advertiser, so the next getAdvertiser call makes an empty one.
		ServiceLocationManager.stop();
	}

	private static Advertiser advertiser() {
		return ServiceLocationManager.getAdvertiser(Locale.getDefault());
	}

	/** The registrations by URL, once there are as many as expected. */
	private static Map<String, ServiceURL> registered(int count) throws InterruptedException {
		// Registration may finish after start returns, so this polls for up to 50 × 100 ms = 5 s.
		// It then returns whatever exists, and the caller's assertion reports a wrong count.
		for (int i = 0; i < 50 && advertiser().getRegistrations().size() != count; i++) {
			Thread.sleep(100);
		}
		// A TreeMap orders the URLs by their text.
		Map<String, ServiceURL> result = new TreeMap<String, ServiceURL>();
		advertiser().getRegistrations().keySet().forEach(url -> result.put(url.toString(), url));
		return result;
	}

	@Test
	void registersTheServerFromItsData() throws Exception {
		// 70000 exceeds the 0xFFFF lifetime the advertiser accepts, and the test expects the
		// registration to carry 10800 instead.
		System.setProperty("com.ws.jserver.slp.refreshrate", "70000");
		mServer = ServerFixture.start();
		Map<String, ServiceURL> urls = registered(2);
		assertEquals(Set.of("service:wbem:http://127.0.0.1:5988", "service:wbem:https://127.0.0.1:5989"), urls.keySet());

		ServiceURL https = urls.get("service:wbem:https://127.0.0.1:5989");
		assertEquals(10800, https.getLifetime());
		Dictionary<?, ?> attributes = advertiser().getRegistrations().get(https);
		assertEquals("JServer", attributes.get("service-id"));
		assertEquals("CIM-XML", attributes.get("CommunicationMechanism"));
		assertEquals("1.3", attributes.get("ProtocolVersion"));
		assertEquals("Basic", attributes.get("AuthenticationMechanismsSupported"));
		assertEquals("interop,root/cimv2", attributes.get("Namespace"));
		// No Classinfo attribute may be advertised.
		assertNull(attributes.get("Classinfo"));
		assertEquals("DMTF:Profile Registration,DMTF:Indications,DMTF:Record Log", attributes.get(
		    "RegisteredProfilesSupported"));
	}

	@Test
	void advertisesTheConfiguredAddressPortAndLifetime() throws Exception {
		System.setProperty("com.ws.jserver.bindip", "localhost");
		System.setProperty("com.ws.jserver.slp.advertisedport.CIM-XML.https", "15989");
		System.setProperty("com.ws.jserver.slp.refreshrate", "600");
		mServer = ServerFixture.start();
		Map<String, ServiceURL> urls = registered(2);
		assertEquals(Set.of("service:wbem:http://localhost:5988", "service:wbem:https://localhost:15989"), urls
		    .keySet());
		// A refresh rate of 600 becomes the registration lifetime.
		assertEquals(600, urls.get("service:wbem:http://localhost:5988").getLifetime());
	}

	@Test
	void deregistersOnResetAndClose() throws Exception {
		mServer = ServerFixture.start();
		registered(2);
		SLPDiscoveryService service = (SLPDiscoveryService) JServerServiceAdapterFactory.getService("SLPDiscovery");
		service.deRegister();
		assertEquals(0, advertiser().getRegistrations().size());
		// reset must register both URLs again.
		service.reset();
		assertEquals(2, registered(2).size());

		// The reference is taken before close, so the check reads the advertiser that held the
		// registrations and not one made anew if the manager is stopped.
		Advertiser advertiser = advertiser();
		mServer.close();
		mServer = null;
		assertEquals(0, advertiser.getRegistrations().size());
	}

	@Test
	void skipsEndpointsWithoutAddressAndWaitsForTheServer() throws Exception {
		mServer = ServerFixture.start();
		registered(2);
		SLPDiscoveryService service = (SLPDiscoveryService) JServerServiceAdapterFactory.getService("SLPDiscovery");
		JServerProviderHandle handle = mServer.getHandle();
		handle.createInstance(ServerFixture.instance("interop", "CIM_IPProtocolEndpoint", ServerFixture.key("Name",
		    "unset")));
		handle.modifyInstance(ServerFixture.instance("interop", "CIM_TCPProtocolEndpoint", ServerFixture.key("Name",
		    "CIM-XML HTTP"), ServerFixture.property("BindToAddress", "127.0.0.1")), null);
		service.deRegister();
		service.reset();
		assertEquals(Set.of("service:wbem:http://127.0.0.1:5988", "service:wbem:https://127.0.0.1:5989"), registered(2)
		    .keySet());

		// deRegister must still return without an exception after the CIM_WBEMServer instance is
		// deleted.
		handle.deleteInstance(ServerFixture.path("interop", "CIM_WBEMServer", ServerFixture.key("Name", "JServer")));
		service.deRegister();
	}

	@Test
	void registersWhatItCanReadOfTheAttributes() {
		SLPRegistration registration = new SLPRegistration(Logger.getLogger("slp.test"));
		String url = "service:wbem:http://localhost:5988";
		// In "(a=1),(b=2" the unclosed second pair is dropped and a=1 is kept, with result 0.
		assertEquals(0, registration.registerService(url, "(a=1),(b=2", 60));
		assertEquals(new Hashtable<String, String>(Map.of("a", "1")), advertiser().getRegistrations().get(
		    new ServiceURL(url, 60)));
		// The result is 1 for a URL lacking the service: prefix, for an attribute without a value,
		// and for a lifetime above 0xFFFF.
		assertEquals(1, registration.registerService("http://localhost:5988", "(a=1)", 60));
		assertEquals(1, registration.registerService(url, "(a=1),(b)", 60));
		assertEquals(1, registration.registerService(url, "(a=1)", 70000));
		assertEquals(0, registration.deRegisterService(url));
		assertTrue(advertiser().getRegistrations().isEmpty());
	}
}
