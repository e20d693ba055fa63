package javax.wbem.provider;

import javax.wbem.client.WBEMClient;

/**
 * Stand-in for javax.wbem.provider.ProviderHandle of the WBEM API: the server's handle given to the providers and
 * services it loads, through which they call the server as a client does.
 */
public interface ProviderHandle extends WBEMClient {
}
