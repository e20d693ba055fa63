package javax.cim;

import java.math.BigInteger;

/**
 * Stand-in for javax.cim.UnsignedInteger16 of the WBEM API (JSR 48): a CIM uint16, refused out of its range.
 */
public class UnsignedInteger16 extends UnsignedInteger {

	private static final long serialVersionUID = 1L;

	public UnsignedInteger16(int value) {
		super(BigInteger.valueOf(value), 16);
	}

	public UnsignedInteger16(String value) {
		super(new BigInteger(value), 16);
	}
}
