/*
 * Builds an SSLContext from SSLProperties. It fills an SslConfig builder with the protocol and the
 * keystore and truststore settings, then asks the shared SslService instance to create the
 * context.
 */
package com.sylatix.enterprise.application.security.core.common;

import com.sylatix.enterprise.ssl.SslConfig;
import com.sylatix.enterprise.ssl.SslService;
import com.sylatix.enterprise.ssl.properties.SSLProperties;
import com.sylatix.enterprise.ssl.util.SSLPropertiesUtil;

import javax.net.ssl.SSLContext;

/**
 * SSL Utility for Restful security frameworks.
 */
public class SSLContextUtil {

    private SSLContextUtil() { }

    /**
     * Initialise the SSL configuration with the given properties.
     *
     * @param sslProperties SSL Properties
     * @return SSLContext
     */
    public static SSLContext sslContext(final SSLProperties sslProperties) {

        SslConfig.SslConfigBuilder sslConfigBuilder = SslConfig.builder();
        String keystoreLocation = sslProperties.getKeyStoreClean();
        // The locations come from getKeyStoreClean and getTrustStoreClean and are passed to the
        // helper setters along with the properties.
        String truststoreLocation = sslProperties.getTrustStoreClean();

        sslConfigBuilder.protocol(sslProperties.getProtocol());
        SSLPropertiesUtil.setKeystoreValues(sslProperties, sslConfigBuilder, keystoreLocation);
        SSLPropertiesUtil.setTruststoreValues(sslProperties, sslConfigBuilder, truststoreLocation);

        // The builder is built only after all three setters run, so the context reflects protocol,
        // keystore and truststore together.
        return SslService.getInstance().createSslContext(sslConfigBuilder.build());
    }
}
