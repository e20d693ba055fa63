package javax.wbem.client;

import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.wbem.CloseableIterator;
import javax.wbem.WBEMException;

/**
 * Stand-in for javax.wbem.client.WBEMClient of the WBEM API, in the form this project calls it: the operations a
 * client asks of a WBEM server.
 */
public interface WBEMClient {

	CIMObjectPath createInstance(CIMInstance instance) throws WBEMException;

	CIMInstance getInstance(CIMObjectPath path, String[] propertyList) throws WBEMException;

	void modifyInstance(CIMInstance instance, String[] propertyList) throws WBEMException;

	void deleteInstance(CIMObjectPath path) throws WBEMException;

	CloseableIterator<CIMInstance> enumerateInstances(CIMObjectPath path, String[] propertyList) throws WBEMException;

	CloseableIterator<CIMInstance> associatorInstances(CIMObjectPath objectName, String assocClass,
	    String resultClass, String role, String resultRole, String[] propertyList) throws WBEMException;
}
