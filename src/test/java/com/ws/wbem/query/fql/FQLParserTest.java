/*
 * Checks the FQL parser against one fixed CIM_Service instance: queries that parse must give the
 * expected true or false, and queries or languages it cannot run must fail with a given
 * WBEMException ID. The evaluate helper builds a parser for each query and runs it on SERVICE. The
 * error helper expects building the parser to throw, and returns the exception's ID.
 */
package com.ws.wbem.query.fql;

import static com.ws.wbem.jserver.ServerFixture.instance;
import static com.ws.wbem.jserver.ServerFixture.key;
import static com.ws.wbem.jserver.ServerFixture.property;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Map;

import javax.cim.CIMInstance;
import javax.cim.UnsignedInteger32;
import javax.wbem.WBEMException;
import javax.wbem.WBEMOperation;

import org.junit.jupiter.api.Test;

class FQLParserTest {

	/**
	 * Note is present but holds null, while Name holds a string, so the NULL cases can tell a null
	 * property from a set one.
	 */
	private static final CIMInstance SERVICE = instance("root/cimv2", "CIM_Service", key("Name", "web"), property(
	    "Port", new UnsignedInteger32(5988)), property("Enabled", true), property("Note", null));

	private static boolean evaluate(String query) throws WBEMException {
		return FQLParser.getFQLParser(query, "DMTF:FQL", null, WBEMOperation.ENUMERATEINSTANCES).evaluate(SERVICE);
	}

	private static int error(String query, String language) {
		return assertThrows(WBEMException.class,
		    () -> FQLParser.getFQLParser(query, language, null, WBEMOperation.ENUMERATEINSTANCES)).getID();
	}

	@Test
	void evaluatesComparisonsAndConnectives() throws Exception {
		// These cases expect property names to match without case ("name"), 05988 to equal 5988,
		// LIKE to match the whole value ('w' fails on "web"), an ordering test against a null
		// value to be false, and a doubled quote to stand for one quote, so 'it''s' compares with
		// it's.
		Map<String, Boolean> cases = Map.ofEntries(Map.entry("name = 'web'", true), Map.entry("Name <> 'web'", false),
		    Map.entry("Port > 5000 AND Port <= 5988", true), Map.entry("Port < 5988", false),
		    Map.entry("Port >= 5989", false), Map.entry("Port = 05988", true), Map.entry("Name LIKE 'w_b'", true),
		    Map.entry("Name LIKE '%e%'", true), Map.entry("Name LIKE 'w'", false),
		    Map.entry("NOT (Name = 'db' OR Enabled = FALSE)", true), Map.entry("Name = 'db' OR Enabled = TRUE", true),
		    Map.entry("Note = NULL", true), Map.entry("Note <> NULL", false), Map.entry("Name = NULL", false),
		    Map.entry("Note < 1", false), Map.entry("Name = 'it''s'", false));
		for (Map.Entry<String, Boolean> c : cases.entrySet()) {
			// The query is the failure message, since Map.ofEntries gives no fixed iteration
			// order.
			assertEquals(c.getValue(), evaluate(c.getKey()), c.getKey());
		}
	}

	@Test
	void refusesWhatItCannotRun() throws Exception {
		// A null query yields no parser rather than an exception.
		assertNull(FQLParser.getFQLParser(null, "DMTF:FQL", null, WBEMOperation.ENUMERATEINSTANCES));
		for (String malformed : new String[] {"Name =", "Name = 'web' AND", "(Name = 'web'", "Name # 1", "Name IS 1"}) {
			assertEquals(WBEMException.CIM_ERR_INVALID_QUERY, error(malformed, "DMTF:FQL"), malformed);
		}
		// Any other language name is refused as not supported, and a null language is refused as
		// an invalid parameter.
		assertEquals(WBEMException.CIM_ERR_QUERY_LANGUAGE_NOT_SUPPORTED, error("Name = 'web'", "WQL"));
		assertEquals(WBEMException.CIM_ERR_INVALID_PARAMETER, error("Name = 'web'", null));
	}
}
