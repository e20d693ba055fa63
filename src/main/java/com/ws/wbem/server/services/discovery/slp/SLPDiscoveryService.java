package com.ws.wbem.server.services.discovery.slp;

import ch.ethz.iks.slp.ServiceLocationManager;

import com.ws.wbem.jserver.JServerProperties;
import com.ws.wbem.jserver.JServerService;
import com.ws.wbem.jserver.WBEMServer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;
import javax.cim.UnsignedInteger16;
import javax.cim.UnsignedInteger32;
import javax.wbem.CloseableIterator;
import javax.wbem.WBEMException;
import javax.wbem.client.WBEMClient;
import javax.wbem.provider.ProviderHandle;

/**
 * Service that manages SLP discovery.
 */
public class SLPDiscoveryService implements JServerService {

	/** 
	 * The CIM class name for a TCP Protocol Endpoint object in CIM.
	 */
	private static final String CCN_TCPProtocolEndpoint = "CIM_TCPProtocolEndpoint";
	
    /** 
     * The CIM class name for a WBEMServer object in CIM. 
     */
    private static final String CCN_WBEMSERVER = "CIM_WBEMServer";
    
    /** 
     * The CIM class name for IPProtocolEndpoint.
     */
    private static final String CCN_IPPROTOCOLENDPOINT = "CIM_IPProtocolEndpoint";
    
    /** 
     * The CIM class name for ProtocolService.
     */
    private static final String CCN_PROTOCOLSERVICE = "CIM_ProtocolService";
    
    /**
     * The CIM class name for WBEMProtocolServiceCapabilities.
     */
    private static final String CCN_PROTOCOLSERVICECAPABILITIES = "CIM_WBEMProtocolServiceCapabilities";
    
    /**
     * Constant value for the "Other" case.
     */
    private static final String CV_OTHER = "Other";
    
    /**
     * Constant value for the "Unknown" case.
     */
    private static final String CV_UNKNOWN = "Unknown";
    
    /**
     * Constant value for the "None" authentication protocol case.
     */
    private static final String CV_NONE = "None";
    
    /**
     * Constant value for the "Basic" authentication protocol case.
     */
    private static final String CV_BASIC = "Basic";
    
    /**
     * Constant value for the "Digest" authentication protocol case.
     */
    private static final String CV_DIGEST = "Digest";
    
    /**
     * Constant value for the "CIM-XML" case.
     */
    private static final String CV_CIMXML = "CIM-XML";
    
    /**
     * Constant value for the "WS-Management" case.
     */
    private static final String CV_WSMAN = "WS-Management";
    
	/**
     * The CIM class name for a Namespace object in CIM.
     */
    private static final String CCN_NAMESPACE = "CIM_WBEMServerNamespace";
    
    /** 
     * The CIM class name for a RegisteredProfile object in CIM.
     */
    private static final String CCN_REGISTEREDPROFILE = "CIM_RegisteredProfile";
    
    /* Default registration lifetime in seconds. */
    private static final int SLP_LIFETIME_DEFAULT = 10800; 
    
    /* Exclusive upper bound for the registration lifetime. */
    private static final int SLP_LIFETIME_MAXIMUM = 65535; 

    /*****************************************************************************************************************/
    /* SLP Timeout in seconds. */
    private int mSLPTimeout = SLP_LIFETIME_DEFAULT; 

    /*****************************************************************************************************************/

    /**  The WBEM handle to use when executing CIM calls. */
    private WBEMClient handle;
    
    
    /** Logger to use */
    private Logger mLogger;
    
    /** Interop Namespace */
    private final String mInteropNamespace;
    
    /**
     * Constructor.
     * 
     */
    public SLPDiscoveryService(){
    	// The interop namespace is read once, and every enumeration in this service uses it.
    	mInteropNamespace = JServerProperties.getInteropNamespace();
    }

    /**
     * Close and deregister the object.
     */
    public void close() {
        // Deregistration needs the SLP manager and the scheduler state, so it runs before the
        // manager is stopped. shutdownNow then interrupts any registration still running.
        deRegister();
        ServiceLocationManager.stop();
        scheduler.shutdownNow();        
    }
    
