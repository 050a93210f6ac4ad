package com.sylatix.enterprise.ssl.properties;

import com.sylatix.enterprise.ssl.SslConfig;
import com.sylatix.enterprise.ssl.SslService;
import com.sylatix.enterprise.ssl.util.SSLPropertiesUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.env.Environment;
import org.springframework.scheduling.annotation.Scheduled;

/**
 * CertificateMonitor triggers scheduled task for monitoring certificate
 * expiration. This monitor runs using {@link Scheduled} annotation.
 * The delay between executions can be set with the 
 * <code>server.ssl.task.checkSSLStatus</code>, by default the task will run
 * every 24 hours.
 */
public class CertificateMonitor {

	private static final Logger log = LoggerFactory.getLogger(CertificateMonitor.class);

	/**
	 * SSL properties used to build the configuration to check.
	 */
	private SSLProperties sslProperties;

	/**
	 * Spring Environment
	 */
	private Environment environment;
	
	/**
	 * Constructor which provides SSLProperties read from property file
	 * 
	 * @param sslProperties the SSL properties to monitor
	 */
	public CertificateMonitor(SSLProperties sslProperties) {
		this.sslProperties = sslProperties;
	}

	/**
	 * Trigger Certificate expiration check
	 */
	@Scheduled(initialDelay = 0L, fixedRateString = "${server.ssl.task.checkSSLStatus:86400000}")
	protected void checkCertificateExpiration() {

		// Runs once at startup because initialDelay is 0, then at a fixed rate. The default of
		// 86400000 ms is 24 hours.
		SslConfig.SslConfigBuilder sslConfigBuilder = SslConfig.builder();
		String keystoreLocation = sslProperties.getKeyStoreClean();
		String truststoreLocation = sslProperties.getTrustStoreClean();

		sslConfigBuilder.protocol(sslProperties.getProtocol());

		SSLPropertiesUtil.setKeystoreValues(sslProperties, sslConfigBuilder, keystoreLocation);
		SSLPropertiesUtil.setTruststoreValues(sslProperties, sslConfigBuilder, truststoreLocation);

		// Warnings start 15 days before expiry, or 3 days when a cloud platform property is
		// present.
		int loggingBeforeExpiryDays = 15;

		// Relies on setEnvironment having been called before the first run.
		if (verifyCloudPlatform(environment)) {
			loggingBeforeExpiryDays = 3;
		}

		SslService.getInstance().verifyCertificateState(sslConfigBuilder.build(), loggingBeforeExpiryDays);
	}
	
	/**
	 * Verification of cloud platform
	 * 
	 * @param environment the Spring environment to inspect
	 * @return true if a cloud platform property is present
	 */
	public boolean verifyCloudPlatform(Environment environment) {
		// Any one of these properties counts as a cloud platform; only their presence is checked,
		// not their values.
		return environment.containsProperty("VCAP_APPLICATION") || environment.containsProperty("VCAP_SERVICES")
				|| environment.containsProperty("AZ_APPLICATION_NAME")
				|| environment.containsProperty("AZ_SERVICE_NAME");
	}

	/**
	 * Setter for Environment object injected by Spring to signal existence
	 * of Cloud Platform.
	 * 
	 * @param environment the Spring environment
	 */
	@Autowired
	public void setEnvironment(Environment environment) {
		this.environment = environment;
		
	}
}
