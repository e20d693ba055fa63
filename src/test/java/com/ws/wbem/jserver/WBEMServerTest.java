/*
 * Checks that a newly started server has its providers, services and e-mail indication handler in
 * place and writes its start message to the log. It also checks the basic create, get, modify and
 * delete operations, including the errors for duplicate and missing instances. Further tests
 * follow the CIM_ServiceAccessBySAP association from the HTTPS endpoint by role and result class,
 * and filter an enumeration with a DMTF:FQL query and a property list. Each test runs against its
 * own fresh server from ServerFixture.
 */
package com.ws.wbem.jserver;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ws.wbem.profiles.dmtf.indications.IndicationSubscriptionProvider;
import com.ws.wbem.profiles.dmtf.recordlog.JLogEntryProvider;
import com.ws.wbem.server.adapters.ih.smtp.EMailIndicationHandler;
import com.ws.wbem.server.services.discovery.slp.SLPDiscoveryService;
import com.ws.wbem.server.services.indication.EventService;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.wbem.WBEMException;

import org.junit.jupiter.api.Test;

class WBEMServerTest extends ServerFixture {

	@Test
	void startsWithItsPartsAndServesInstances() throws Exception {
		assertInstanceOf(IndicationSubscriptionProvider.class, mHandle.getProvider("CIM_IndicationSubscription"));
		assertInstanceOf(JLogEntryProvider.class, mHandle.getProvider("WS_JLogEntry"));
		// Services are looked up by name through the static factory rather than through the
		// handle.
		assertInstanceOf(SLPDiscoveryService.class, JServerServiceAdapterFactory.getService("SLPDiscovery"));
		EventService events = (EventService) JServerServiceAdapterFactory.getService("Indication");
		assertInstanceOf(EMailIndicationHandler.class, events.getIndicationHandler("CIM_ListenerDestination"));

		CIMObjectPath created = mHandle.createInstance(instance("root/cimv2", "CIM_Service", key("Name", "web"), property(
		    "Started", true)));
		assertEquals(true, mHandle.getInstance(created, null).getPropertyValue("Started"));

		// The log is read from the logs directory under this test's own base directory, so the
		// start message must come from this server.
		Path log = Path.of(JServerProperties.getBasedir(), "logs", "jserver0.log");
		assertTrue(Files.readString(log).contains("<message>JServer started"));
	}

	@Test
	void refusesUnknownAndExistingInstances() throws Exception {
		CIMInstance service = instance("root/cimv2", "CIM_Service", key("Name", "db"), property("Started", false));
		CIMObjectPath path = mHandle.createInstance(service);
		// Creating the same instance a second time must fail with CIM_ERR_ALREADY_EXISTS rather
		// than overwrite it.
		assertEquals(WBEMException.CIM_ERR_ALREADY_EXISTS,
		    assertThrows(WBEMException.class, () -> mHandle.createInstance(service)).getID());

		// Started changes from false to true with a null property list, so the modification
		// applies the whole instance.
		mHandle.modifyInstance(instance("root/cimv2", "CIM_Service", key("Name", "db"), property("Started", true)), null);
		assertEquals(true, mHandle.getInstance(path, null).getPropertyValue("Started"));
		mHandle.deleteInstance(path);

		// After the delete, get, a second delete and modify of the original instance must each
		// fail with CIM_ERR_NOT_FOUND. The list runs all three through the same assertion.
		for (WBEMExceptionCall call : List.<WBEMExceptionCall> of(() -> mHandle.getInstance(path, null),
		    () -> mHandle.deleteInstance(path), () -> mHandle.modifyInstance(service, null))) {
			assertEquals(WBEMException.CIM_ERR_NOT_FOUND, assertThrows(WBEMException.class, call::run).getID());
		}
	}

	@Test
	void followsAssociationsByRoleAndResultClass() throws Exception {
		CIMObjectPath https = path(INTEROP, "CIM_TCPProtocolEndpoint", key("Name", "CIM-XML HTTPS"));
		// From the endpoint in role Dependent, asking for CIM_ProtocolService in role Antecedent
		// yields exactly one service, named CIM-XML.
		List<CIMInstance> services = list(mHandle.associatorInstances(https, "CIM_ServiceAccessBySAP",
		    "CIM_ProtocolService", "Dependent", "Antecedent", null));
		assertEquals(List.of("CIM-XML"), services.stream().map(s -> s.getPropertyValue("Name")).toList());
		// Swapping the role to Antecedent finds nothing, showing the role is honored. Asking for
		// CIM_RegisteredProfile finds nothing, showing the result class is honored.
		assertEquals(0, list(mHandle.associatorInstances(https, null, "CIM_ProtocolService", "Antecedent", null, null))
		    .size());
		assertEquals(0, list(mHandle.associatorInstances(https, null, "CIM_RegisteredProfile", null, null, null))
		    .size());

		InternalProvider repository = mServer.getInternalProvider();
		CIMObjectPath bySAP = path(INTEROP, "CIM_ServiceAccessBySAP");
		CIMObjectPath service = services.get(0).getObjectPath();
		// The CIM-XML service is the Antecedent of two CIM_ServiceAccessBySAP instances and the
		// Dependent of none.
		assertEquals(2, list(repository.references(bySAP, service, "Antecedent", null, null, null, false)).size());
		assertEquals(0, list(repository.references(bySAP, service, "Dependent", null, null, null, false)).size());
	}

	@Test
	void filtersEnumerationsWithFQL() throws Exception {
		List<CIMInstance> found = list(mServer.getInternalProvider().enumerateInstances(path(INTEROP,
		    "CIM_TCPProtocolEndpoint"), new String[] {"Name"}, "DMTF:FQL", "PortNumber > 5988", false));
		assertEquals(1, found.size());
		assertEquals("CIM-XML HTTPS", found.get(0).getPropertyValue("Name"));
		assertNull(found.get(0).getProperty("PortNumber"));
	}

	/**
	 * Like Runnable but allowed to throw WBEMException, so call::run can be handed to
	 * assertThrows.
	 */
	interface WBEMExceptionCall {
		void run() throws WBEMException;
	}
}
