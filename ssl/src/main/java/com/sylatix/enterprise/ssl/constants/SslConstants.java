package com.sylatix.enterprise.ssl.constants;

/**
 * Default values used by the SSL framework.
 */
public final class SslConstants {
	
	/**
	 * Supported protocol: TLSv1.2
	 */
	public static final String DEFAULT_PROTOCOL = "TLSv1.2";

	/**
	 * Default encryption provider.
	 */
	public static final String DEFAULT_PROVIDER = "SUN";
	
	/**
	 * Default password for cacerts keystore.
	 */
	public static final String DEFAULT_KEYSTORE_PASSWORD = "changeit";
	
	/**
	 * Default session timeout for the SSLContext.
	 * 1800s = 30mins
	 */
	public static final int SSL_SESSION_TIMEOUT_SECONDS = 1800;
	
	/**
	 * Keystore password validation message.
	 */
	public static final String KEYSTORE_PASSWORD_VALIDATION_MESSAGE = "Neither keystore password nor CryptoVault label were set. "
			+ "You may not be able to open the keystore. Either key-store-password or key-store-cryptovault-label must be set.";
	
	/**
	 * Truststore validation message.
	 */
	public static final String TRUSTSTORE_VALIDATION_MESSAGE = "Please set all the truststore properties or remove them if you want to load JVM default Trust Manager.";

	
	/**
	 * Private constructor
	 */
	private SslConstants() {
	}

}
