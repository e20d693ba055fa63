package ch.ethz.iks.slp;

import java.util.Collections;
import java.util.Dictionary;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for jSLP's ch.ethz.iks.slp.Advertiser, with no network: it keeps the registered services (URL, lifetime,
 * attributes) in memory, a new registration of a URL replacing the old one, and prints each registration and
 * deregistration.
 */
public class Advertiser {

	private final Map<ServiceURL, Dictionary<?, ?>> mRegistrations =
	    Collections.synchronizedMap(new LinkedHashMap<ServiceURL, Dictionary<?, ?>>());

	public void register(ServiceURL url, Dictionary<?, ?> attributes) throws ServiceLocationException {
		if (!url.toString().startsWith("service:") || url.getLifetime() <= 0 || url.getLifetime() > 0xFFFF) {
			throw new ServiceLocationException("Invalid registration: " + url + ", lifetime " + url.getLifetime());
		}
		mRegistrations.remove(url);
		mRegistrations.put(url, attributes);
		System.out.println("SLP: registered " + url + " for " + url.getLifetime() + " s " + attributes);
	}

	public void deregister(ServiceURL url) throws ServiceLocationException {
		if (mRegistrations.remove(url) != null) {
			System.out.println("SLP: deregistered " + url);
		}
	}

	/**
	 * @return the services registered now, with their attributes.
	 */
	public Map<ServiceURL, Dictionary<?, ?>> getRegistrations() {
		// jSLP's Advertiser has no such listing. Only this stub shows its registrations.
		return new LinkedHashMap<ServiceURL, Dictionary<?, ?>>(mRegistrations);
	}
}
