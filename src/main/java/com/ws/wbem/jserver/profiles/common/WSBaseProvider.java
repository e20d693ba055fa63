package com.ws.wbem.jserver.profiles.common;

import com.ws.wbem.jserver.InternalProvider;
import com.ws.wbem.jserver.WBEMServer;

import java.util.logging.Logger;

import javax.wbem.WBEMException;
import javax.wbem.provider.ProviderHandle;

/**
 * Base of the server's providers and indication handlers: the server's handle, its repository (the internal
 * provider), the logger and the class served. Both the handle and the repository are those of the running server
 * from construction on.
 */
public abstract class WSBaseProvider {

	/**
	 * Initializers run at construction, so a provider must be built after WBEMServer has set
	 * sServer, else this throws NullPointerException.
	 */
	protected ProviderHandle mHandle = WBEMServer.getServer().getHandle();

	protected InternalProvider mInternalProvider = WBEMServer.getServer().getInternalProvider();

	protected Logger mLogger = Logger.getLogger("com.ws.wbem.jserver");

	protected String mClassName;

	/**
	 * Only the handle is replaced; mInternalProvider stays the running server's.
	 */
	public void initialize(ProviderHandle handle) throws WBEMException {
		mHandle = handle;
	}
}
