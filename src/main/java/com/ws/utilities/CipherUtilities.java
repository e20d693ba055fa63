package com.ws.utilities;

import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.SSLContext;

/**
 * Checks of TLS cipher suites against this JVM.
 */
public final class CipherUtilities {

	private CipherUtilities() {
	}

	/**
	 * @return null when this JVM supports every cipher suite named, else the names of those it does not support.
	 */
	public static String validateCiphers(String[] cipherSuites) {
		// A null array names no suites, so there is nothing to report and null is returned.
		if (cipherSuites == null) {
			return null;
		}
		// Starts empty so that, when no default SSLContext exists, every named suite is reported
		// as unsupported.
		List<String> supported = new ArrayList<String>();
		try {
			supported = Arrays.asList(SSLContext.getDefault().getSupportedSSLParameters().getCipherSuites());
		} catch (NoSuchAlgorithmException e) {
			// No TLS here: no suite is supported.
		}
		List<String> invalid = new ArrayList<String>();
		for (String suite : cipherSuites) {
			if (!supported.contains(suite)) {
				invalid.add(suite);
			}
		}
		// For example, two unsupported suites A and B give "A, B".
		return invalid.isEmpty() ? null : String.join(", ", invalid);
	}
}
