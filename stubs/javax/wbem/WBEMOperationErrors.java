package javax.wbem;

import javax.cim.CIMObjectPath;

/**
 * Stand-in for javax.wbem.WBEMOperationErrors of the WBEM API: builds the exceptions of a failed operation, with a
 * message naming the operation, the path and the cause.
 */
public final class WBEMOperationErrors {

	private WBEMOperationErrors() {
	}

	public static WBEMException getOtherFailureException(CIMObjectPath path, String cause, WBEMOperation operation,
	    String className) {
		return new WBEMException(WBEMException.CIM_ERR_FAILED, message(path, cause, operation));
	}

	public static WBEMException getOtherFailureException(CIMObjectPath path, Throwable cause, WBEMOperation operation,
	    String className) {
		return new WBEMException(WBEMException.CIM_ERR_FAILED, message(path, String.valueOf(cause), operation), null,
		    cause);
	}

	public static WBEMException getContinuationOnErrorNotSupportedException(CIMObjectPath path,
	    WBEMOperation operation, String cause) {
		return new WBEMException(WBEMException.CIM_ERR_CONTINUATION_ON_ERROR_NOT_SUPPORTED, message(path,
		    "continuation on error is not supported" + (cause == null ? "" : ": " + cause), operation));
	}

	private static String message(CIMObjectPath path, String cause, WBEMOperation operation) {
		return operation + " of " + path + " failed: " + cause;
	}
}
