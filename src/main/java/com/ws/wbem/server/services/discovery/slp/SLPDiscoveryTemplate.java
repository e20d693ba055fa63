/*
 * Collects the attribute values that an SLP advertisement of a WBEM server carries and renders
 * them as one attribute-list string. The template type, version and description are fixed static
 * values, and the interop namespace is a fixed single entry; every other value starts unset and is
 * filled through the setters. allAttrString pairs each attribute name constant with its current
 * value in a fixed order, skips unset values, wraps each pair in parentheses and joins the pairs
 * with commas, flattening array values into comma-separated lists. The getters and setters pass
 * array references through as they are, so later changes to a caller's array show up in the next
 * rendering.
 */
package com.ws.wbem.server.services.discovery.slp;

/**********************************************************************************************************************
 * WBEM Services - Web Based Enterprise Management
 *
 * Service Location Protocol(SLP) Template
 **********************************************************************************************************************/
public final class SLPDiscoveryTemplate {

  public static final String templateTypeAttr = "template-type";

  /**
   * Static and initialised, so every instance advertises the same template type; the same holds
   * for the version and description below.
   */
  private static String templateType = "wbem";

  public static final String templateVersionAttr = "template-version";

  private static String templateVersion = "1.0";

  public static final String templateDescriptionAttr = "template-description";

  private static String templateDescription = "This template describes the attributes used for advertising " +
                                              "WBEM Servers";

  public static final String templateURLAttr = "template-url-syntax";

  /**
   * Instance fields such as this one start as null and are left out of allAttrString until a
   * setter supplies a value.
   */
  private String templateURL;

  public static final String serviceNameAttr = "service-hi-name";

  private String serviceName;

  public static final String serviceDescriptionAttr = "service-hi-description";

  private String serviceDescription;

  public static final String serviceIDAttr = "service-id";

  private String serviceID;

  public static final String communicationMechanismAttr = "CommunicationMechanism";

  private String communicationMechanism;

  public static final String otherCommunicationMechanismDescriptionAttr = "OtherCommunicationMechanismDescription ";

  private String otherCommMechanism;

  public static final String interopNamespaceAttr = "InteropSchemaNamespace";

  /**
   * Final and never reassigned, so the interop namespace entry is always rendered, with the single
   * value interop.
   */
  private final String[] interopNamespace = new String[] {"interop"};

  public static final String protocolVersionAttr = "ProtocolVersion";

  private String protocolVersion;

  public static final String functionalProfilesSupportedAttr = "FunctionalProfilesSupported";

  private String[] functionalProfilesSupported;

  public static final String functionalProfileDescriptionsAttr = "FunctionalProfileDescriptions";

  private String[] functionalProfileDescriptions;

  public static final String multipleOperationsSupportedAttr = "MultipleOperationsSupported";

  /**
   * Defaults to false and, unlike the other fields, can never be null, so its entry always appears
   * as true or false.
   */
  private boolean multipleOperationsSupported;

  public static String authenticationSupportedAttr = "AuthenticationMechanismsSupported";

  private String[] authenticationSupported;

  public static final String authenticationDescriptionsAttr = "AuthenticationMechanismDescriptions";

  private String[] authenticationDescriptions;

  public static final String namespaceAttr = "Namespace";

  private String[] namespace;

  public static final String classInfoAttr = "Classinfo";

  private String[] classInfo;

  public static final String registeredProfilesSupportedAttr = "RegisteredProfilesSupported";

  private String[] registeredProfilesSupported;

