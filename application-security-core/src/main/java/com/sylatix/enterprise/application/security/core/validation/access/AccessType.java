package com.sylatix.enterprise.application.security.core.validation.access;

/**
 * The ways a request can access an API, each validated by its own strategy.
 */
public enum AccessType {

    /** System token (Bearer JWS) issued by the token service. */
    JWS,

    /** Token issued by the token service for the gateway, whose consumer ID is not namespaced. */
    GATEWAY_JWS,

    /** Json Signed Signature token, turned into a JWS. */
    J2S,

    /** User token issued by the user token issuer. */
    USER_JWS,

    /** SAML assertion. */
    SAML,

    /** Client certificate only, no token. */
    MTLS,

    /** Public endpoint, no token. */
    PUBLIC
}
