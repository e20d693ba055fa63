package javax.cim;

import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.regex.Pattern;

/**
 * Stand-in for javax.cim.CIMDateTimeAbsolute of the WBEM API (JSR 48): a point in time in the 25-character CIM
 * datetime form yyyymmddhhmmss.mmmmmmsutc.
 */
public class CIMDateTimeAbsolute {

	/**
	 * Digits only here. JSR 48 also accepts asterisks for unknown datetime fields.
	 */
	private static final Pattern FORMAT = Pattern.compile("\\d{14}\\.\\d{6}[+-]\\d{3}");

	private final String mValue;

	/** Now, with the offset of this machine's time zone. */
	public CIMDateTimeAbsolute() {
		ZonedDateTime now = ZonedDateTime.now();
		int offset = now.getOffset().getTotalSeconds() / 60;
		mValue = String.format("%s.%06d%c%03d", now.format(DateTimeFormatter.ofPattern("yyyyMMddHHmmss")),
		    now.getNano() / 1000, offset < 0 ? '-' : '+', Math.abs(offset));
	}

	public CIMDateTimeAbsolute(String value) {
		if (value == null || !FORMAT.matcher(value).matches()) {
			throw new IllegalArgumentException("Not a CIM datetime: " + value);
		}
		mValue = value;
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof CIMDateTimeAbsolute && mValue.equals(other.toString());
	}

	@Override
	public int hashCode() {
		return mValue.hashCode();
	}

	@Override
	public String toString() {
		return mValue;
	}
}
