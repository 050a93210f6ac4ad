package com.sylatix.enterprise.ssl.properties;

import com.sylatix.enterprise.ssl.constants.SslConstants;
import com.sylatix.enterprise.ssl.validation.TrustStoreProperties;

import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.TrustManagerFactory;

import lombok.Data;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.validation.annotation.Validated;

/**
 * The key and trust store settings read from the server.ssl prefix.
 */
@Validated
@Data
@ConfigurationProperties(prefix = "server.ssl")
@TrustStoreProperties(trustStoreField = "trustStore", trustStorePasswordField = "trustStorePassword",
		trustStoreCryptovaultLabelField = "trustStoreCryptovaultLabel")
public class SSLProperties {

	private static final String CLASSPATH_PREFIX = "classpath:";
	private static final String FILE_PREFIX = "file:";

	private String protocol = SslConstants.DEFAULT_PROTOCOL;

	private String clientAlias;

	private String keyStore;
	private String keyStorePassword;
	private String keyStoreCryptovaultLabel;
	/**
	 * Type and manager defaults come from the running JVM, so they can differ between runtimes.
	 */
	private String keyStoreType = KeyStore.getDefaultType();
	private String keyStoreProvider = SslConstants.DEFAULT_PROVIDER;
	private String keyStoreManager = KeyManagerFactory.getDefaultAlgorithm();

	private String trustStore;
	private String trustStorePassword;
	private String trustStoreCryptovaultLabel;
	private String trustStoreType = KeyStore.getDefaultType();
	private String trustStoreProvider = SslConstants.DEFAULT_PROVIDER;
	private String trustStoreManager = TrustManagerFactory.getDefaultAlgorithm();

	/**
	 * @return the key store location as the store loaders take it (file path, classpath resource
	 *         or environment variable name), without a classpath: or file: prefix
	 */
	public String getKeyStoreClean() {
		return clean(keyStore);
	}

	/**
	 * @return the trust store location as the store loaders take it (file path, classpath resource
	 *         or environment variable name), without a classpath: or file: prefix
	 */
	public String getTrustStoreClean() {
		return clean(trustStore);
	}

	/**
	 * Returns null for null, strips a "file:" prefix, and strips "classpath:" plus one leading
	 * slash. For example, "classpath:/certs/a.p12" gives "certs/a.p12", and "file:/etc/a.p12"
	 * gives "/etc/a.p12".
	 */
	private static String clean(String location) {
		if (location == null) {
			return null;
		}
		if (location.startsWith(CLASSPATH_PREFIX)) {
			String resource = location.substring(CLASSPATH_PREFIX.length());
			return resource.startsWith("/") ? resource.substring(1) : resource;
		}
		if (location.startsWith(FILE_PREFIX)) {
			return location.substring(FILE_PREFIX.length());
		}
		// Locations with neither prefix pass through unchanged, including environment variable
		// names.
		return location;
	}
}
