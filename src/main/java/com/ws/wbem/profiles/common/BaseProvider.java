package com.ws.wbem.profiles.common;

import com.ws.wbem.CloseableAddableIterator;
import com.ws.wbem.jserver.profiles.common.BaseInstanceProvider;

import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.wbem.CloseableIterator;
import javax.wbem.WBEMException;
import javax.wbem.WBEMOperation;

/**
 * An instance provider whose instrumentation is a BaseProviderImpl: it enumerates into an iterator that the
 * implementation fills, and gets instances from it.
 */
public class BaseProvider extends BaseInstanceProvider {

	/**
	 * Must be set before the first request; the operations call it without a check.
	 */
	private BaseProviderImpl<?, ?> mImplementation;

	protected void setImplementation(BaseProviderImpl<?, ?> implementation) {
		mImplementation = implementation;
	}

	@Override
	public CloseableIterator<CIMInstance> enumerateInstances(CIMObjectPath op, String[] propertyList,
	    String filterQueryLanguage, String filterQuery, boolean localOnly) throws WBEMException {
		// Refuses a bad language or query before the implementation starts filling the result.
		checkArguments(op, WBEMOperation.OPENENUMERATEINSTANCES, filterQueryLanguage, filterQuery, localOnly);
		CloseableAddableIterator<CIMInstance> result = new CloseableAddableIterator<CIMInstance>();
		// Full instances rather than paths, no deep inheritance, no context and no reference info.
		mImplementation.enumerate(result, op, propertyList, filterQuery, filterQueryLanguage, false, false, null, null);
		// May still be filling when returned, as the implementation can finish on another thread.
		return result;
	}

	@Override
	public CIMInstance getInstance(CIMObjectPath instanceName, String[] propertyList) throws WBEMException {
		return mImplementation.getInstance(instanceName, propertyList);
	}

	/**
	 * Asked when a subscription's filter names the class this provider serves; a provider that refuses the filter
	 * throws. This one accepts every filter.
	 */
	public void authorizeFilter(CIMInstance filter, CIMInstance handler, CIMInstance subscriptionInstance)
	    throws WBEMException {
	}
}
