package ch.ethz.iks.slp;

/**
 * Stand-in for jSLP's ch.ethz.iks.slp.ServiceURL: a service URL and the lifetime, in seconds, of its registration.
 * Two service URLs are equal when their URLs are.
 */
public class ServiceURL {

	private final String mURL;

	private final int mLifetime;

	public ServiceURL(String url, int lifetime) {
		mURL = url;
		mLifetime = lifetime;
	}

	public int getLifetime() {
		return mLifetime;
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof ServiceURL && mURL.equals(other.toString());
	}

	@Override
	public int hashCode() {
		return mURL.hashCode();
	}

	@Override
	public String toString() {
		return mURL;
	}
}
