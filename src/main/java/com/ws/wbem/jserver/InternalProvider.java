package com.ws.wbem.jserver;

import com.ws.wbem.CloseableAddableIterator;
import com.ws.wbem.query.fql.FQLParser;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;
import javax.wbem.CloseableIterator;
import javax.wbem.WBEMException;
import javax.wbem.WBEMOperation;

/**
 * The repository: the server's instances in memory, by namespace, class and keys. In a request, a null class,
 * namespace, role or result role matches any.
 */
public class InternalProvider {

	/**
	 * Keyed by the full path, keys included, and kept in creation order, which is the order
	 * enumerations return.
	 */
	private final Map<CIMObjectPath, CIMInstance> mInstances = new LinkedHashMap<CIMObjectPath, CIMInstance>();

	/**
	 * Stores the instance under its path; a path without keys takes the key properties of the instance.
	 */
	public synchronized CIMObjectPath createInstance(CIMInstance instance) throws WBEMException {
		CIMObjectPath path = instance.getObjectPath();
		// A path without keys would not tell instances of one class apart. For example, class X
		// with no keys and an instance whose key Name is "a" is stored under X.Name="a".
		if (path.getKeys().length == 0) {
			List<CIMProperty<?>> keys = new ArrayList<CIMProperty<?>>();
			for (CIMProperty<?> property : instance.getProperties()) {
				if (property.isKey()) {
					keys.add(property);
				}
			}
			// Rebuilds the path with the key properties, keeping the scheme, host, port, namespace
			// and class.
			path = new CIMObjectPath(path.getScheme(), path.getHost(), path.getPort(), path.getNamespace(),
			    path.getObjectName(), keys.toArray(new CIMProperty<?>[keys.size()]), path.getXmlSchemaName());
		}
		// A duplicate path fails with CIM_ERR_ALREADY_EXISTS and leaves the stored instance as it
		// was.
		if (mInstances.containsKey(path)) {
			throw new WBEMException(WBEMException.CIM_ERR_ALREADY_EXISTS, "The instance already exists: " + path);
		}
		// The stored copy carries the keyed path, so stored(...) and getObjectPath() find it
		// later.
		mInstances.put(path, instance.deriveInstance(path));
		return path;
	}

	public synchronized CIMInstance getInstance(CIMObjectPath path, String[] propertyList) throws WBEMException {
		return stored(path).filterProperties(propertyList);
	}

	/**
	 * Replaces the named properties of the stored instance with those of the given one; all of them when propNames is
	 * null.
	 */
	public synchronized void modifyInstance(CIMInstance instance, String[] propNames) throws WBEMException {
		CIMInstance stored = stored(instance.getObjectPath());
		// The given path must equal a stored path exactly, keys included. The entry stays under
		// the stored path.
		mInstances.put(stored.getObjectPath(), stored.deriveInstance(instance.filterProperties(propNames).getProperties()));
	}

	public synchronized void deleteInstance(CIMObjectPath path) throws WBEMException {
		// An unknown path throws CIM_ERR_NOT_FOUND rather than doing nothing.
		mInstances.remove(stored(path).getObjectPath());
	}

	public CloseableIterator<CIMInstance> enumerateInstances(CIMObjectPath path, String[] propertyList,
	    String filterQueryLanguage, String filterQuery, boolean localOnly) throws WBEMException {
		FQLParser parser = FQLParser.getFQLParser(filterQuery, filterQueryLanguage, path,
		    WBEMOperation.OPENENUMERATEINSTANCES);
		List<CIMInstance> result = new ArrayList<CIMInstance>();
		// instances() returns a copy taken under the lock, so filtering runs without holding it.
		for (CIMInstance instance : instances(path)) {
			add(result, instance, propertyList, parser);
		}
		return new CloseableAddableIterator<CIMInstance>(result);
	}

