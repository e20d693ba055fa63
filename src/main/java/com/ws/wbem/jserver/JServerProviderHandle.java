/*
 * Dispatches CIM operations by class name: a class with a registered provider is served by that
 * provider, any other by the in-memory repository. After a create, modify or delete, it builds a
 * lifecycle indication of the matching event class and passes it to the service registered as
 * Indication, if there is one. Modify and delete read the instance before changing it, so the
 * indication can carry the old state, and modify reads it again afterwards for the new state.
 */
package com.ws.wbem.jserver;

import com.ws.wbem.jserver.profiles.common.BaseInstanceProvider;
import com.ws.wbem.server.services.indication.EventConstants;
import com.ws.wbem.server.services.indication.EventService;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.cim.CIMDataType;
import javax.cim.CIMDateTimeAbsolute;
import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;
import javax.wbem.CloseableIterator;
import javax.wbem.WBEMException;
import javax.wbem.provider.ProviderHandle;
import javax.wbem.provider.PullAssociatorProvider;

/**
 * The server's handle: routes each operation by class to the provider registered for it, else to the repository,
 * and hands a lifecycle indication to the event service after each create, modify and delete.
 */
public class JServerProviderHandle implements ProviderHandle {

	private final InternalProvider mInternalProvider;

	/**
	 * Keys are lowercased with Locale.ROOT both when registering and when looking up, so WS_Foo
	 * and ws_foo name the same provider; registering a class again replaces the earlier provider.
	 */
	private final Map<String, BaseInstanceProvider> mProviders = new ConcurrentHashMap<String, BaseInstanceProvider>();

	JServerProviderHandle(InternalProvider internalProvider) {
		mInternalProvider = internalProvider;
	}

	void registerProvider(String className, BaseInstanceProvider provider) {
		mProviders.put(className.toLowerCase(Locale.ROOT), provider);
	}

	/**
	 * @return the provider registered for the class, or null when the repository serves it.
	 */
	public BaseInstanceProvider getProvider(String className) {
		return (className == null) ? null : mProviders.get(className.toLowerCase(Locale.ROOT));
	}

	public CIMObjectPath createInstance(CIMInstance instance) throws WBEMException {
		BaseInstanceProvider provider = getProvider(instance.getClassName());
		CIMObjectPath path = (provider == null) ? mInternalProvider.createInstance(instance) : provider
		    .createInstance(instance);
		// The source is derived to the returned path, so it carries the keys that the repository
		// or provider assigned.
		indicate(EventConstants.CN_INSTANCECREATION, instance.deriveInstance(path), null);
		return path;
	}

	public CIMInstance getInstance(CIMObjectPath path, String[] propertyList) throws WBEMException {
		BaseInstanceProvider provider = getProvider(path.getObjectName());
		return (provider == null) ? mInternalProvider.getInstance(path, propertyList) : provider.getInstance(path,
		    propertyList);
	}

	public void modifyInstance(CIMInstance instance, String[] propertyList) throws WBEMException {
		// Read first to fill PreviousInstance; for a repository class that holds no such instance,
		// this throws CIM_ERR_NOT_FOUND before anything changes.
		CIMInstance previous = getInstance(instance.getObjectPath(), null);
		BaseInstanceProvider provider = getProvider(instance.getClassName());
		if (provider == null) {
			mInternalProvider.modifyInstance(instance, propertyList);
		} else {
			provider.modifyInstance(instance, propertyList);
		}
		// Read again with all properties, so SourceInstance shows the whole stored result and not
		// only the properties the request named.
		indicate(EventConstants.CN_INSTANCEMODIFICATION, getInstance(instance.getObjectPath(), null), previous);
	}

	public void deleteInstance(CIMObjectPath path) throws WBEMException {
		// Read before deleting, because afterwards the instance can no longer be fetched; it
		// becomes the SourceInstance.
		CIMInstance previous = getInstance(path, null);
		BaseInstanceProvider provider = getProvider(path.getObjectName());
		if (provider == null) {
			mInternalProvider.deleteInstance(path);
		} else {
			provider.deleteInstance(path);
		}
		indicate(EventConstants.CN_INSTANCEDELETION, previous, null);
	}

	public CloseableIterator<CIMInstance> enumerateInstances(CIMObjectPath path, String[] propertyList)
	    throws WBEMException {
		BaseInstanceProvider provider = getProvider(path.getObjectName());
		// Enumeration through this handle never applies a filter query and always passes localOnly
		// false.
		return (provider == null) ? mInternalProvider.enumerateInstances(path, propertyList, null, null, false)
		    : provider.enumerateInstances(path, propertyList, null, null, false);
	}

	/**
	 * Goes to the provider of the association class when one is registered, else to the repository.
	 */
	public CloseableIterator<CIMInstance> associatorInstances(CIMObjectPath objectName, String assocClass,
	    String resultClass, String role, String resultRole, String[] propertyList) throws WBEMException {
		// A keyless path that names the association class in the object's namespace; with a null
		// assocClass, the repository matches every class in that namespace, and getProvider(null)
		// finds no provider.
		CIMObjectPath associationPath = new CIMObjectPath(null, null, null, objectName.getNamespace(), assocClass, null);
		BaseInstanceProvider provider = getProvider(assocClass);
		// A provider registered for the class that is not a PullAssociatorProvider is passed over,
		// and the repository answers instead.
		if (provider instanceof PullAssociatorProvider) {
			return ((PullAssociatorProvider) provider).associators(associationPath, objectName, resultClass, role,
			    resultRole, propertyList, null, null, false);
		}
		return mInternalProvider.associators(associationPath, objectName, resultClass, role, resultRole, propertyList,
		    null, null, false);
	}

	private void indicate(String className, CIMInstance source, CIMInstance previous) {
		EventService eventService = (EventService) JServerServiceAdapterFactory.getService("Indication");
		// Without a registered Indication service, the change still stands and no indication is
		// built.
		if (eventService == null) {
			return;
		}
		List<CIMProperty<?>> properties = new ArrayList<CIMProperty<?>>();
		properties.add(new CIMProperty<CIMDateTimeAbsolute>("IndicationTime", CIMDataType.DATETIME_T,
		    new CIMDateTimeAbsolute(), false));
		properties.add(new CIMProperty<CIMInstance>("SourceInstance", CIMDataType.OBJECT_T, source, false));
		if (previous != null) {
			properties.add(new CIMProperty<CIMInstance>("PreviousInstance", CIMDataType.OBJECT_T, previous, false));
		}
		// The indication's path holds the event class and the source's namespace and has no keys;
		// PreviousInstance is present only for modifications.
		eventService.deliver(new CIMInstance(new CIMObjectPath(null, null, null, source.getObjectPath().getNamespace(),
		    className, null), properties.toArray(new CIMProperty<?>[properties.size()])));
	}
}
