/*
 * Pairs a CIM error code with an Exception's message and cause.
 */
package javax.wbem;

import javax.cim.CIMInstance;

/**
 * Stand-in for javax.wbem.WBEMException of the WBEM API (JSR 48): a failed operation with its CIM error code.
 */
public class WBEMException extends Exception {

	private static final long serialVersionUID = 1L;

	public static final int CIM_ERR_FAILED = 1;

	public static final int CIM_ERR_INVALID_PARAMETER = 4;

	public static final int CIM_ERR_INVALID_CLASS = 5;

	public static final int CIM_ERR_NOT_FOUND = 6;

	public static final int CIM_ERR_NOT_SUPPORTED = 7;

	public static final int CIM_ERR_ALREADY_EXISTS = 11;

	public static final int CIM_ERR_QUERY_LANGUAGE_NOT_SUPPORTED = 14;

	public static final int CIM_ERR_INVALID_QUERY = 15;

	public static final int CIM_ERR_CONTINUATION_ON_ERROR_NOT_SUPPORTED = 26;

	private final int mID;

	public WBEMException(int id) {
		this(id, null);
	}

	public WBEMException(int id, String message) {
		this(id, message, null, null);
	}

	/**
	 * Drops errors, unlike the WBEM API, which keeps them for getCimErrors.
	 */
	public WBEMException(int id, String message, CIMInstance[] errors, Throwable cause) {
		super(message, cause);
		mID = id;
	}

	public int getID() {
		return mID;
	}

	@Override
	public String toString() {
		return "WBEMException: CIM error " + mID + (getMessage() == null ? "" : ": " + getMessage());
	}
}