    /**
     * Builds the string by walking two parallel arrays of names and values, skipping null values
     * so unset fields are left out. For an instance with only serviceName set to svc, the result
     * begins (template-type=wbem),(template-version=1.0), continues with the description, then
     * (service-hi-name=svc),(InteropSchemaNamespace=interop),(MultipleOperationsSupported=false).
     */
    public String allAttrString() {
    // Position matters here: entry i is paired with entry i of vals, so adding or reordering an
    // attribute needs the same change in both arrays.
    String[] attrs = new String[] {
        templateTypeAttr,
        templateVersionAttr,
        templateDescriptionAttr,
        templateURLAttr,
        serviceNameAttr,
        serviceDescriptionAttr,
        serviceIDAttr, 
        communicationMechanismAttr,
        otherCommunicationMechanismDescriptionAttr,
        interopNamespaceAttr, 
        protocolVersionAttr,
        functionalProfilesSupportedAttr,
        functionalProfileDescriptionsAttr,
        multipleOperationsSupportedAttr,
        authenticationSupportedAttr,
        authenticationDescriptionsAttr,
        namespaceAttr,
        classInfoAttr,
        registeredProfilesSupportedAttr };
    
    // Array fields go through getArrayValueString, which keeps null for an unset array so the skip
    // below still applies; an empty array instead yields an empty string and produces an entry
    // such as (Namespace=).
    String[] vals = new String[] {
        templateType,
        templateVersion,
        templateDescription,
        templateURL,
        serviceName,
        serviceDescription,
        serviceID,
        communicationMechanism,
        otherCommMechanism,
        getArrayValueString(interopNamespace),
        protocolVersion,
        getArrayValueString(functionalProfilesSupported),
        getArrayValueString(functionalProfileDescriptions),
        String.valueOf(multipleOperationsSupported),
        getArrayValueString(authenticationSupported),
        getArrayValueString(authenticationDescriptions),
        getArrayValueString(namespace),
        getArrayValueString(classInfo),
        getArrayValueString(registeredProfilesSupported) 
    };
    
    StringBuffer sb = new StringBuffer();
    for (int i = 0; i < attrs.length; i++) {
        // Skipping before the separator check keeps the output free of leading or doubled commas
        // when values are missing.
        if (null == vals[i]) {
            continue;
        }
        // A comma is written only between entries, so the first rendered entry has none.
        if  (sb.length() != 0) {
            sb.append(",");
        }
        // Array values already contain commas, so commas appear both inside an entry's parentheses
        // and between entries; only the parentheses mark where each entry ends.
        sb.append(attrString(attrs[i], vals[i]));
    }
    return sb.toString();
    }
    
  
  
  /**
   * Internal method for getting the attribute string.
   * 
   */
  private String attrString(String name, String value) {
      // Name and value are inserted as given, with no escaping, between an opening and a closing
      // parenthesis.
      return new String("("+name+"="+value + ")");
  }
  
  /**
   * Internal method for joining an array value into a comma separated string.
   * 
   */
  private String getArrayValueString(String[] vals) {
      // Null means the array was never set; returning null lets allAttrString drop the attribute
      // entirely.
      if (vals == null) {
          return null;
      }
      StringBuffer sb = new StringBuffer();
      // A comma follows every element except the last, so {"a","b"} becomes a,b and a one-element
      // array gives just that element; a null element is appended by StringBuffer as the text
      // null.
      for (int i = 0; i < vals.length; i++) {
          sb.append(vals[i]);
          if  ((i + 1) != vals.length) {
              sb.append(",");
          }
      }
      return sb.toString();
  }

  
  /**
   * @return Returns the authenticationDescriptions.
   */
  public String[] getAuthenticationMechansismDescriptions() {
    // Returns the stored array itself, so changes made through it alter what allAttrString
    // renders.
    return authenticationDescriptions;
  }

  /**
   * @return Returns the authenticationSupported.
   */
  public String[] getAuthenticationMechansismsSupported() {
    return authenticationSupported;
  }

  /**
   * @return Returns the classInfo.
   */
  public String[] getClassInfo() {
    return classInfo;
  }

  /**
   * @return the communicationMechanism
   */
  public String getCommunicationMechanism() {
    return communicationMechanism;
  }

  /**
   * @return the functionalProfileDescriptions
   */
  public String[] getFunctionalProfileDescriptions() {
    return functionalProfileDescriptions;
  }

  /**
   * @return the functionalProfilesSupported
   */
  public String[] getFunctionalProfilesSupported() {
    return functionalProfilesSupported;
  }

  /**
   * @return Returns the namespace.
   */
  public String[] getNamespaces() {
    return namespace;
  }

  /**
   * @return the otherCommMechanism
   */
  public String getOtherCommunicationMechanism() {
    return otherCommMechanism;
  }

