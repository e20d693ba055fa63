package com.ws.wbem.jserver.profiles.common;

import com.ws.wbem.CloseableAddableIterator;
import com.ws.wbem.jserver.JServerProperties;
import com.ws.wbem.query.fql.FQLParser;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;
import javax.wbem.CloseableIterator;
import javax.wbem.WBEMException;
import javax.wbem.WBEMOperation;

/**
 * Base of the instance providers: the operations the handle routes to them (not supported unless a provider
 * implements them), and the helpers that keep paths in the interop namespace and system names in the form stored.
 * A SystemName that names this host otherwise (localhost, its address, another case) is "cleaned" to the one the
 * stored instance has, and "fixed" to the server's own system name in what is returned.
 */
public abstract class BaseInstanceProvider extends WSBaseProvider {

	private static final String SYSTEMNAME = "SystemName";

	private static String sSystemName;

	private static List<String> sHostNames;

	public CIMObjectPath createInstance(CIMInstance instance) throws WBEMException {
		throw notSupported(instance.getObjectPath());
	}

	public CIMInstance getInstance(CIMObjectPath instanceName, String[] propertyList) throws WBEMException {
		throw notSupported(instanceName);
	}

	public void modifyInstance(CIMInstance instance, String[] propNames) throws WBEMException {
		throw notSupported(instance.getObjectPath());
	}

	public void deleteInstance(CIMObjectPath instanceName) throws WBEMException {
		throw notSupported(instanceName);
	}

	public CloseableIterator<CIMInstance> enumerateInstances(CIMObjectPath op, String[] propertyList,
	    String filterQueryLanguage, String filterQuery, boolean localOnly) throws WBEMException {
		throw notSupported(op);
	}

	public CloseableIterator<CIMInstance> execQuery(CIMObjectPath objectName, String filterQueryLanguage,
	    String filterQuery) throws WBEMException {
		throw notSupported(objectName);
	}

	/**
	 * Returned, not thrown, so each default operation throws it itself.
	 */
	private WBEMException notSupported(CIMObjectPath path) {
		return new WBEMException(WBEMException.CIM_ERR_NOT_SUPPORTED, "Not supported by the provider of " + path);
	}

	/**
	 * Refuses a filter query language other than DMTF:FQL, a query without its language, and a malformed query.
	 */
	protected void checkArguments(CIMObjectPath path, WBEMOperation operation, String filterQueryLanguage,
	    String filterQuery, boolean localOnly) throws WBEMException {
		// Called only for its exceptions; a null parser (no query) passes.
		FQLParser.getFQLParser(filterQuery, filterQueryLanguage, path, operation);
	}

	/**
	 * @return the instances that the DMTF:FQL filter query selects.
	 */
	protected CloseableIterator<CIMInstance> execQuery(CIMObjectPath path, String filterQueryLanguage,
	    String filterQuery, CloseableIterator<CIMInstance> instances) throws WBEMException {
		// Null when there is no query, in which case every instance is kept.
		FQLParser parser = FQLParser.getFQLParser(filterQuery, filterQueryLanguage, path, WBEMOperation.EXECQUERY);
		List<CIMInstance> result = new ArrayList<CIMInstance>();
		while (instances.hasNext()) {
			CIMInstance instance = instances.next();
			if (parser == null || parser.evaluate(instance)) {
				result.add(instance);
			}
		}
		// The input is read to its end here; the result holds every matching instance at once.
		return new CloseableAddableIterator<CIMInstance>(result);
	}

	protected CIMInstance deriveInstance(CIMInstance instance, CIMProperty<?>[] properties) {
		return instance.deriveInstance(properties);
	}

	protected CIMObjectPath setInteropNamespace(CIMObjectPath path) {
		return setNamespace(path, JServerProperties.getInteropNamespace());
	}

	/**
	 * @return the path, in the other's namespace when it has none.
	 */
	protected CIMObjectPath setDefaultNamespace(CIMObjectPath path, CIMObjectPath other) {
		return (path.getNamespace() == null) ? setNamespace(path, other.getNamespace()) : path;
	}

	/**
	 * @return the path and the references among its keys in the namespace.
	 */
	protected CIMObjectPath setAssociationNamespace(CIMObjectPath path, String namespace) {
		// Keys that are references are pointed into the same namespace, so an association's
		// endpoints stay in the association's namespace.
		CIMProperty<?>[] keys = path.getKeys();
		for (int i = 0; i < keys.length; i++) {
			if (keys[i].getValue() instanceof CIMObjectPath) {
				keys[i] = new CIMProperty<CIMObjectPath>(keys[i].getName(), keys[i].getDataType(), setNamespace(
				    (CIMObjectPath) keys[i].getValue(), namespace), keys[i].isKey());
			}
		}
		return setNamespace(path, namespace, keys);
	}

	/**
	 * @return the instance in the namespace that the caller asked in, when it named one.
	 */
	protected CIMInstance cleanInstance(CIMObjectPath asked, CIMInstance instance) {
		// Without an asked namespace the instance is returned as given.
		return (asked.getNamespace() == null) ? instance : instance.deriveInstance(setAssociationNamespace(instance
		    .getObjectPath(), asked.getNamespace()));
	}

	protected CIMObjectPath cleanSystemName(CIMObjectPath path) throws WBEMException {
		return systemName(path, true, false);
	}

	protected CIMInstance cleanSystemName(CIMInstance instance) throws WBEMException {
		return systemName(instance, true, false);
	}

	protected CIMInstance fixSystemName(CIMInstance instance) throws WBEMException {
		return systemName(instance, false, false);
	}

	protected CIMObjectPath cleanAssociationSystemName(CIMObjectPath path) throws WBEMException {
		return systemName(path, true, true);
	}

