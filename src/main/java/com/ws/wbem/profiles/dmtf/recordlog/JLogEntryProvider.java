/*
 * CIM provider for JLogEntry that hands instance work to the JLogEntryImpl singleton and rejects
 * every indication filter.
 */
package com.ws.wbem.profiles.dmtf.recordlog;

import com.ws.wbem.profiles.common.BaseProvider;

import javax.cim.CIMInstance;
import javax.wbem.WBEMException;

public class JLogEntryProvider extends BaseProvider
{
	private static final String FILTER_NOT_SUPPORTED = "Filter not supported.";

	private static final String QUERY = "Query";

	public JLogEntryProvider() throws Exception
	{
		setImplementation(JLogEntryImpl.getInstrumentationInstance());
	}

	public void authorizeFilter(CIMInstance filter, CIMInstance handler,
			CIMInstance subscriptionInstance) throws WBEMException
	{
		// The filter's Query value is echoed in the failure message.
		Object queryFilter = filter.getProperty(QUERY).getValue();
		throw new WBEMException(WBEMException.CIM_ERR_FAILED, FILTER_NOT_SUPPORTED
				+ "\n" + queryFilter);
	}
}
