/*
 * Gives each test subclass a newly started server, rooted in its own temporary base directory and
 * closed after the test, plus static builders for CIM properties, keys, object paths and
 * instances. property() picks the CIM type from the Java value. instance() builds the object path
 * from whichever properties are flagged as keys. Together these let a test create a filter,
 * listener or subscription in one call and read results back through the handle.
 */
package com.ws.wbem.jserver;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.cim.CIMDataType;
import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;
import javax.cim.UnsignedInteger16;
import javax.cim.UnsignedInteger32;
import javax.cim.UnsignedInteger64;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;

/**
 * Starts the server in a new base directory, for each test of a subclass, and builds the instances the tests create
 * through its handle.
 */
public abstract class ServerFixture {

	public static final String INTEROP = "interop";

	protected WBEMServer mServer;

	protected JServerProviderHandle mHandle;

	@BeforeEach
	void startServer() throws Exception {
		// The server is started before the handle is read, because the handle comes from the
		// server just built.
		mServer = start();
		mHandle = mServer.getHandle();
	}

	@AfterEach
	void closeServer() {
		mServer.close();
	}

	public static WBEMServer start() throws Exception {
		Path basedir = Files.createTempDirectory("jserver");
		// The base directory reaches the server through this system property, which is set before
		// the server is constructed. Each call makes a new temporary directory, so one test's
		// repository and logs are not seen by the next.
		System.setProperty("com.ws.jserver.basedir", basedir.toString());
		return new WBEMServer();
	}

	/**
	 * Map.of holds exactly these five entries. Any other class, such as String or Integer, falls
	 * back to STRING_T in property().
	 */
	private static final Map<Class<?>, CIMDataType> TYPES = Map.of(Boolean.class, CIMDataType.BOOLEAN_T,
	    UnsignedInteger16.class, CIMDataType.UINT16_T, UnsignedInteger32.class, CIMDataType.UINT32_T,
	    UnsignedInteger64.class, CIMDataType.UINT64_T, String[].class, CIMDataType.STRING_ARRAY_T);

	public static CIMProperty<Object> property(String name, Object value) {
		// A CIMObjectPath value becomes a reference typed by its object name. A null value is
		// looked up as String.class, which is not in TYPES, so it gets STRING_T. For example, new
		// UnsignedInteger16(2) yields UINT16_T.
		CIMDataType type = value instanceof CIMObjectPath ? new CIMDataType(((CIMObjectPath) value).getObjectName())
		    : TYPES.getOrDefault(value == null ? String.class : value.getClass(), CIMDataType.STRING_T);
		return new CIMProperty<Object>(name, type, value, false);
	}

	public static CIMProperty<Object> key(String name, Object value) {
		// Builds a plain property first only to reuse its type choice, then rebuilds it with the
		// key flag set.
		return new CIMProperty<Object>(name, property(name, value).getDataType(), value, true);
	}

	public static CIMObjectPath path(String namespace, String className, CIMProperty<?>... keys) {
		// Scheme, host and port are left null; only namespace, class name and keys are set.
		return new CIMObjectPath(null, null, null, namespace, className, keys);
	}

	/** An instance whose path takes the key properties. */
	public static CIMInstance instance(String namespace, String className, CIMProperty<?>... properties) {
		List<CIMProperty<?>> keys = new ArrayList<CIMProperty<?>>();
		for (CIMProperty<?> property : properties) {
			if (property.isKey()) {
				keys.add(property);
			}
		}
		// Key properties enter the path in argument order, and every property, keys included, goes
		// into the instance.
		return new CIMInstance(path(namespace, className, keys.toArray(new CIMProperty<?>[0])), properties);
	}

	public static CIMInstance filter(String systemName, String name, String query, String language,
	    String sourceNamespace) {
		return instance(INTEROP, "CIM_IndicationFilter", key("SystemName", systemName), key("Name", name), property(
		    "Query", query), property("QueryLanguage", language), property("SourceNamespace", sourceNamespace));
	}

	public static CIMInstance listener(String name, String destination, int protocol) {
		return instance(INTEROP, "CIM_ListenerDestination", key("Name", name), property("Destination", destination),
		    property("Protocol", new UnsignedInteger16(protocol)));
	}

	public static CIMInstance subscription(String namespace, CIMObjectPath filter, CIMObjectPath handler,
	    CIMProperty<?>... properties) {
		// Filter and Handler come first, then any extra properties. Neither is flagged as a key,
		// so the path built here carries no keys.
		List<CIMProperty<?>> all = new ArrayList<CIMProperty<?>>(List.of(property("Filter", filter), property("Handler",
		    handler)));
		all.addAll(List.of(properties));
		return new CIMInstance(path(namespace, "CIM_IndicationSubscription"), all.toArray(new CIMProperty<?>[0]));
	}

	public static <T> List<T> list(Iterator<T> it) {
		List<T> result = new ArrayList<T>();
		// Drains the iterator to its end, so it is used up afterwards.
		it.forEachRemaining(result::add);
		return result;
	}
}
