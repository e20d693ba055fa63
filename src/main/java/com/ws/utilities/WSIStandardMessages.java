/*
 * Looks up a message text by key in the bundle and fills its {0}-style placeholders with the
 * arguments through MessageFormat.
 */
package com.ws.utilities;

import java.text.MessageFormat;
import java.util.ResourceBundle;

/**
 * The server's standard messages, by key, from WSIStandardMessages.properties.
 */
public final class WSIStandardMessages {

	private static final ResourceBundle MESSAGES = ResourceBundle.getBundle("com.ws.utilities.WSIStandardMessages");

	private WSIStandardMessages() {
	}

	public static String getMessage(String key) {
		return getMessage(key, null);
	}

	public static String getMessage(String key, Object[] args) {
		// An unknown key makes getString throw MissingResourceException.
		return MessageFormat.format(MESSAGES.getString(key), args);
	}
}
