package ch.ethz.iks.slp;

/**
 * Stand-in for jSLP's ch.ethz.iks.slp.ServiceLocationException: an SLP request that was refused.
 */
public class ServiceLocationException extends Exception {

	private static final long serialVersionUID = 1L;

	public ServiceLocationException(String message) {
		super(message);
	}
}
