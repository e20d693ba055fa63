package com.ws.wbem.jserver;

/**
 * The schema of the server's own classes: WS_ classes take the configured schema prefix.
 */
public final class JServerSettings {

	private static final String WS_PREFIX = "WS_";

	private JServerSettings() {
	}

	/** The configured schema prefix, WS by default. */
	public static String getSchemaName() {
		return JServerProperties.getProperty("schema", "WS");
	}

	/**
	 * @return the class name with the configured schema prefix in place of WS_; other names unchanged.
	 */
	public static String replaceSchemaClassName(String className) {
		// substring(2) keeps the underscore, so "WS_Foo" with schema "XY" becomes "XY_Foo". The
		// prefix test is case-sensitive, so "ws_Foo" is left unchanged.
		return className.startsWith(WS_PREFIX) ? getSchemaName() + className.substring(2) : className;
	}
}