    /**
     * deRegister this object.
     */
    public void deRegister() {
        try {
            // The templates are rebuilt from the current CIM data. Only URLs that can be derived
            // now are deregistered.
            SLPDiscoveryTemplate[] slpTemplates = getSLPTemplates();
            for (int i = 0; i < slpTemplates.length; i++) {
                deRegister(slpTemplates[i].getTemplateURL());
            }
        } catch (WBEMException e) {
            Throwable ex = e.getCause();
            if (null == ex)
                ex = e;
            mLogger.log(Level.WARNING, "Received an excepiton trying to deregister SLP template,", ex);
        }
    }

    /**
     * De-register a URL from SLP.
     * 
     * @param templateURL The template URL to de-register.
     */
    public void deRegister(String templateURL) { 
 
        try {
            // The periodic task is cancelled before the URL is removed, so the scheduler does not
            // register it again. In a loop over several templates, only the first call finds a
            // handle to cancel.
            if (null != regHandle) {
                regHandle.cancel(false);
                regHandle = null;
            }
            /* create a registration object. */
            SLPRegistration registration = new SLPRegistration(mLogger);
            // The same "service:wbem:" prefix as registration is used, so the URL matches what was
            // registered.
            registration.deRegisterService("service:wbem:" + templateURL);
        } catch (Exception e) {
            // Failures of the SLP library are ignored here.
        } catch (UnsatisfiedLinkError e) {
        }
    }

    /**
     * Collect the names of the namespaces of this server.
     */
    private void getNameSpaceInformation(java.util.List<String> namespaceInformation, java.util.List<String> namespaceDescriptions) throws WBEMException{
        /* Currently descriptions are not used. */

        // Enumerate the instances of Namespace
        // Note that we only request the name property, not the description

        String[] props = {"Name"};
        // Only the Name property is requested. A namespace without a Name adds null to the list.
        CIMObjectPath namespacePath = new CIMObjectPath(null, null, null, mInteropNamespace, CCN_NAMESPACE,null);
        CloseableIterator<CIMInstance> namespaceIterator = handle.enumerateInstances(namespacePath,props);
        // for each namespace, grab the name and add it to the result
        while (namespaceIterator.hasNext()) {
            CIMInstance namespace = namespaceIterator.next();
            String namespaceName = (String) getPropertyValue(namespace.getProperty("Name"));
            namespaceInformation.add(namespaceName);
        }
    }

    /**
     * This method returns the string representation of the registered profile.
     * <p>
     * Note: this method restricts the advertise types to service URL types only
     * 
     * @param prof The profile CIM Instance.
     * @param classified The ownership (classified or unclassified) that this profile should be assigned
     * @return The string representation or null if this is not a profile that should be advertised
     */
    private String getProfileString(CIMInstance prof, String classified) {
        /* Get the advertise types property and list values */
        boolean addprofile = false;
        // A profile is advertised only if AdvertiseTypes is present and contains 3.
        UnsignedInteger16[] at = (UnsignedInteger16[]) getPropertyValue(prof.getProperty("AdvertiseTypes"));
        if (at == null) {
            return null;
        }
        for (UnsignedInteger16 i : at) {
            /* 3 indicates a service URL */
            if (i.intValue() == 3) {
                addprofile = true;
            }
        }

        if (!addprofile) {
            return null;
        }

        /* Get the organization property and get the string representation of the organization */
        UnsignedInteger16 ro = (UnsignedInteger16) getPropertyValue(prof.getProperty("RegisteredOrganization"));

        String organization = getRegisteredOrganization(ro.intValue());
        if (organization == null) {
            return null;
        }
        // When the organization is "Other", the free-text OtherRegisteredOrganization is used in
        // its place.
        if (organization.equalsIgnoreCase(CV_OTHER)) {
            organization = (String) getPropertyValue(prof.getProperty("OtherRegisteredOrganization"));
        }

        /* Get the Registered Name property */
        String regName = (String) getPropertyValue(prof.getProperty("RegisteredName"));

        /* If we don't have a registered name then we're done. */
        if (regName == null) {
            return null;
        }
        /* Create the string representation */
        if (classified == null) {
            // Example: organization 2 and name "Profile Registration" give "DMTF:Profile
            // Registration".
            return new String(organization + ":" + regName);
        } else {
            return new String(organization + ":" + classified + ":" + regName);
        }
    }

