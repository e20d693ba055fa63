package com.ws.wbem.jserver;

import java.util.logging.Logger;

import javax.wbem.provider.ProviderHandle;

/**
 * A service of the server, started after the repository is loaded and closed on shutdown.
 */
public interface JServerService {

	void initialize(WBEMServer server, ProviderHandle handle, Logger logger);

	void close();
}
