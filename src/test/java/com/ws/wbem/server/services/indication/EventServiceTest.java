/*
 * Checks which indications the event service delivers for instance operations. A handler
 * registered for CIM_IndicationHandlerCIMXML records each delivered indication in order, and the
 * tests subscribe a listener of that class through WQL and DMTF:CQL filters on root/cimv2. The
 * main test creates, modifies and deletes instances in root/cimv2 and interop, then compares the
 * recorded class names and embedded instances. The other test expects filters in an unsupported
 * language, or selecting named properties, to be refused when the subscription is created.
 */
package com.ws.wbem.server.services.indication;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.ws.wbem.jserver.IndicationHandler;
import com.ws.wbem.jserver.JServerServiceAdapterFactory;
import com.ws.wbem.jserver.ServerFixture;

import java.util.ArrayList;
import java.util.List;

import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.wbem.WBEMException;
import javax.wbem.provider.ProviderHandle;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class EventServiceTest extends ServerFixture {

	private static final String LISTENER_CLASS = "CIM_IndicationHandlerCIMXML";

	/**
	 * These are the delivered indications in order. The assertions read the list right after the
	 * operations return, so they rely on delivery having happened by then.
	 */
	private final List<CIMInstance> mDelivered = new ArrayList<CIMInstance>();

	private CIMObjectPath mListener;

	@BeforeEach
	void setUp() throws Exception {
		((EventService) JServerServiceAdapterFactory.getService("Indication")).addIndicationHandler(
		    new IndicationHandler() {
			    public String getClassName() {
				    return LISTENER_CLASS;
			    }

			    public void initialize(ProviderHandle handle) {
			    }

			    public void start(CIMInstance instance) {
			    }

			    public void stop() {
			    }

			    public void shutdown() {
			    }

			    public void deliverEvent(CIMInstance indication, CIMInstance listener, CIMInstance subscription) {
				    mDelivered.add(indication);
			    }
		    });
		// The listener uses the class name the capturing handler reports.
		mListener = mHandle.createInstance(instance(INTEROP, LISTENER_CLASS, key("Name", "capture"), property(
		    "Destination", "http://localhost:5990/capture")));
	}

	private void subscribe(String name, String query, String language) throws WBEMException {
		// Every filter watches root/cimv2, so changes in interop must not match.
		CIMObjectPath filter = mHandle.createInstance(filter("localhost", name, query, language, "root/cimv2"));
		mHandle.createInstance(subscription(INTEROP, filter, mListener));
	}

	private CIMInstance delivered(int index, String property) {
		return (CIMInstance) mDelivered.get(index).getPropertyValue(property);
	}

	@Test
	void deliversModificationsAndDeletionsOfTheWatchedInstances() throws Exception {
		// The three filters cover any modification, deletions whose source ISA CIM_Service (in
		// lower case CQL), and any CIM_InstIndication on a CIM_Job.
		subscribe("modified", "SELECT * FROM CIM_InstModification", "WQL");
		subscribe("deleted", "select * from cim_instdeletion where SourceInstance isa CIM_Service", "DMTF:CQL");
		subscribe("jobs", "SELECT * FROM CIM_InstIndication WHERE SourceInstance ISA CIM_Job", "WQL");
		// Trace: no filter takes creations of services, so only the CIM_Job creation is delivered
		// (index 0). The root/cimv2 modification is index 1, the job deletion index 2 and the
		// service deletion index 3. Everything in interop is ignored.
		CIMObjectPath service = mHandle.createInstance(instance("root/cimv2", "CIM_Service", key("Name", "web"),
		    property("Status", "OK")));
		CIMObjectPath other = mHandle.createInstance(instance("root/cimv2", "CIM_Job", key("Name", "backup")));
		CIMObjectPath elsewhere = mHandle.createInstance(instance(INTEROP, "CIM_Service", key("Name", "web")));

		mHandle.modifyInstance(instance("root/cimv2", "CIM_Service", key("Name", "web"), property("Status", "Degraded")),
		    null);
		mHandle.modifyInstance(instance(INTEROP, "CIM_Service", key("Name", "web"), property("Status", "Stopped")), null);
		mHandle.deleteInstance(other);
		mHandle.deleteInstance(elsewhere);
		mHandle.deleteInstance(service);

		assertEquals(List.of("cim_instcreation", "cim_instmodification", "cim_instdeletion", "cim_instdeletion"),
		    mDelivered.stream().map(CIMInstance::getClassName).toList());
		assertEquals(other, delivered(0, "SourceInstance").getObjectPath());
		// PreviousInstance holds the state before the change and SourceInstance the state after
		// it.
		assertEquals("OK", delivered(1, "PreviousInstance").getPropertyValue("Status"));
		assertEquals("Degraded", delivered(1, "SourceInstance").getPropertyValue("Status"));
		assertEquals(other, delivered(2, "SourceInstance").getObjectPath());
		assertEquals(service, delivered(3, "SourceInstance").getObjectPath());
	}

	@Test
	void refusesFiltersItCannotRun() {
		assertEquals(WBEMException.CIM_ERR_QUERY_LANGUAGE_NOT_SUPPORTED, assertThrows(WBEMException.class,
		    () -> subscribe("cql2", "SELECT * FROM CIM_InstCreation", "CQL2")).getID());
		// WQL must select * here: naming a property makes the filter an invalid query.
		assertEquals(WBEMException.CIM_ERR_INVALID_QUERY, assertThrows(WBEMException.class,
		    () -> subscribe("names", "SELECT Name FROM CIM_InstCreation", "WQL")).getID());
	}
}