    /**
     * Get the value of a property for either array based or non array base properties.
     * 
     * @param cip The property, may be null.
     * @return The property value, or null if the property is null.
     */
    private Object getPropertyValue(CIMProperty<?> cip) {
        Object o = null;
        if (cip != null) {
            o = cip.getValue();
        }
        return o;
    }

    /**
     * Returns the string representation of the registered organization from the MOF.
     * 
     * @param orgInt The integer value of the organization which is assumed to be between 1 and 19 inclusive as defined
     *            in the MOF.
     * @return The string representation of the organization from CIM_RegisteredProfile.MOF ENUM
     */
    private String getRegisteredOrganization(int orgInt) {
        String[] organizations =
            {"", "Other", "DMTF", "CompTIA", "Consortium for Service Innovation", "FAST", "GGF", "INTAP", "itSMF",
                "NAC", "Northwest Energy Efficiency Alliance", "SNIA", "TM Forum", "The Open Group", "ANSI", "IEEE",
                "IETF", "INCITS", "ISO", "W3C"};

        /* Verify indexes are between 1 and 19 inclusive */
        if (orgInt < 1 || orgInt > organizations.length - 1) {
            return null;
        }
        return organizations[orgInt];
    }

    /**
     * getRegisteredProfiles is used to get the registered profiles.
     * 
     * @param conn The <code>WBEMClient</code> to use when enumerating the CIM instances. This must not be null.
     * @return A string array of all the profiles registered
     */
    private String[] getRegisteredProfiles(WBEMClient conn) {
        Iterator<CIMInstance> pIter;
        CIMInstance prof;
        String profile;
        // Iterate through the profiles
        ArrayList<String> profiles = new ArrayList<String>();
        try {
            pIter =
                conn.enumerateInstances(new CIMObjectPath(null, null, null, mInteropNamespace, CCN_REGISTEREDPROFILE,
                    null), null);
            while (pIter.hasNext()) {
                prof = pIter.next();
                profile = getProfileString(prof, null);
                // The list keeps the first occurrence of each string, in enumeration order.
                if (profile != null && !profiles.contains(profile)) {
                    profiles.add(profile);
                }
            }
        } catch (WBEMException e) {
            return null;
        }
        
        return profiles.toArray(new String[profiles.size()]);
    }
    
    
    /******************************************************************************************************************/
    /**
     * Get the SLP service templates of this server.
     * 
     * @param specificURL The address to advertise; if null or empty, the addresses of all IP protocol endpoints are
     *            used.
     * @return The list of templates, one per distinct service URL.
     * @throws WBEMException
     */
    private synchronized List<SLPDiscoveryTemplate> getSLPTemplate(String specificURL) throws WBEMException {
        List<SLPDiscoveryTemplate> templates = new ArrayList<SLPDiscoveryTemplate>();
        SLPDiscoveryTemplate slpTemplate = null;
        
        String[] propertyNames = {"Name","ElementName","Description"};
        
        CIMObjectPath objectPath = new CIMObjectPath(null, null, null, mInteropNamespace, CCN_WBEMSERVER, null);
        CloseableIterator<CIMInstance> itr = null;
        CIMInstance instance = null;
       
        itr = handle.enumerateInstances(objectPath, propertyNames);
        // With no WBEMServer instance the list is empty, and the registration task retries. Only
        // the first instance is used.
        if (!itr.hasNext()) {
            return templates;
        }
        instance = itr.next();       

        String elementName = (String) instance.getPropertyValue("ElementName");
        String description = (String) instance.getPropertyValue("Description");
        String ID = (String) instance.getPropertyValue("Name");

        List<String> nsInfo = new ArrayList<String>();
        List<String> nsDesc = new ArrayList<String>();
        getNameSpaceInformation(nsInfo, nsDesc);
        
        // Get the IP Addresses
        ArrayList<String> ipaddresses = new ArrayList<String>();
        // A non-empty specific address is used alone. Otherwise each IP endpoint contributes its
        // IPv4 address, or its IPv6 address when IPv4 is unset.
        if ((null!=specificURL) && (!specificURL.isEmpty())) {
        	ipaddresses.add(specificURL);
        } else {
        	try {
        		itr  = handle.enumerateInstances(new CIMObjectPath(null, null, null, mInteropNamespace, CCN_IPPROTOCOLENDPOINT, null),null);
        		while (itr.hasNext()) {
        			instance = itr.next();
      		  
        			String ipaddr = (String) instance.getPropertyValue("IPv4Address");
        			if (null==ipaddr) {
        				ipaddr = (String) instance.getPropertyValue("IPv6Address");
        			}
        			if (null!=ipaddr) {
        				ipaddresses.add(ipaddr);
        			}
        		}
        	} catch (WBEMException e) {
        		// The original exception is kept as the cause. The loggers in this class log the
        		// cause when there is one.
        		throw new WBEMException(WBEMException.CIM_ERR_FAILED, "Unable to get IP addresses", null,e);
        	}
        }
        
        // This is null when the profile enumeration failed, and that null is passed on to every
        // template.
        String[] regprofs = getRegisteredProfiles(handle);

        // Enumerate the TCP ProtocolEndpoints
        CIMObjectPath namespacePath = new CIMObjectPath(null,null,null,mInteropNamespace,CCN_TCPProtocolEndpoint,null);
        CloseableIterator<CIMInstance> iter = handle.enumerateInstances(namespacePath, null);
       
        /* Load the information about each protocol endpoint supported */
        class ProtocolInfo {
            String   mCommMech;
            String   mOtherCommMech;
            String[] mCommMechVersion;
            String[] mAuthMechSupported;
            String[] mOtherAuthMechanism;
            public ProtocolInfo() {
            }
        }
        
        HashMap<String, ProtocolInfo> protocolInfoById = new HashMap<String, ProtocolInfo>();
        List<CIMInstance> epList = new ArrayList<CIMInstance>(); // Enabled ProtocolEndpoint instances
 
        while (iter.hasNext()) {
            final int ENABLEDSTATE_ENABLED = 2;
            instance = iter.next();

            /* Skip the endpoint unless its state is enabled or unset */
            UnsignedInteger16 enabledState = (UnsignedInteger16) instance.getPropertyValue("EnabledState");
            // A missing EnabledState counts as enabled. Any value other than 2 skips the endpoint.
            if (null != enabledState && enabledState.intValue() != ENABLEDSTATE_ENABLED) {
                continue;
            }
            epList.add(instance);
            
            /*
             * Get the protocol services bound to the endpoint
             */
            CloseableIterator<CIMInstance> protiter = handle.associatorInstances(instance.getObjectPath(), null,
                    CCN_PROTOCOLSERVICE, "Dependent", "Antecedent", null);

            ProtocolInfo pInfo = new ProtocolInfo();
            if (protiter.hasNext()) {
                /*
                 * Only the first protocol service is used.
                 */
                CIMInstance protocolService = protiter.next();

                // Communication Mechanism
                UnsignedInteger16 cmInt = (UnsignedInteger16) protocolService.getPropertyValue("Protocol");
                // 5 maps to CIM-XML, 6 to WS-Management and 1 to Other, with the OtherProtocol
                // text. Any other value is recorded as Unknown.
                switch (cmInt.intValue()) {
                case 5:
                    pInfo.mCommMech = CV_CIMXML;
                    break;
                case 6:
                    pInfo.mCommMech = CV_WSMAN;
                    break;
                case 1:
                    pInfo.mCommMech = CV_OTHER;
                    // Other Protocol
                    pInfo.mOtherCommMech = (String) getPropertyValue(protocolService.getProperty("OtherProtocol"));
                    break;
                default:
                    pInfo.mCommMech = CV_UNKNOWN;
                }
 
                CloseableIterator<CIMInstance> capiter = handle.associatorInstances(protocolService.getObjectPath(), null,
                        CCN_PROTOCOLSERVICECAPABILITIES, "ManagedElement", "Capabilities", null);

                /*
                 * Only the first capabilities instance is used.
                 */
                if (capiter.hasNext()) {
                    /* Hold the capabilities for this iteration */
                    CIMInstance capabilities = capiter.next();

                    pInfo.mCommMechVersion = (String[]) capabilities.getPropertyValue("WBEMProtocolVersionsSupported");

                    UnsignedInteger16[] authSup = (UnsignedInteger16[]) capabilities.getPropertyValue("AuthenticationMechanismsSupported");
                    String[] authOther = (String[]) capabilities
                            .getPropertyValue("AuthenticationMechanismsDescriptions");

                    if (null != authSup) {
                        pInfo.mAuthMechSupported = new String[authSup.length];
                        if (null != authOther) {
                            // Descriptions are only allocated when they pair one to one with the
                            // mechanisms. This keeps authOther[i] in range when it is read below.
                            if (authOther.length == authSup.length) {
                                pInfo.mOtherAuthMechanism = new String[authOther.length];
                            }
                        } else {
                            pInfo.mOtherAuthMechanism = null;
                        }
                        for (int i = 0; i < authSup.length; i++) {
                            String msg =  "";
                            // 2 maps to None, 3 to Basic, 4 to Digest and 1 to Other. Any other
                            // value is recorded as Unknown.
                            switch (authSup[i].intValue()) {
                                case 2: {
                                    pInfo.mAuthMechSupported[i] = CV_NONE;
                                    break;
                                }
                                case 3: {
                                    pInfo.mAuthMechSupported[i] = CV_BASIC;
                                    break;
                                }
                                case 4: {
                                    pInfo.mAuthMechSupported[i] = CV_DIGEST;
                                    break;
                                }
                                case 1: {
                                    pInfo.mAuthMechSupported[i] = CV_OTHER;
                                    if (null!=pInfo.mOtherAuthMechanism && authOther!=null ) {
                                        msg = authOther[i];
                                    }
                                    break;
                                }
                                default: {
                                    pInfo.mAuthMechSupported[i] = CV_UNKNOWN;
                                    break;
                                }
                            }
                            // Entries for mechanisms other than "Other" get an empty string, so
                            // the descriptions stay parallel to mAuthMechSupported.
                            if (null!=pInfo.mOtherAuthMechanism) {
                                pInfo.mOtherAuthMechanism[i] = msg;
                            }
                        }
                    }
                }
            }
            // save the info
            protocolInfoById.put((String)instance.getPropertyValue("Name"), pInfo);
        }

        Set<String> templateURLs = new HashSet<String>();
        slpTemplate = null;
        for (String address : ipaddresses) {
        	for (CIMInstance ep : epList) {
        		String BTA = (String) ep.getPropertyValue("BindToAddress");
        		// An endpoint with no BindToAddress matches every address. For example, two
        		// addresses and one unbound endpoint produce two templates, which are distinct if
        		// the addresses differ.
        		if (null == BTA || address.equalsIgnoreCase(BTA)) {
        			slpTemplate = new SLPDiscoveryTemplate();
        			slpTemplate.setServiceName(elementName);
        			slpTemplate.setServiceDescription(description);
        			slpTemplate.setServiceID(ID);
        			slpTemplate.setNamespaces(nsInfo.toArray(new String[nsInfo.size()]));

        			// finish populating the template using the protocol info we got earlier
        			ProtocolInfo pInfo = protocolInfoById.get(ep.getPropertyValue("Name"));
        			if (null != pInfo) {
        				slpTemplate.setCommunicationMechanism(pInfo.mCommMech);
        				if (null != pInfo.mOtherCommMech) {
        					slpTemplate.setOtherCommunicationMechanism(pInfo.mOtherCommMech);
        				}
        				if (null != pInfo.mAuthMechSupported) {
        					slpTemplate.setAuthenticationMechanismsSupported(pInfo.mAuthMechSupported);
        				}
        				if (null != pInfo.mOtherAuthMechanism) {
        					slpTemplate.setAuthenticationMechanismDescriptions(pInfo.mOtherAuthMechanism);
        				}
        				if (null != pInfo.mCommMechVersion && pInfo.mCommMechVersion.length > 0) {
        					// Only the first supported protocol version is advertised.
        					slpTemplate.setProtocolVersion(pInfo.mCommMechVersion[0]);
        				}
        			}

        			String[] profiles =
        				{"Basic Read", "Basic Write", "Schema Manipulation", "Instance Manipulation",
        					"Association Traversal", "Query Execution", "Qualifier Declaration", "Indications"};
        			// Each template gets its own copy of the functional profiles.
        			String[] funProfs = new String[profiles.length];
        			for (int i = 0; i < profiles.length; i++) {
        				funProfs[i] = profiles[i];
        			}
        			slpTemplate.setFunctionalProfilesSupported(funProfs);
        			
        			// URL
        			UnsignedInteger16 proType = (UnsignedInteger16) getPropertyValue(ep.getProperty("ProtocolIFType"));
        			String protocol = CV_OTHER;
        			if (null!=proType) {
        				switch (proType.intValue()) {
        				// ProtocolIFType 4204 gives "http" and 4406 gives "https". An unset or
        				// other value leaves "Other" as the scheme.
        				case 4204:
        					protocol = "http";
        					break;
        				case 4406:
        					protocol = "https";
        					break;
        				default:
        					protocol = CV_OTHER;
        					break;
        				}
        			}
        			if (null != pInfo) {
        				// see if port information was specified in the
        				// configuration. If not, find the information
        				String port = JServerProperties.getAdvertisedPort(pInfo.mCommMech, protocol, null);
        				if (null == port) {

        					UnsignedInteger32 ui32 = (UnsignedInteger32) getPropertyValue(ep.getProperty("PortNumber"));
        					if (null != ui32) {
        						port = ui32.toString();
        					} else {
        						mLogger.log(Level.SEVERE,
        								"SLP Information is incomplete. TCPProtocolEndpoint instance does not have a value for property PortNumber:\n",
        								new Object[] {ep});
        					}
        				}
        				// A configured address replaces the address being iterated, so different
        				// addresses can produce the same URL, and duplicates are dropped.
        				String ip = JServerProperties.getAdvertisedIPAddress(pInfo.mCommMech, protocol, null);
        				if (null == ip) {
        					ip = address;
        				}
        				// A configured scheme replaces the one taken from ProtocolIFType.
        				String serviceType = JServerProperties.getAdvertisedScheme(pInfo.mCommMech, protocol, protocol);
        				if (null == serviceType) serviceType = protocol;
        				String URL = serviceType + "://" + ip + ":" + port;
        				// Set.add returns false for a URL already seen, so only the first template
        				// built for each URL is kept. Templates from endpoints without protocol
        				// info never get this far and are dropped.
        				if (templateURLs.add(URL)) {
        					slpTemplate.setTemplateURL(URL);
            				slpTemplate.setRegisteredProfiles(regprofs);
            				templates.add(slpTemplate);
        				}
        			}
        		}
        	}
        }
   
        return templates;
    }

