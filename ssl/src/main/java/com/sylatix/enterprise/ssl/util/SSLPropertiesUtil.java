/*
 * Copies keystore and truststore settings from SSLProperties onto an SslConfig builder, based on
 * the location passed in. A keystore is required, and an empty location throws
 * SSLConfigurationException. An empty truststore location leaves the builder untouched. Passwords
 * and CryptoVault labels are copied only when non-null, so any value already on the builder is
 * kept; the other fields are copied as they are, nulls included.
 */
package com.sylatix.enterprise.ssl.util;

import com.sylatix.enterprise.ssl.SslConfig;
import com.sylatix.enterprise.ssl.exceptions.SSLConfigurationException;
import com.sylatix.enterprise.ssl.properties.SSLProperties;

public final class SSLPropertiesUtil {

	private SSLPropertiesUtil() {}
	
	/**
	 * The keystore location is supplied separately from sslProperties, so the caller decides which
	 * path is used.
	 */
	public static void setKeystoreValues(SSLProperties sslProperties, SslConfig.SslConfigBuilder sslConfigBuilder, String keystoreLocation) {
		if (!StringUtils.isEmpty(keystoreLocation)) {
			sslConfigBuilder.keystoreLocation(keystoreLocation);
			sslConfigBuilder.keystoreType(sslProperties.getKeyStoreType());
			
			if (sslProperties.getKeyStorePassword() != null) {
				sslConfigBuilder.keystorePassword(sslProperties.getKeyStorePassword());
			}
			
			if (sslProperties.getKeyStoreCryptovaultLabel() != null) {
				sslConfigBuilder.keystoreLabel(sslProperties.getKeyStoreCryptovaultLabel());
			}
			
			// The client alias, provider and key manager are set even when null, which may
			// overwrite earlier builder values.
			sslConfigBuilder.keystoreClientAlias(sslProperties.getClientAlias());
			sslConfigBuilder.keystoreProvider(sslProperties.getKeyStoreProvider());
			sslConfigBuilder.keystoreType(sslProperties.getKeyStoreType());		
			sslConfigBuilder.keyManager(sslProperties.getKeyStoreManager());	
			
		} else {
			String message = "APPF-SSL-0001 - No keystore location was configured. Cannot construct SSL Context.";
			throw new SSLConfigurationException(message);
		}
	}
	
	/**
	 * Unlike the keystore, a missing truststore location is not an error: the method returns
	 * without changing the builder.
	 */
	public static void setTruststoreValues(SSLProperties sslProperties, SslConfig.SslConfigBuilder sslConfigBuilder, String truststoreLocation) {
		if (!StringUtils.isEmpty(truststoreLocation)) {
			sslConfigBuilder.truststoreLocation(truststoreLocation);
			sslConfigBuilder.truststoreType(sslProperties.getTrustStoreType());
			
			if (sslProperties.getTrustStorePassword() != null) {
				sslConfigBuilder.truststorePassword(sslProperties.getTrustStorePassword());
			}
			
			if (sslProperties.getTrustStoreCryptovaultLabel() != null) {
				sslConfigBuilder.truststoreLabel(sslProperties.getTrustStoreCryptovaultLabel());
			}
			
			sslConfigBuilder.truststoreProvider(sslProperties.getTrustStoreProvider());
			sslConfigBuilder.truststoreType(sslProperties.getTrustStoreType());
			sslConfigBuilder.trustManager(sslProperties.getTrustStoreManager());
		}
	}
}
