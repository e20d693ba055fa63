package com.ws.wbem.profiles.common;

/**
 * What an association enumeration asks of a BaseProviderImpl; plain instance enumerations pass none.
 */
public class ReferenceInfo {
}
