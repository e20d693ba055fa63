package javax.cim;

import java.math.BigInteger;

/**
 * Stand-in for javax.cim.UnsignedInteger32 of the WBEM API (JSR 48): a CIM uint32, refused out of its range.
 */
public class UnsignedInteger32 extends UnsignedInteger {

	private static final long serialVersionUID = 1L;

	public UnsignedInteger32(long value) {
		super(BigInteger.valueOf(value), 32);
	}

	public UnsignedInteger32(String value) {
		super(new BigInteger(value), 32);
	}
}
