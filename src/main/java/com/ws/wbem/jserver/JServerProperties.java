package com.ws.wbem.jserver;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * The server's settings, read from jserver.properties shipped with the server. Each one is overridden by the system
 * property of the same name (for example -Dcom.ws.jserver.basedir=/var/jserver); an empty value counts as unset.
 */
public final class JServerProperties {

	private static final String PREFIX = "com.ws.jserver.";

	private static final Properties SETTINGS = new Properties();

	static {
		// The leading slash looks the file up at the classpath root, not beside this class.
		try (InputStream in = JServerProperties.class.getResourceAsStream("/jserver.properties")) {
			// Without the file, only system properties and the given defaults apply.
			if (in != null) {
				SETTINGS.load(in);
			}
		} catch (IOException e) {
			// A read failure fails class initialisation, so every later use of this class fails as
			// well.
			throw new ExceptionInInitializerError(e);
		}
	}

	private JServerProperties() {
	}

	/**
	 * @param name the setting's name after "com.ws.jserver.".
	 */
	public static String getProperty(String name, String defaultValue) {
		// The system property wins over the file. For example, "basedir" reads
		// com.ws.jserver.basedir.
		String value = System.getProperty(PREFIX + name, SETTINGS.getProperty(PREFIX + name));
		// An empty system property gives the default even when the file has a value.
		return (value == null || value.isEmpty()) ? defaultValue : value;
	}

	public static String getInteropNamespace() {
		return getProperty("interop.namespace", "interop");
	}

	/** The directory of the log files and the indications backup. */
	public static String getBasedir() {
		return getProperty("basedir", "jserver-base");
	}

	public static String getSLPRefreshRate() {
		return getProperty("slp.refreshrate", null);
	}

	public static String getBindIP() {
		return getProperty("bindip", null);
	}

	public static String getAdvertisedPort(String commMech, String protocol, String defaultValue) {
		// For example, commMech "a" and protocol "b" read com.ws.jserver.slp.advertisedport.a.b.
		return getProperty("slp.advertisedport." + commMech + "." + protocol, defaultValue);
	}

	public static String getAdvertisedIPAddress(String commMech, String protocol, String defaultValue) {
		return getProperty("slp.advertisedipaddress." + commMech + "." + protocol, defaultValue);
	}

	public static String getAdvertisedScheme(String commMech, String protocol, String defaultValue) {
		return getProperty("slp.advertisedscheme." + commMech + "." + protocol, defaultValue);
	}
}
