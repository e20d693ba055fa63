package javax.cim;

import java.math.BigInteger;

/**
 * Stand-in for javax.cim.UnsignedInteger64 of the WBEM API (JSR 48): a CIM uint64, refused out of its range.
 */
public class UnsignedInteger64 extends UnsignedInteger {

	private static final long serialVersionUID = 1L;

	public UnsignedInteger64(String value) {
		super(new BigInteger(value), 64);
	}
}