    /**
     * Get the SLP service templates for the configured bind address.
     * 
     * @return The templates to register.
     * @throws WBEMException
     */
    private synchronized SLPDiscoveryTemplate[] getSLPTemplates() throws WBEMException {
        List<SLPDiscoveryTemplate> templates = getSLPTemplate(JServerProperties.getBindIP());
        return templates.toArray(new SLPDiscoveryTemplate[templates.size()]);
    }

    /*****************************************************************************************************************/
    private final ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1);
    ScheduledFuture<?> regHandle = null;    

    /**
     * Initialize the service and schedule the SLP registration.
     */
    public void initialize(WBEMServer server, ProviderHandle handle, Logger logger) {
    	mLogger = logger;
        mLogger.info("Initializing SLP Discovery Service");
 
    		// The handle must be set before registerSLP, because the scheduled task uses it.
    		this.handle = handle;

        String property = JServerProperties.getSLPRefreshRate();

        try {
            /* get the timeout property */
            setSLPTimeout(Integer.parseInt(property));
        } catch (Throwable e1) {
            /*
             * Catch all exceptions; an invalid refresh rate keeps the current timeout.
             */
            Throwable ex = e1.getCause();
            if (null == ex)
                ex = e1;
            if (mLogger.isLoggable(Level.FINE))
                mLogger.log(Level.FINE, "Exception getting SLP timeout,", ex);
        }

        // The lifetime must be set before this call, because the schedule's delay is computed from
        // it here.
        registerSLP();
    }
    private void registerSLP() {
        Runnable registerSLPRunnable = new Runnable() {
            public void run() {
                Thread t = Thread.currentThread();
                // The name is built from the thread group name rather than the current thread
                // name, so a pooled thread's name does not grow on each run.
                String oldName = t.getThreadGroup().getName();
                t.setName(oldName + ":" + "registerSLP");
                try {
                    mLogger.fine("Getting SLP Information");
                    // Each empty result is followed by a 10 second sleep, including after the
                    // sixth attempt, so the task waits up to 60 seconds. If every attempt is
                    // empty, nothing is registered until the next scheduled run.
                    int maxTry = 6;
                    SLPDiscoveryTemplate[] templates = null;
                    for (int count = 0; count < maxTry; count++) {
                        templates = getSLPTemplates();
                        if (templates.length != 0) {
                            break;
                        }
                        /*
                         * No SLP template information yet; try again in 10 seconds.
                         */
                        mLogger.warning("No SLP template information, trying again in 10 seconds");
                        try {
                            // An interrupt only shortens this wait. The loop still goes on to the
                            // next attempt.
                            Thread.sleep(10000);
                        } catch (InterruptedException e) {
                            if (mLogger.isLoggable(Level.FINE))
                                mLogger.log(Level.FINE, "Exception waiting for SLP template", e);
                            // Do nothing. The wait will effectively be cut short.
                        }
                    }
                    if (null != templates) {
                        for (SLPDiscoveryTemplate template : templates) {
                            mLogger.info("Registering SLP Information");
                            SLPRegistration registration = new SLPRegistration(mLogger);
                            int errorCode =
                                    registration.registerService("service:wbem:" + template.getTemplateURL(),
                                            template.allAttrString(), mSLPTimeout);
                            mLogger.log(Level.INFO, "SLP registion returned: {0}", errorCode);
                        }
                    }
                } catch (Throwable e) {
                    Throwable ex = e.getCause();
                    if (null == ex)
                        ex = e;
                    mLogger.log(Level.SEVERE, "Received exception trying to register with SLP,", ex);
                    
                } finally {
                    mLogger.fine("RegisterSLP thread exiting.");
                }
            }
        };
        
        // Re-register 5 seconds before the registration lifetime ends.
        int period = mSLPTimeout - 5;
        // A lifetime of 5 seconds or less would give a delay of zero or less, which
        // scheduleWithFixedDelay rejects, so the delay falls back to 5 seconds.
        if (period <= 0) period = 5;
        
        // cancel(false) lets a registration that is already running finish. Only one periodic
        // registration is kept scheduled at a time, so reset() replaces it rather than adding
        // another.
        if (regHandle != null) {
        	regHandle.cancel(false);
         	regHandle = null;
        }
        
        // Fixed delay means each wait is counted from the end of the previous run, including up to
        // 60 seconds of retry sleeps. The first run starts after 1 second. With the default
        // lifetime of 10800, the delay between runs is 10795 seconds.
        regHandle = scheduler.scheduleWithFixedDelay(registerSLPRunnable, 1, period, TimeUnit.SECONDS);
   }

    /**
     * Reschedule the SLP registration.
     */
    public void reset () throws WBEMException {
        // Resend the SLP registration
            registerSLP();
    }

    /**
     * Set the SLP registration lifetime.
     * 
     * @param timeout timeout in seconds.
     */
    private void setSLPTimeout(int timeout) {
        // Accepted values are 1 to 65534. Anything else leaves the current lifetime unchanged.
        if (timeout > 0 && timeout < SLP_LIFETIME_MAXIMUM)
            mSLPTimeout = timeout;
    }

	
}
