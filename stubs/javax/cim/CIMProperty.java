package javax.cim;

/**
 * Stand-in for javax.cim.CIMProperty of the WBEM API (JSR 48), in the form this project calls it: a named, typed
 * value of an instance, which may be one of its keys.
 */
public class CIMProperty<E> {

	private final String mName;

	private final CIMDataType mType;

	private final E mValue;

	private final boolean mKey;

	public CIMProperty(String name, CIMDataType type, E value, boolean isKey) {
		mName = name;
		mType = type;
		mValue = value;
		mKey = isKey;
	}

	public String getName() {
		return mName;
	}

	public CIMDataType getDataType() {
		return mType;
	}

	public E getValue() {
		return mValue;
	}

	public boolean isKey() {
		return mKey;
	}
}
