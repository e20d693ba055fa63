package com.ws.wbem.profiles.common;

/**
 * The type argument of a BaseProviderImpl whose instances depend on no common object and carry no additional data.
 */
public class InvalidCommonObject {
}