	protected CIMInstance cleanAssociationSystemName(CIMInstance instance) throws WBEMException {
		return systemName(instance, true, true);
	}

	protected CIMObjectPath fixAssociationSystemName(CIMObjectPath path) throws WBEMException {
		return systemName(path, false, true);
	}

	protected CIMInstance fixAssociationSystemName(CIMInstance instance) throws WBEMException {
		return systemName(instance, false, true);
	}

	/**
	 * stored true cleans to the stored name, false fixes to getSystemName(); association true
	 * rewrites only the SystemName inside reference values.
	 */
	private CIMInstance systemName(CIMInstance instance, boolean stored, boolean association) throws WBEMException {
		if (instance == null) {
			return null;
		}
		CIMProperty<?>[] properties = instance.getProperties();
		for (int i = 0; i < properties.length; i++) {
			// Each property is judged against the instance's own path, which storedSystemName uses
			// to find the stored instance.
			properties[i] = systemName(properties[i], instance.getObjectPath(), stored, association);
		}
		return new CIMInstance(systemName(instance.getObjectPath(), stored, association), properties);
	}

	private CIMObjectPath systemName(CIMObjectPath path, boolean stored, boolean association) throws WBEMException {
		if (path == null) {
			return null;
		}
		CIMProperty<?>[] keys = path.getKeys();
		for (int i = 0; i < keys.length; i++) {
			keys[i] = systemName(keys[i], path, stored, association);
		}
		return setNamespace(path, path.getNamespace(), keys);
	}

	/**
	 * @return the SystemName property of the path's object in the stored or the server's own form; for an
	 *         association, the reference property with the system name of its target so.
	 */
	private CIMProperty<?> systemName(CIMProperty<?> property, CIMObjectPath path, boolean stored,
	    boolean association) throws WBEMException {
		Object value = property.getValue();
		// For an association the reference keeps its name and only its target's SystemName key is
		// rewritten; other properties pass unchanged.
		if (association && value instanceof CIMObjectPath) {
			value = systemName((CIMObjectPath) value, stored, false);
		} else if (!association && SYSTEMNAME.equalsIgnoreCase(property.getName()) && isThisHost(value)) {
			value = stored ? storedSystemName(path, value) : getSystemName();
		} else {
			return property;
		}
		// Name, data type and key flag are kept; only the value changes.
		return new CIMProperty<Object>(property.getName(), property.getDataType(), value, property.isKey());
	}

	/**
	 * @return the system name of the stored instance that the path names with another name of this host, else the
	 *         given one.
	 */
	private Object storedSystemName(CIMObjectPath path, Object systemName) throws WBEMException {
		// A path without namespace is looked up in the interop namespace.
		String namespace = (path.getNamespace() == null) ? JServerProperties.getInteropNamespace() : path.getNamespace();
		CloseableIterator<CIMInstance> it = mInternalProvider.enumerateInstances(new CIMObjectPath(null, null, null,
		    namespace, path.getObjectName(), null), null, null, null, false);
		while (it.hasNext()) {
			CIMObjectPath candidate = it.next().getObjectPath();
			Object name = candidate.getKeyValue(SYSTEMNAME);
			// A stored instance matches when its SystemName also names this host, it has as many
			// keys, and every key but SystemName is equal. E.g. path {SystemName='LOCALHOST',
			// Name='a'} matches stored {SystemName='myhost', Name='a'} and yields 'myhost'.
			if (isThisHost(name) && candidate.getKeys().length == path.getKeys().length) {
				boolean same = true;
				for (CIMProperty<?> key : candidate.getKeys()) {
					same &= SYSTEMNAME.equalsIgnoreCase(key.getName())
					    || Objects.equals(key.getValue(), path.getKeyValue(key.getName()));
				}
				if (same) {
					return name;
				}
			}
		}
		// No stored match: the name stays as given.
		return systemName;
	}

	/** The server's own system name: this host's fully qualified name. */
	protected static synchronized String getSystemName() {
		if (sSystemName == null) {
			// Loopback names, with both forms of the IPv6 address.
			List<String> names = new ArrayList<String>(List.of("localhost", "127.0.0.1", "::1", "0:0:0:0:0:0:0:1"));
			String systemName = "localhost";
			try {
				InetAddress local = InetAddress.getLocalHost();
				// May be the address literal when the name does not resolve.
				systemName = local.getCanonicalHostName();
				names.addAll(List.of(local.getHostName(), local.getHostAddress(), systemName));
			} catch (UnknownHostException e) {
				// This host goes by the loopback names only.
			}
			// Lowercased with Locale.ROOT so the case-free match in isThisHost does not depend on
			// the default locale.
			names.replaceAll(name -> name.toLowerCase(Locale.ROOT));
			sHostNames = names;
			// Set last, so the null check above also guarantees sHostNames is set.
			sSystemName = systemName;
		}
		return sSystemName;
	}

	private static boolean isThisHost(Object name) {
		// Fills sHostNames on first use.
		getSystemName();
		// Non-strings, null included, never name this host.
		return name instanceof String && sHostNames.contains(((String) name).toLowerCase(Locale.ROOT));
	}

	private static CIMObjectPath setNamespace(CIMObjectPath path, String namespace) {
		return setNamespace(path, namespace, path.getKeys());
	}

	private static CIMObjectPath setNamespace(CIMObjectPath path, String namespace, CIMProperty<?>[] keys) {
		// Keeps scheme, host, port, class and XML schema name; only namespace and keys change.
		return new CIMObjectPath(path.getScheme(), path.getHost(), path.getPort(), namespace, path.getObjectName(),
		    keys, path.getXmlSchemaName());
	}
}
