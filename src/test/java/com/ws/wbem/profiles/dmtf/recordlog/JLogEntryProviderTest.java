/*
 * Checks the WS_JLogEntry provider, which presents each record of the files in the server's log
 * directory as an instance. setUp writes two records to test.log and closes it, then writes one
 * record to open.log, which stays open until after the test. This way both finished and in-use
 * files are read. The tests cover the instance fields and record format, a property list, FQL
 * filtering, lookup by InstanceID, and the refusal of a subscription whose filter selects log
 * entries.
 */
package com.ws.wbem.profiles.dmtf.recordlog;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ws.wbem.jserver.JServerServiceAdapterFactory;
import com.ws.wbem.jserver.ServerFixture;
import com.ws.wbem.server.services.indication.EventService;

import java.util.Comparator;
import java.util.List;
import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.wbem.WBEMException;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class JLogEntryProviderTest extends ServerFixture {

	private static final Logger LOGGER = Logger.getLogger("recordlog.test");

	private static final CIMObjectPath LOG_ENTRIES = path(INTEROP, "WS_JLogEntry");

	private JLogEntryProvider mProvider;

	private FileHandler mOpenLog;

	@BeforeEach
	void setUp() throws Exception {
		mProvider = (JLogEntryProvider) mHandle.getProvider("WS_JLogEntry");
		// Records from this logger go only to the handlers added here, not to parent handlers.
		LOGGER.setUseParentHandlers(false);
		// test.log gets an INFO record with a tab in its message and a SEVERE record carrying an
		// exception. The handler is closed before the test starts.
		FileHandler closedLog = new FileHandler(RecordLogProfileUtils.getLogFileDirectory() + "/test.log");
		LOGGER.addHandler(closedLog);
		LOGGER.info("hello\tworld");
		LOGGER.log(Level.SEVERE, "failed", new IllegalStateException("boom"));
		LOGGER.removeHandler(closedLog);
		closedLog.close();
		// open.log is still open while the test reads it; close() releases it after each test.
		mOpenLog = new FileHandler(RecordLogProfileUtils.getLogFileDirectory() + "/open.log");
		LOGGER.addHandler(mOpenLog);
		LOGGER.warning("still writing");
	}

	@AfterEach
	void close() {
		LOGGER.removeHandler(mOpenLog);
		mOpenLog.close();
	}

	/** The entries of the log file, in the order of their records. */
	private List<CIMInstance> entries(String fileName) throws WBEMException {
		// Keeps the entries whose ElementName equals the file name and sorts them by the number
		// after the last colon of InstanceID. The ".*:" pattern is greedy, so "test.log:3" sorts
		// as 3.
		return list(mHandle.enumerateInstances(LOG_ENTRIES, null)).stream().filter(i -> fileName.equals(i
		    .getPropertyValue("ElementName"))).sorted(Comparator.comparing(i -> Long.valueOf(i.getPropertyValue(
		    "InstanceID").toString().replaceAll(".*:", "")))).toList();
	}

	@Test
	void enumeratesTheRecordsOfEveryLogFile() throws Exception {
		// The server's own log file is listed as well.
		assertTrue(entries("jserver0.log").size() > 0);
		List<CIMInstance> open = entries("open.log");
		assertEquals(1, open.size());
		assertTrue(open.get(0).getPropertyValue("RecordData").toString().contains("\tWARNING\t"));

		List<CIMInstance> closed = entries("test.log");
		CIMInstance hello = closed.get(0);
		String id = hello.getPropertyValue("InstanceID").toString();
		// InstanceID is the file name, a colon and a number, and RecordID repeats it.
		assertTrue(id.matches("test\\.log:\\d+"), id);
		assertEquals(id, hello.getPropertyValue("RecordID"));
		assertTrue(hello.getPropertyValue("RecordFormat").toString().startsWith("\tuint64 LogID\tstring Severity"));
		assertTrue(hello.getPropertyValue("CreationTimeStamp").toString().matches("\\d{14}\\.\\d{6}\\+000"));
		// RecordData is tab-separated with an empty first field; split with -1 keeps the trailing
		// empty field. Field 1 is the ID after the 9 characters of "test.log:", and field 2 is the
		// severity. The tab inside "hello\tworld" comes out as a space, so the fields stay
		// aligned.
		String[] fields = hello.getPropertyValue("RecordData").toString().split("\t", -1);
		assertEquals(List.of("", id.substring(9), "INFO"), List.of(fields).subList(0, 3));
		assertEquals(List.of("hello world", ""), List.of(fields).subList(7, 9));

		String failed = closed.get(1).getPropertyValue("RecordData").toString();
		// The exception and its stack trace appear on one line, frames joined by " at ", with the
		// test's setUp and a line number in parentheses.
		assertTrue(failed.matches("(?s).*\tfailed\tjava.lang.IllegalStateException: boom at \\S+JLogEntryProviderTest\\.setUp"
		    + "\\(\\d+\\) at .*"), failed);

		// With only ElementName in the property list, RecordData is left out.
		CIMInstance named = list(mHandle.enumerateInstances(LOG_ENTRIES, new String[] {"ElementName"})).get(0);
		assertNull(named.getProperty("RecordData"));
	}

	@Test
	void filtersWithFQL() throws Exception {
		// Equality on ElementName and LIKE on RecordData together pick only test.log's SEVERE
		// record. An incomplete FQL query gives CIM_ERR_INVALID_QUERY, and WQL gives
		// CIM_ERR_QUERY_LANGUAGE_NOT_SUPPORTED.
		List<CIMInstance> found = list(mProvider.enumerateInstances(LOG_ENTRIES, null, "DMTF:FQL",
		    "ElementName = 'test.log' AND RecordData LIKE '%SEVERE%'", false));
		assertEquals(List.of(entries("test.log").get(1).getObjectPath()), found.stream().map(CIMInstance::getObjectPath)
		    .toList());

		assertEquals(WBEMException.CIM_ERR_INVALID_QUERY, assertThrows(WBEMException.class,
		    () -> mProvider.enumerateInstances(LOG_ENTRIES, null, "DMTF:FQL", "ElementName = ", false)).getID());
		assertEquals(WBEMException.CIM_ERR_QUERY_LANGUAGE_NOT_SUPPORTED, assertThrows(WBEMException.class,
		    () -> mProvider.enumerateInstances(LOG_ENTRIES, null, "WQL", "SELECT * FROM WS_JLogEntry", false)).getID());
	}

	@Test
	void getsARecordByInstanceID() throws Exception {
		CIMObjectPath failed = entries("test.log").get(1).getObjectPath();
		assertTrue(mHandle.getInstance(failed, null).getPropertyValue("RecordData").toString().contains("boom"));

		// Record number -1 is not found. The same keys under class CIM_LogEntry give
		// CIM_ERR_INVALID_CLASS.
		assertEquals(WBEMException.CIM_ERR_NOT_FOUND, assertThrows(WBEMException.class, () -> mHandle.getInstance(path(
		    INTEROP, "WS_JLogEntry", key("InstanceID", "test.log:-1")), null)).getID());
		assertEquals(WBEMException.CIM_ERR_INVALID_CLASS, assertThrows(WBEMException.class, () -> mProvider
		    .getInstance(path(INTEROP, "CIM_LogEntry", failed.getKeys()), null)).getID());
	}

	@Test
	void refusesIndicationFiltersOnLogEntries() throws Exception {
		// The filter selecting creations of WS_JLogEntry instances can be created, but subscribing
		// to it is refused with the provider's message. No activation is left under the filter's
		// name.
		String query = "SELECT * FROM CIM_InstCreation WHERE SourceInstance ISA WS_JLogEntry";
		CIMObjectPath filter = mHandle.createInstance(filter("localhost", "log", query, "WQL", INTEROP));
		CIMObjectPath listener = mHandle.createInstance(listener("ops", "mailto:ops@localhost", 1));
		WBEMException refused = assertThrows(WBEMException.class, () -> mHandle.createInstance(subscription(INTEROP,
		    filter, listener)));
		assertEquals("Filter not supported.\n" + query, refused.getMessage());
		EventService events = (EventService) JServerServiceAdapterFactory.getService("Indication");
		assertFalse(events.filterActivations.containsKey("log"));
	}
}
