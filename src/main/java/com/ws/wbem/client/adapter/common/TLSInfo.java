package com.ws.wbem.client.adapter.common;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * The TLS settings of a connection: mutual authentication, host name check, key and trust stores, cipher suites.
 */
public class TLSInfo {

	private final boolean mMutualAuthenticationRequired;

	private final boolean mValidateCertHostName;

	private final String mKeyStoreFile;

	private final String mKeyStorePassword;

	private final String mTrustStoreFile;

	private final String[] mEnabledCipherSuites;

	public TLSInfo(boolean mutualAuthenticationRequired, boolean validateCertHostName, String keyStoreFile,
	    String keyStorePassword, String trustStoreFile, String[] enabledCipherSuites) {
		mMutualAuthenticationRequired = mutualAuthenticationRequired;
		mValidateCertHostName = validateCertHostName;
		mKeyStoreFile = keyStoreFile;
		mKeyStorePassword = keyStorePassword;
		mTrustStoreFile = trustStoreFile;
		mEnabledCipherSuites = enabledCipherSuites;
	}

	/**
	 * @param password a key store password as the setting data holds it, Base64-encoded.
	 * @return the password, or null when there is none.
	 */
	public static String decryptPassword(String password) throws Exception {
		// Only Base64-decodes the text and reads the bytes as UTF-8. For example, "YWJj" gives
		// "abc". Text that is not Base64 throws IllegalArgumentException.
		return (password == null) ? null : new String(Base64.getDecoder().decode(password), StandardCharsets.UTF_8);
	}
}
