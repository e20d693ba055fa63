package javax.cim;

import java.math.BigInteger;

/**
 * Part of the stand-in for the WBEM API's javax.cim unsigned integers: the value and its range check, shared by
 * UnsignedInteger16, UnsignedInteger32 and UnsignedInteger64.
 */
abstract class UnsignedInteger extends Number {

	private static final long serialVersionUID = 1L;

	private final BigInteger mValue;

	UnsignedInteger(BigInteger value, int bits) {
		if (value.signum() < 0 || value.bitLength() > bits) {
			throw new NumberFormatException(value + " is out of the range of uint" + bits);
		}
		mValue = value;
	}

	@Override
	public int intValue() {
		return mValue.intValue();
	}

	@Override
	public long longValue() {
		return mValue.longValue();
	}

	@Override
	public float floatValue() {
		return mValue.floatValue();
	}

	@Override
	public double doubleValue() {
		return mValue.doubleValue();
	}

	@Override
	public boolean equals(Object other) {
		return other != null && other.getClass() == getClass() && mValue.equals(((UnsignedInteger) other).mValue);
	}

	@Override
	public int hashCode() {
		return mValue.hashCode();
	}

	@Override
	public String toString() {
		return mValue.toString();
	}
}
