/*
 * Holds the settings for building SSL key and trust stores, created through a Lombok builder whose
 * defaults come from the JDK key manager, trust manager and keystore defaults and from
 * SslConstants. validatePasswords only logs warnings about how passwords and labels are combined
 * and never throws. toString masks both passwords, while the Lombok-generated equals and hashCode
 * still compare every instance field, passwords included.
 */
package com.sylatix.enterprise.ssl;

import com.sylatix.enterprise.ssl.constants.SslConstants;
import com.sylatix.enterprise.ssl.pem.PemUtils;

import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.TrustManagerFactory;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The all-args constructor is package-private, so code outside this package gets instances through
 * builder().
 */
@Getter
@Builder
@EqualsAndHashCode
@AllArgsConstructor(access = AccessLevel.PACKAGE)
public class SslConfig {

    private static final Logger LOGGER = LoggerFactory.getLogger(SslConfig.class);

    /**
     * Replaces any non-null password in toString; a null password still prints as the text null,
     * so logs show whether one was set without revealing it.
     */
    private static final String PASSWORD_MASK = "*****";

    // general
    @Builder.Default
    private final String protocol = SslConstants.DEFAULT_PROTOCOL;
    /**
     * Builder.Default makes this initializer the value used when the builder is not given one;
     * without it the builder would leave the field null.
     */
    @Builder.Default
    private String keyManager = KeyManagerFactory.getDefaultAlgorithm();
    @Builder.Default
    private String trustManager = TrustManagerFactory.getDefaultAlgorithm();
    @Builder.Default
    private String keystoreType = KeyStore.getDefaultType();
    @Builder.Default
    private String truststoreType = KeyStore.getDefaultType();
    @Builder.Default
    private String keystoreProvider = SslConstants.DEFAULT_PROVIDER;
    @Builder.Default
    private String truststoreProvider = SslConstants.DEFAULT_PROVIDER;

    // keystore
    private String keystoreLocation;
    private String keystorePassword;
    private String keystoreLabel;
    private String keystoreServerAlias;
    private String keystoreClientAlias;

    // truststore
    private String truststoreLocation;
    private String truststorePassword;
    private String truststoreLabel;

    /**
     * Checks the keystore first, then the truststore; for each store it warns when both password
     * and label are null or both are set, and stays silent when exactly one of them is set.
     */
    public void validatePasswords() {
        if (!PemUtils.isPemFormat(keystoreLocation)) {
            if (keystorePassword == null && keystoreLabel == null) {
                LOGGER.warn("Neither keystore password nor CryptoVault label were set. You may not be able to open the keystore.");
            } else if (keystorePassword != null && keystoreLabel != null) {
                LOGGER.warn("Both keystore password and CryptoVault label were set. The CryptoVault label will be ignored.");
            }
        } else {
            // The PEM branch uses the same conditions as the other branch but puts the keystore
            // location into each message.
            if (keystorePassword == null && keystoreLabel == null) {
                LOGGER.warn("Neither keystore password nor CryptoVault label were set for {}. Default password will be used to generate SslContext.", keystoreLocation);
            } else if (keystorePassword != null && keystoreLabel != null) {
                LOGGER.warn("Both keystore password and CryptoVault label were set for {}. The CryptoVault label will be ignored.", keystoreLocation);
            }
        }

        // The truststore check does not look at truststoreLocation, so it warns even when no
        // truststore location was given.
        if (truststorePassword == null && truststoreLabel == null) {
            LOGGER.warn("Neither truststore password nor CryptoVault label were set. You may not be able to open the truststore.");
        } else if (truststorePassword != null && truststoreLabel != null) {
            LOGGER.warn("Both truststore password and CryptoVault label were set. The CryptoVault label will be ignored.");
        }
    }

    @Override
    public String toString() {
        // Lists each store's type and provider next to that store's other settings rather than in
        // declaration order.
        return "SslConfig{" +
                "protocol='" + protocol + '\'' +
                ", keyManager='" + keyManager + '\'' +
                ", trustManager='" + trustManager + '\'' +
                ", keystoreType='" + keystoreType + '\'' +
                ", keystoreProvider='" + keystoreProvider + '\'' +
                ", keystoreLocation='" + keystoreLocation + '\'' +
                ", keystorePassword='" + (keystorePassword == null ? null : PASSWORD_MASK) + '\'' +
                ", keystoreLabel='" + keystoreLabel + '\'' +
                ", keystoreServerAlias='" + keystoreServerAlias + '\'' +
                ", keystoreClientAlias='" + keystoreClientAlias + '\'' +
                ", truststoreType='" + truststoreType + '\'' +
                ", truststoreProvider='" + truststoreProvider + '\'' +
                ", truststoreLocation='" + truststoreLocation + '\'' +
                ", truststorePassword='" + (truststorePassword == null ? null : PASSWORD_MASK) + '\'' +
                ", truststoreLabel='" + truststoreLabel + '\'' +
                '}';
    }
}
