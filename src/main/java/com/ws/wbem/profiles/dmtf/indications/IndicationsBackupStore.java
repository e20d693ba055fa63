package com.ws.wbem.profiles.dmtf.indications;

import com.ws.wbem.jserver.JServerProperties;
import com.ws.wbem.jserver.RepositoryData;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.wbem.CloseableIterator;
import javax.wbem.provider.ProviderHandle;

/**
 * Backs up the interop indication filters, listener destinations and subscriptions into a file of the base
 * directory, in the CIM-XML form of the repository data.
 */
public final class IndicationsBackupStore {

	public static final String FILE_NAME = "IndicationsBackup.xml";

	/**
	 * Filters and destinations are written before the subscriptions that refer to them.
	 */
	private static final String[] CLASSES = {"CIM_IndicationFilter", "CIM_ListenerDestination",
	    "CIM_IndicationSubscription"};

	private IndicationsBackupStore() {
	}

	/**
	 * Writes the backup; a failure is logged and not passed on.
	 */
	public static synchronized void storeData(ProviderHandle handle) {
		try {
			List<CIMInstance> instances = new ArrayList<CIMInstance>();
			for (String className : CLASSES) {
				CloseableIterator<CIMInstance> it = handle.enumerateInstances(new CIMObjectPath(null, null, null,
				    JServerProperties.getInteropNamespace(), className, null), null);
				while (it.hasNext()) {
					instances.add(it.next());
				}
			}
			// The whole file is rewritten from the current instances each time.
			RepositoryData.store(instances, new File(JServerProperties.getBasedir(), FILE_NAME));
		} catch (Exception e) {
			// The server's logger name, so the failure reaches the server's log file.
			Logger.getLogger("com.ws.wbem.jserver").log(Level.SEVERE, "Could not write the indications backup", e);
		}
	}
}
