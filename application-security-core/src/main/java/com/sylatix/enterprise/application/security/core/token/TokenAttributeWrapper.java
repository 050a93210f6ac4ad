package com.sylatix.enterprise.application.security.core.token;

/**
 * <p>
 * Wrapper JWTClaimSet attribute interface.
 */
public interface TokenAttributeWrapper {

}
