/*
 * Immutable holder of a truststore's location, password and keystore type, whose only logic checks
 * that all three values are present before a keystore is loaded.
 */
package com.sylatix.enterprise.application.security.core.token.saml;

import lombok.Getter;

/**
 * The certificate context defines the necessary values to load a keystore.
 *
 */
@Getter
public class CertificateContext {

    private final String trustStoreLocation;
    private final char[] password;
    private final String type;

    public CertificateContext(String trustStoreLocation, char[] password, String type) {
        this.trustStoreLocation = trustStoreLocation;
        this.password = password;
        this.type = type;
    }

    /**
     * True only when none of the three is null; an empty location or password still counts as
     * valid.
     */
    public boolean isValidContext() {
        return (null != trustStoreLocation && null != type && null != password);
    }
}
