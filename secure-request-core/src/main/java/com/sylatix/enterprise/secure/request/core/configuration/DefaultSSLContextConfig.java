package com.sylatix.enterprise.secure.request.core.configuration;

import com.sylatix.enterprise.ssl.exceptions.SSLConfigurationException;

import java.security.NoSuchAlgorithmException;

import javax.net.ssl.SSLContext;

/**
 * The JVM's default SSL context, for services without a configured key store.
 */
public final class DefaultSSLContextConfig {

    private DefaultSSLContextConfig() {
        // static methods only
    }

    /**
     * @return the default SSL context of the JVM
     */
    public static SSLContext defaultSslContext() {
        try {
            // Returns the JVM-wide context; the checked exception is rethrown unchecked, so bean
            // methods need no throws clause.
            return SSLContext.getDefault();
        } catch (NoSuchAlgorithmException e) {
            throw new SSLConfigurationException("Unable to load the default SSL context.", e);
        }
    }
}