  /**
   * @return the protocolVersion
   */
  public String getProtocolVersion() {
    return protocolVersion;
  }

  /**
   * @return Returns the registeredProfilesSupported.
   */
  public String[] getRegisteredProfiles() {
    return registeredProfilesSupported;
  }

  /**
   * @return the serviceDescription
   */
  public String getServiceDescription() {
    return serviceDescription;
  }

  /**
   * @return the serviceID
   */
  public String getServiceID() {
    return serviceID;
  }

  /**
   * @return the serviceName
   */
  public String getServiceName() {
    return serviceName;
  }

  /**
   * @return the templateURL
   */
  public String getTemplateURL() {
    return templateURL;
  }

  /**
   * @return the multipleOperationsSupported
   */
  public boolean isMultipleOperationsSupported() {
    return multipleOperationsSupported;
  }

  /**
   * @param authenticationDescriptions the authenticationDescriptions to set
   */
  public void setAuthenticationMechanismDescriptions(String[] authenticationDescriptions) {
    // Keeps the caller's array reference rather than a copy; the other array setters do the same.
    this.authenticationDescriptions = authenticationDescriptions;
  }

  /**
   * @param authenticationSupported the authenticationSupported to set
   */
  public void setAuthenticationMechanismsSupported(String[] authenticationSupported) {
    this.authenticationSupported = authenticationSupported;
  }

  /**
   * @param classInfo the classInfo to set
   */
  public void setClassInfo(String[] classInfo) {
    this.classInfo = classInfo;
  }
  
  /**
   * @param communicationMechanism the communicationMechanism to set
   */
  public void setCommunicationMechanism(String communicationMechanism) {
    this.communicationMechanism = communicationMechanism;
  }

  /**
   * @param functionalProfileDescriptions the functionalProfileDescriptions to set
   */
  public void setFunctionalProfileDescriptions(String[] functionalProfileDescriptions) {
    this.functionalProfileDescriptions = functionalProfileDescriptions;
  }

  /**
   * @param functionalProfilesSupported the functionalProfilesSupported to set
   */
  public void setFunctionalProfilesSupported(String[] functionalProfilesSupported) {
    this.functionalProfilesSupported = functionalProfilesSupported;
  }

  /**
   * @param multipleOperationsSupported the multipleOperationsSupported to set
   */
  public void setMultipleOperationsSupported(boolean multipleOperationsSupported) {
    this.multipleOperationsSupported = multipleOperationsSupported;
  }

  /**
   * @param namespace The namespace to set.
   */
  public void setNamespaces(String[] namespace) {
    this.namespace = namespace;
  }

  /**
   * @param otherCommMechanism the otherCommMechanism to set
   */
  public void setOtherCommunicationMechanism(String otherCommMechanism) {
    this.otherCommMechanism = otherCommMechanism;
  }

  /**
   * @param protocolVersion the protocolVersion to set
   */
  public void setProtocolVersion(String protocolVersion) {
    this.protocolVersion = protocolVersion;
  }

  /**
   * @param registeredProfilesSupported the registeredProfilesSupported to set
   */
  public void setRegisteredProfiles(String[] registeredProfilesSupported) {
    this.registeredProfilesSupported = registeredProfilesSupported;
  }

  /**
   * @param serviceDescription the serviceDescription to set
   */
  public void setServiceDescription(String serviceDescription) {
    this.serviceDescription = serviceDescription;
  }
  
  /**
   * @param serviceID the serviceID to set
   */
  public void setServiceID(String serviceID) {
    this.serviceID = serviceID;
  }

  /**
   * @param serviceName the serviceName to set
   */
  public void setServiceName(String serviceName) {
    this.serviceName = serviceName;
  }
  
  /**
   * @param url the templateURL to set
   */
  public void setTemplateURL(String url) {
    this.templateURL = url;
  }

  /*
   * (non-Javadoc)
   * @see java.lang.Object#toString()
   */
  @Override
  public String toString() {
    // Shows only the template URL and service name; the full attribute list comes from
    // allAttrString.
    return "SLPDiscoveryTemplate [templateURL=" + templateURL + ", serviceName=" + serviceName + "]";
  }
  
}
