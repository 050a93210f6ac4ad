package com.sylatix.enterprise.application.security.identity;

import lombok.Getter;

/**
 * Defines which formats an Identity Token can have.
 * <br/>
 * An Identity Token, no matter in which format, must represent the same authenticated user.
 * <br/>
 * It is also expected that all formats in this object are different from one another.
 * <br/>
 * This object is non-mutable.
 */
@Getter
public enum IdentityTokenSpecification {

    /**
     * The given Identity Token is in the Json Web Token (JWT) format.
     * <br/>
     * It should be passed through the "x-client-identity" header.
     */
    JWT("x-client-identity"),

    /**
     * The given Identity Token is in SAML format.
     * <br/>
     * It should be passed through the "SynapseSAML" header.
     */
    SAML("SynapseSAML");

    /**
     * Header name in which a particular Identity Token header is expected to travel on.
     */
    private final String header;

    /**
     * Each constant fixes its header name exactly as written, including mixed case such as
     * "SynapseSAML".
     */
    IdentityTokenSpecification(final String header) {
        // The field is final and set only here, and Lombok exposes it as getHeader().
        this.header = header;
    }

}
