package javax.cim;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

/**
 * Stand-in for javax.cim.CIMObjectPath of the WBEM API (JSR 48), in the form this project calls it: the path of a
 * CIM class or instance. Class name and namespace compare without case, keys by name (without case) and value; the
 * scheme, host and port take no part in equality.
 */
public class CIMObjectPath {

	private final String mScheme, mHost, mPort, mNamespace, mObjectName, mXmlSchemaName;

	private final CIMProperty<?>[] mKeys;

	public CIMObjectPath(String scheme, String host, String port, String namespace, String objectName,
	    CIMProperty<?>[] keys) {
		this(scheme, host, port, namespace, objectName, keys, null);
	}

	public CIMObjectPath(String scheme, String host, String port, String namespace, String objectName,
	    CIMProperty<?>[] keys, String xmlSchemaName) {
		mScheme = scheme;
		mHost = host;
		mPort = port;
		mNamespace = namespace;
		mObjectName = objectName;
		mKeys = (keys == null) ? new CIMProperty<?>[0] : keys.clone();
		mXmlSchemaName = xmlSchemaName;
	}

	public String getScheme() {
		return mScheme;
	}

	public String getHost() {
		return mHost;
	}

	public String getPort() {
		return mPort;
	}

	public String getNamespace() {
		return mNamespace;
	}

	public String getObjectName() {
		return mObjectName;
	}

	public String getXmlSchemaName() {
		return mXmlSchemaName;
	}

	public CIMProperty<?>[] getKeys() {
		return mKeys.clone();
	}

	public CIMProperty<?> getKey(String name) {
		for (CIMProperty<?> key : mKeys) {
			if (key.getName().equalsIgnoreCase(name)) {
				return key;
			}
		}
		return null;
	}

	public Object getKeyValue(String name) {
		CIMProperty<?> key = getKey(name);
		return (key == null) ? null : key.getValue();
	}

	/**
	 * @return true when the other path names the same class and keys, whatever its namespace and host.
	 */
	public boolean equalsModelPath(CIMObjectPath other) {
		return other != null && Objects.equals(lower(mObjectName), lower(other.mObjectName))
		    && keyMap().equals(other.keyMap());
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof CIMObjectPath && equalsModelPath((CIMObjectPath) other)
		    && Objects.equals(lower(mNamespace), lower(((CIMObjectPath) other).mNamespace));
	}

	@Override
	public int hashCode() {
		return Objects.hash(lower(mObjectName), lower(mNamespace), keyMap());
	}

	private Map<String, Object> keyMap() {
		Map<String, Object> keys = new HashMap<String, Object>();
		for (CIMProperty<?> key : mKeys) {
			keys.put(lower(key.getName()), key.getValue());
		}
		return keys;
	}

	private static String lower(String s) {
		return (s == null) ? null : s.toLowerCase(Locale.ROOT);
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		if (mHost != null) {
			sb.append("//").append(mHost).append('/');
		}
		if (mNamespace != null) {
			sb.append(mNamespace).append(':');
		}
		sb.append(mObjectName);
		for (int i = 0; i < mKeys.length; i++) {
			sb.append(i == 0 ? '.' : ',').append(mKeys[i].getName()).append("=\"").append(mKeys[i].getValue()).append('"');
		}
		return sb.toString();
	}
}
