package javax.cim;

/**
 * Stand-in for javax.cim.CIMDataType of the WBEM API (JSR 48): the CIM type of a property, one constant for each type
 * by its CIM-XML name ("string", "uint16", "string[]" ...), or a reference to a class.
 */
public class CIMDataType {

	/**
	 * Only these types exist here, while JSR 48 also defines others such as UINT8_T and REAL64_T.
	 */
	public static final CIMDataType STRING_T = new CIMDataType("string", null);

	public static final CIMDataType BOOLEAN_T = new CIMDataType("boolean", null);

	public static final CIMDataType UINT16_T = new CIMDataType("uint16", null);

	public static final CIMDataType UINT32_T = new CIMDataType("uint32", null);

	public static final CIMDataType UINT64_T = new CIMDataType("uint64", null);

	public static final CIMDataType DATETIME_T = new CIMDataType("datetime", null);

	public static final CIMDataType OBJECT_T = new CIMDataType("object", null);

	public static final CIMDataType STRING_ARRAY_T = new CIMDataType("string[]", null);

	public static final CIMDataType BOOLEAN_ARRAY_T = new CIMDataType("boolean[]", null);

	public static final CIMDataType UINT16_ARRAY_T = new CIMDataType("uint16[]", null);

	public static final CIMDataType UINT32_ARRAY_T = new CIMDataType("uint32[]", null);

	public static final CIMDataType UINT64_ARRAY_T = new CIMDataType("uint64[]", null);

	public static final CIMDataType DATETIME_ARRAY_T = new CIMDataType("datetime[]", null);

	private final String mName;

	private final String mRefClassName;

	/** A reference to instances of the class. */
	public CIMDataType(String refClassName) {
		this("reference", refClassName);
	}

	private CIMDataType(String name, String refClassName) {
		mName = name;
		mRefClassName = refClassName;
	}

	@Override
	public String toString() {
		return (mRefClassName == null) ? mName : mRefClassName + " REF";
	}
}
