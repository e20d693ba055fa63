package com.ws.wbem.profiles.common;

import com.ws.wbem.CloseableAddableIterator;

import java.util.Hashtable;

import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.wbem.WBEMException;

/**
 * The instrumentation behind a BaseProvider: enumerates the instances of its class and gets one by its path.
 *
 * @param <T> the object an instance depends on
 * @param <V> additional data of an instance
 */
public abstract class BaseProviderImpl<T, V> {

	/**
	 * Adds the instances (the paths, when isObjectPath) to returnResults and ends it with done(), or with
	 * setException() on failure; it may do so on another thread.
	 */
	public abstract void enumerate(CloseableAddableIterator<CIMInstance> returnResults, CIMObjectPath reference,
	    String[] propertyList, String query, String queryLanguage, boolean isDeepInheritance, boolean isObjectPath,
	    Hashtable<String, Object> contextData, ReferenceInfo referenceInfo) throws WBEMException;

	/**
	 * BaseProvider.getInstance passes its result and exceptions to the caller unchanged.
	 */
	public abstract CIMInstance getInstance(CIMObjectPath objectPath, String[] propertyList) throws WBEMException;
}
