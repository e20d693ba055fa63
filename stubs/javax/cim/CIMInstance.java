package javax.cim;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Stand-in for javax.cim.CIMInstance of the WBEM API (JSR 48), in the form this project calls it: an object path
 * and its properties, found by name without case.
 */
public class CIMInstance {

	private final CIMObjectPath mPath;

	private final CIMProperty<?>[] mProperties;

	public CIMInstance(CIMObjectPath path, CIMProperty<?>[] properties) {
		mPath = path;
		mProperties = (properties == null) ? new CIMProperty<?>[0] : properties.clone();
	}

	public CIMObjectPath getObjectPath() {
		return mPath;
	}

	public String getClassName() {
		return mPath.getObjectName();
	}

	public CIMProperty<?>[] getProperties() {
		return mProperties.clone();
	}

	public CIMProperty<?> getProperty(String name) {
		for (CIMProperty<?> property : mProperties) {
			if (property.getName().equalsIgnoreCase(name)) {
				return property;
			}
		}
		return null;
	}

	public Object getPropertyValue(String name) {
		CIMProperty<?> property = getProperty(name);
		return (property == null) ? null : property.getValue();
	}

	/**
	 * @return this instance under another path.
	 */
	public CIMInstance deriveInstance(CIMObjectPath path) {
		return new CIMInstance(path, mProperties);
	}

	/**
	 * @return this instance with the given properties replacing those of the same name, and the others added.
	 */
	public CIMInstance deriveInstance(CIMProperty<?>[] properties) {
		List<CIMProperty<?>> result = new ArrayList<CIMProperty<?>>(Arrays.asList(mProperties));
		for (CIMProperty<?> property : properties) {
			CIMProperty<?> old = getProperty(property.getName());
			if (old == null) {
				result.add(property);
			} else {
				result.set(result.indexOf(old), property);
			}
		}
		return new CIMInstance(mPath, result.toArray(new CIMProperty<?>[result.size()]));
	}

	/**
	 * @return this instance with only the named properties, or all of them when the list is null.
	 */
	public CIMInstance filterProperties(String[] propertyList) {
		if (propertyList == null) {
			return this;
		}
		List<CIMProperty<?>> result = new ArrayList<CIMProperty<?>>();
		for (String name : propertyList) {
			CIMProperty<?> property = getProperty(name);
			if (property != null) {
				result.add(property);
			}
		}
		return new CIMInstance(mPath, result.toArray(new CIMProperty<?>[result.size()]));
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder("instance of ").append(getClassName()).append(" {\n");
		for (CIMProperty<?> property : mProperties) {
			Object value = property.getValue();
			String text = (value instanceof Object[]) ? Arrays.toString((Object[]) value) : String.valueOf(value);
			if (value instanceof String || value instanceof CIMObjectPath || value instanceof CIMDateTimeAbsolute) {
				text = '"' + text + '"';
			}
			sb.append("    ").append(property.getName()).append(" = ").append(text.replace("\n", "\n    "))
			    .append(value instanceof CIMInstance ? "\n" : ";\n");
		}
		return sb.append("};").toString();
	}
}
