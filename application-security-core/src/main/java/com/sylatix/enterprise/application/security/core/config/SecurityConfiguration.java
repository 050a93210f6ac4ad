/*
 * Wires policy and key synchronization for this application. SSL properties bound from server.ssl
 * build an SSLContext for the HTTP client of a DefaultPolicyAdminService, which the
 * RemoteSynchronizer uses to fetch policy and keys for the configured namespace and name.
 * ApplicationSecurityInitializer performs one blocking sync at startup, and an InitializingBean
 * then schedules the same synchronizer on a two-thread scheduler with a fixed delay. The same SSL
 * properties also feed a CertificateMonitor and a CertificatePropertyContext. Everything depends
 * on security.enabled being true or unset, and the network beans also require a web application.
 */
package com.sylatix.enterprise.application.security.core.config;

import com.sylatix.enterprise.application.security.core.common.SSLContextUtil;
import com.sylatix.enterprise.application.security.core.exception.PolicyAdminServiceConfigurationException;
import com.sylatix.enterprise.application.security.core.net.MCHttpClientFactory;
import com.sylatix.enterprise.application.security.core.policy.DefaultPolicyAdminService;
import com.sylatix.enterprise.application.security.core.policy.PolicyAdminService;
import com.sylatix.enterprise.application.security.core.sync.RemoteSynchronizer;
import com.sylatix.enterprise.application.security.core.validation.context.CertificatePropertyContext;
import com.sylatix.enterprise.secure.request.core.properties.ApplicationProperties;
import com.sylatix.enterprise.secure.request.core.properties.SecurityPolicyProperties;
import com.sylatix.enterprise.ssl.properties.CertificateMonitor;
import com.sylatix.enterprise.ssl.properties.SSLProperties;

import java.time.Duration;
import java.time.Instant;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.autoconfigure.condition.ConditionalOnWebApplication;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.DependsOn;
import org.springframework.scheduling.annotation.EnableScheduling;
import org.springframework.scheduling.concurrent.ThreadPoolTaskScheduler;

@EnableScheduling
@EnableConfigurationProperties({
    ApplicationProperties.class,
    SecurityPolicyProperties.class,
    SAMLProperties.class
})
@Configuration
@ConditionalOnProperty(prefix = "application.frameworks", name = "security.enabled", havingValue = "true", matchIfMissing = true)
@RequiredArgsConstructor
@Slf4j
public class SecurityConfiguration {
	
	private final ApplicationProperties applicationProperties;
	private final SecurityPolicyProperties securityPolicyProperties;
	
	// Milliseconds between synchronizer runs; the default of 300000 is five minutes. The same
	// value serves as both the initial delay and the fixed delay.
	@Value("${application.frameworks.security.policy.refresh.rate:300000}")
	private long synchronizerDelay;

    /**
     * SSL properties bound from the server.ssl prefix.
     * @return populated SSLProperties object
     */
    @Bean("sslProperties")
	@ConditionalOnMissingBean(name="sslProperties")
	@ConfigurationProperties(prefix = "server.ssl")
    public SSLProperties sslProperties() {
        return new SSLProperties();
    }
    
	/**
	 * Only created in web applications.
	 * @throws PolicyAdminServiceConfigurationException
	 */
	@ConditionalOnWebApplication
	@Bean
	public PolicyAdminService policyAdminService(SSLProperties sslProperties)
            throws PolicyAdminServiceConfigurationException {
		
		// The endpoint comes from SecurityPolicyProperties, and the HTTP client's TLS settings are
		// built from sslProperties by SSLContextUtil.
		return new DefaultPolicyAdminService(
			securityPolicyProperties.getEndpoint(),
			new MCHttpClientFactory(SSLContextUtil.sslContext(sslProperties)).create()
		);
	}

    @Bean(name = "certificateMonitor")
	@ConditionalOnMissingBean(name = "certificateMonitor")
	@ConditionalOnProperty(prefix = "application.frameworks", name = "security.enabled", havingValue = "true", matchIfMissing = true)
    public CertificateMonitor getCertificateMonitor(SSLProperties sslProperties) {
		return new CertificateMonitor(sslProperties);
	}
	
	@ConditionalOnWebApplication
	@Bean
	public RemoteSynchronizer remoteSynchronizer(SSLProperties sslProperties)
			throws PolicyAdminServiceConfigurationException {
		
		log.debug("Setting up synchronizer for: {} {}", applicationProperties.getNamespace(),
				applicationProperties.getName());
		
		// Calling policyAdminService directly is routed through the @Configuration proxy, so it
		// returns the existing singleton rather than building a second service and client.
		return new RemoteSynchronizer(
				policyAdminService(sslProperties),
				applicationProperties.getNamespace(),
				applicationProperties.getName());
	}
	
	// Creating this bean triggers its @PostConstruct initialize, so the first sync happens during
	// context refresh and a failed download stops startup.
	@ConditionalOnWebApplication
	@Bean
    public ApplicationSecurityInitializer securityApplicationListener(RemoteSynchronizer remoteSynchronizer) {
        return new ApplicationSecurityInitializer(remoteSynchronizer);
    }

	@Bean
	public CertificatePropertyContext certificatePropertyContext(SSLProperties sslProperties) {
		// Copies four trust-store settings from sslProperties in the order the context constructor
		// expects: type, the getTrustStoreClean value, password, and label.
		return new CertificatePropertyContext(
			sslProperties.getTrustStoreType(),
			sslProperties.getTrustStoreClean(),
			sslProperties.getTrustStorePassword(),
			sslProperties.getTrustStoreCryptovaultLabel());
	}

    // DependsOn forces remoteSynchronizer to be created, and its startup sync to be triggered,
    // before this scheduler exists.
    @ConditionalOnWebApplication
    @DependsOn("remoteSynchronizer")
    @Bean
    public ThreadPoolTaskScheduler enterpriseThreadPoolTaskScheduler() {

        ThreadPoolTaskScheduler threadPoolTaskScheduler = new ThreadPoolTaskScheduler();
        // Two threads, so a slow sync run does not hold up another task scheduled on this pool.
        threadPoolTaskScheduler.setPoolSize(2);
        threadPoolTaskScheduler.setThreadNamePrefix("appf-pool-");
        return threadPoolTaskScheduler;

    }

    @ConditionalOnWebApplication
    @Bean
    public InitializingBean enterpriseTaskInit(@Qualifier("enterpriseThreadPoolTaskScheduler")
        ThreadPoolTaskScheduler threadPoolTaskScheduler, RemoteSynchronizer remoteSynchronizer) {
        
        // The startup sync has already run, so the first scheduled run waits a full delay. With
        // the default, that run starts 300000 ms after this bean initializes. Each later run
        // starts 300000 ms after the previous run finishes, because a fixed delay is counted from
        // completion.
        return () ->
        {
            log.info("Setting policy and key refresh rate to {} milliseconds.", synchronizerDelay);
            threadPoolTaskScheduler.scheduleWithFixedDelay(remoteSynchronizer::run,
                    Instant.now().plusMillis(synchronizerDelay), Duration.ofMillis(synchronizerDelay));

        };

    }
}
