package ch.ethz.iks.slp;

import java.util.Locale;

/**
 * Stand-in for jSLP's ch.ethz.iks.slp.ServiceLocationManager: gives the advertiser, one while it runs, and stops it.
 */
public final class ServiceLocationManager {

	private static Advertiser sAdvertiser;

	private ServiceLocationManager() {
	}

	public static synchronized Advertiser getAdvertiser(Locale locale) {
		if (sAdvertiser == null) {
			sAdvertiser = new Advertiser();
		}
		return sAdvertiser;
	}

	public static synchronized void stop() {
		sAdvertiser = null;
	}
}
