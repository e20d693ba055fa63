package javax.cim;

/**
 * Stand-in for javax.cim.CIMDataType of the WBEM API (JSR 48): the CIM type of a property, by its CIM-XML name
 * ("string", "uint16", "reference", "string[]" ...).
 */
public class CIMDataType {

	public static final CIMDataType STRING_T = new CIMDataType("string");

	public static final CIMDataType UINT16_T = new CIMDataType("uint16");

	public static final CIMDataType DATETIME_T = new CIMDataType("datetime");

	public static final CIMDataType OBJECT_T = new CIMDataType("object");

	private final String mName;

	public CIMDataType(String name) {
		mName = name;
	}

	@Override
	public String toString() {
		return mName;
	}
}