	/**
	 * @return the instances associated with the object through instances of the association class, where the object
	 *         plays the role and the other end the result role and is of the result class.
	 */
	public CloseableIterator<CIMInstance> associators(CIMObjectPath associationPath, CIMObjectPath objectName,
	    String resultClass, String role, String resultRole, String[] propertyList, String filterQueryLanguage,
	    String filterQuery, boolean localOnly) throws WBEMException {
		FQLParser parser = FQLParser.getFQLParser(filterQuery, filterQueryLanguage, objectName,
		    WBEMOperation.OPENASSOCIATORS);
		List<CIMInstance> result = new ArrayList<CIMInstance>();
		for (CIMInstance association : instances(associationPath)) {
			String via = referenceTo(association, objectName, role);
			// An association that does not refer to the object contributes nothing.
			for (CIMProperty<?> property : via == null ? new CIMProperty<?>[0] : association.getProperties()) {
				// The other ends are every reference property except the one that points at the
				// object, limited to the result role.
				if (property.getValue() instanceof CIMObjectPath && !property.getName().equalsIgnoreCase(via)
				    && matches(property.getName(), resultRole)) {
					CIMObjectPath target = (CIMObjectPath) property.getValue();
					// A reference without a namespace is read in the association's namespace, so
					// it can equal a stored path.
					if (target.getNamespace() == null) {
						target = new CIMObjectPath(null, null, null, association.getObjectPath().getNamespace(),
						    target.getObjectName(), target.getKeys());
					}
					CIMInstance instance;
					// Locks only the lookup. A reference to an instance that is not stored is
					// skipped.
					synchronized (this) {
						instance = mInstances.get(target);
					}
					if (instance != null && matches(instance.getClassName(), resultClass)) {
						add(result, instance, propertyList, parser);
					}
				}
			}
		}
		return new CloseableAddableIterator<CIMInstance>(result);
	}

	/**
	 * @return the instances of the association class that refer to the object in the role.
	 */
	public CloseableIterator<CIMInstance> references(CIMObjectPath associationPath, CIMObjectPath objectName,
	    String role, String[] propertyList, String filterQueryLanguage, String filterQuery, boolean localOnly)
	    throws WBEMException {
		FQLParser parser = FQLParser.getFQLParser(filterQuery, filterQueryLanguage, objectName,
		    WBEMOperation.OPENREFERENCES);
		List<CIMInstance> result = new ArrayList<CIMInstance>();
		for (CIMInstance association : instances(associationPath)) {
			if (referenceTo(association, objectName, role) != null) {
				add(result, association, propertyList, parser);
			}
		}
		return new CloseableAddableIterator<CIMInstance>(result);
	}

	private CIMInstance stored(CIMObjectPath path) throws WBEMException {
		CIMInstance instance = mInstances.get(path);
		if (instance == null) {
			throw new WBEMException(WBEMException.CIM_ERR_NOT_FOUND, "The instance does not exist: " + path);
		}
		return instance;
	}

	/** The instances of the path's class in its namespace. */
	private synchronized List<CIMInstance> instances(CIMObjectPath path) {
		List<CIMInstance> result = new ArrayList<CIMInstance>();
		for (CIMInstance instance : mInstances.values()) {
			if (matches(instance.getClassName(), path.getObjectName())
			    && matches(instance.getObjectPath().getNamespace(), path.getNamespace())) {
				result.add(instance);
			}
		}
		return result;
	}

	private static void add(List<CIMInstance> result, CIMInstance instance, String[] propertyList, FQLParser parser) {
		// Deduplicates by path, so an instance reached through several associations appears once.
		// The check runs before the query filter.
		for (CIMInstance other : result) {
			if (other.getObjectPath().equals(instance.getObjectPath())) {
				return;
			}
		}
		// A null parser keeps every instance.
		if (parser == null || parser.evaluate(instance)) {
			result.add(instance.filterProperties(propertyList));
		}
	}

	/**
	 * @return the name of the reference property, in the role, by which the association refers to the object; null
	 *         when it does not. A reference without namespace is in the association's.
	 */
	private static String referenceTo(CIMInstance association, CIMObjectPath objectName, String role) {
		for (CIMProperty<?> property : association.getProperties()) {
			if (property.getValue() instanceof CIMObjectPath && matches(property.getName(), role)) {
				CIMObjectPath reference = (CIMObjectPath) property.getValue();
				// A reference without a namespace is taken to be in the association's namespace.
				String namespace = reference.getNamespace() == null ? association.getObjectPath().getNamespace()
				    : reference.getNamespace();
				// Class and keys are compared by equalsModelPath. The namespace is compared
				// separately, using the namespace chosen above.
				if (reference.equalsModelPath(objectName) && matches(namespace, objectName.getNamespace())) {
					// With a null role, the first matching reference property wins when the
					// association refers to the object more than once.
					return property.getName();
				}
			}
		}
		return null;
	}

	private static boolean matches(String value, String wanted) {
		// Case-insensitive. A null value matches only a null wanted.
		return wanted == null || wanted.equalsIgnoreCase(value);
	}
}
