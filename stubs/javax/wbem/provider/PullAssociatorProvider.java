package javax.wbem.provider;

import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.wbem.CloseableIterator;
import javax.wbem.WBEMException;

/**
 * Stand-in for javax.wbem.provider.PullAssociatorProvider of the WBEM API: a provider of an association class,
 * called for the associators and references of an object through that association.
 */
public interface PullAssociatorProvider {

	CloseableIterator<CIMInstance> associators(CIMObjectPath associationName, CIMObjectPath objectName,
	    String resultClass, String role, String resultRole, String[] propertyList, String filterQueryLanguage,
	    String filterQuery, boolean continueOnError) throws WBEMException;

	CloseableIterator<CIMInstance> references(CIMObjectPath associationName, CIMObjectPath objectName, String role,
	    String[] propertyList, String filterQueryLanguage, String filterQuery, boolean continueOnError)
	    throws WBEMException;
}
