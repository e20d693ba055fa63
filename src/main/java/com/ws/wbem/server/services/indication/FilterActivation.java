package com.ws.wbem.server.services.indication;

import com.ws.wbem.jserver.profiles.common.BaseInstanceProvider;
import com.ws.wbem.profiles.common.BaseProvider;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.wbem.WBEMException;

/**
 * An indication filter in force: its query, the namespaces it watches, and its active subscriptions with their
 * listeners. Queries in WQL or DMTF:CQL take the form SELECT * FROM class [WHERE SourceInstance ISA class].
 */
public class FilterActivation {

	/**
	 * The whole query must match and keywords ignore case. Group 1 is the FROM class, group 2 the
	 * ISA class or null. Example: "select * from CIM_InstDeletion where SourceInstance isa
	 * CIM_Service" gives CIM_InstDeletion and CIM_Service.
	 */
	private static final Pattern QUERY = Pattern.compile(
	    "\\s*SELECT\\s+\\*\\s+FROM\\s+(\\w+)(?:\\s+WHERE\\s+SourceInstance\\s+ISA\\s+(\\w+))?\\s*",
	    Pattern.CASE_INSENSITIVE);

	/** The superclasses of the lifecycle indications that the server raises. */
	private static final List<String> INDICATION_SUPERCLASSES = List.of("CIM_Indication", "CIM_InstIndication");

	private final CIMObjectPath mFilterPath;

	private final CIMInstance mFilter;

	private final EventService mEventService;

	private final String[] mSourceNamespaces;

	private String mFromClass;

	private String mIsaClass;

	/** The active subscriptions and their listeners, by subscription path. */
	private final Map<CIMObjectPath, CIMInstance[]> mSubscriptions = new LinkedHashMap<CIMObjectPath, CIMInstance[]>();

	/** How many activations of each subscription path stand: each is undone by one deactivation. */
	private final Map<CIMObjectPath, Integer> mActivations = new HashMap<CIMObjectPath, Integer>();

	public FilterActivation(CIMObjectPath filterPath, CIMInstance filter, EventService eventService,
	    String[] sourceNamespaces) {
		mFilterPath = filterPath;
		mFilter = filter;
		mEventService = eventService;
		mSourceNamespaces = sourceNamespaces;
	}

	/**
	 * Parses the filter's query.
	 */
	public void run() throws WBEMException {
		String language = (String) mFilter.getPropertyValue("QueryLanguage");
		String query = (String) mFilter.getPropertyValue("Query");
		// The language is checked first, so an unsupported language is reported even when the
		// query is also malformed.
		if (!"WQL".equalsIgnoreCase(language) && !"DMTF:CQL".equalsIgnoreCase(language)) {
			throw new WBEMException(WBEMException.CIM_ERR_QUERY_LANGUAGE_NOT_SUPPORTED, "The query language "
			    + language + " of " + mFilterPath + " is not supported");
		}
		// String.valueOf turns a missing query into "null", which fails the pattern and throws
		// CIM_ERR_INVALID_QUERY rather than a NullPointerException.
		Matcher matcher = QUERY.matcher(String.valueOf(query));
		if (!matcher.matches()) {
			throw new WBEMException(WBEMException.CIM_ERR_INVALID_QUERY, "The query of " + mFilterPath
			    + " is not supported: " + query);
		}
		// run must succeed before matches or authorize, which read these fields.
		mFromClass = matcher.group(1);
		mIsaClass = matcher.group(2);
	}

	/**
	 * Asks the provider of each class the query names to authorize the filter; one that refuses throws.
	 */
	public void authorize(String owner, CIMInstance handler, CIMInstance subscription) throws WBEMException {
		for (String className : new String[] {mFromClass, mIsaClass}) {
			BaseInstanceProvider provider = mEventService.getProvider(className);
			if (provider instanceof BaseProvider) {
				((BaseProvider) provider).authorizeFilter(mFilter, handler, subscription);
			}
		}
	}

	public void activate(CIMInstance handler, CIMInstance subscription) {
		activateSubscription(handler, subscription);
	}

	public synchronized void activateSubscription(CIMInstance handler, CIMInstance subscription) {
		// The first listener and subscription given for a path are kept; later activations only
		// add to its count.
		mSubscriptions.putIfAbsent(subscription.getObjectPath(), new CIMInstance[] {handler, subscription});
		mActivations.merge(subscription.getObjectPath(), 1, Integer::sum);
	}

	public synchronized void deactivateSubscription(CIMInstance handler, CIMInstance subscription) {
		CIMObjectPath path = subscription.getObjectPath();
		// computeIfPresent removes the count when it was 1 and returns null, as it does for a path
		// never activated; either way the subscription goes. Example: two activations need two
		// deactivations.
		if (mActivations.computeIfPresent(path, (p, count) -> count > 1 ? count - 1 : null) == null) {
			mSubscriptions.remove(path);
		}
	}

	public synchronized void deactivate(CIMInstance handler, CIMInstance subscription) {
		mSubscriptions.clear();
		mActivations.clear();
	}

	/**
	 * @return each active subscription as {listener, subscription}.
	 */
	public synchronized Collection<CIMInstance[]> getSubscriptions() {
		// A copy, so callers iterate without the lock; the order is activation order.
		return new ArrayList<CIMInstance[]>(mSubscriptions.values());
	}

	/**
	 * @return true when the query selects an indication of the class about the source instance.
	 */
	public boolean matches(String indicationClass, CIMInstance sourceInstance) {
		String namespace = sourceInstance.getObjectPath().getNamespace();
		// A FROM class of CIM_Indication or CIM_InstIndication selects every indication class;
		// class and namespace comparisons ignore case.
		return (mFromClass.equalsIgnoreCase(indicationClass)
		    || INDICATION_SUPERCLASSES.stream().anyMatch(mFromClass::equalsIgnoreCase))
		    && Arrays.stream(mSourceNamespaces).anyMatch(ns -> ns.equalsIgnoreCase(namespace))
		    && (mIsaClass == null || mIsaClass.equalsIgnoreCase(sourceInstance.getClassName()));
	}
}
