/*
 * Builds five named AccessValidator beans, each wrapping a different validation strategy, but only
 * in web applications where application.frameworks.security.enabled is true or unset. All five
 * strategies share the single injected ValidationContextSynchronizer. The two JWS strategies also
 * receive the application namespace and name from ApplicationProperties, and the JWS and SAML
 * strategies receive the CertificatePropertyContext. Because every bean has the same type,
 * consumers must select a validator by bean name.
 */
package com.sylatix.enterprise.application.security.core.config;

import com.sylatix.enterprise.application.security.core.sync.ValidationContextSynchronizer;
import com.sylatix.enterprise.application.security.core.validation.access.AccessValidator;
import com.sylatix.enterprise.application.security.core.validation.context.CertificatePropertyContext;
import com.sylatix.enterprise.application.security.core.validation.strategy.JWSValidationStrategy;
import com.sylatix.enterprise.application.security.core.validation.strategy.MtlsValidationStrategy;
import com.sylatix.enterprise.application.security.core.validation.strategy.PublicValidationStrategy;
import com.sylatix.enterprise.application.security.core.validation.strategy.SAMLValidationStrategy;
import com.sylatix.enterprise.application.security.core.validation.strategy.UserJWSValidationStrategy;
import com.sylatix.enterprise.secure.request.core.properties.ApplicationProperties;

import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.autoconfigure.condition.ConditionalOnWebApplication;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
@ConditionalOnWebApplication
@ConditionalOnProperty(prefix = "application.frameworks", name = "security.enabled", havingValue = "true", matchIfMissing = true)
public class AccessValidatorConfiguration {
	
	private final ApplicationProperties applicationProperties;
	private final ValidationContextSynchronizer validationContextSynchronizer;
	private final CertificatePropertyContext certificatePropertyContext;

	/**
	 * Spring injects the three collaborators once, and every bean method below reuses these same
	 * instances instead of creating its own.
	 */
	public AccessValidatorConfiguration(
		ApplicationProperties applicationProperties,
		ValidationContextSynchronizer validationContextSynchronizer,
		CertificatePropertyContext certificatePropertyContext
	) {
	    this.applicationProperties = applicationProperties;
	    this.validationContextSynchronizer = validationContextSynchronizer;
		this.certificatePropertyContext = certificatePropertyContext;
	}

	/**
	 * The explicit name matters: with five AccessValidator beans of one type, injection by type
	 * alone is ambiguous, so injection points must ask for a name such as "jwsAccessValidator".
	 */
	@Bean("jwsAccessValidator")
	public AccessValidator jwsAccessValidator() {
		return new AccessValidator(
			new JWSValidationStrategy(
				validationContextSynchronizer, 
				applicationProperties.getNamespace(), 
				applicationProperties.getName(),
				certificatePropertyContext));
	}
	
	/**
	 * Unlike the jws validator, this strategy receives namespace and name but no
	 * CertificatePropertyContext.
	 */
	@Bean("userJWSAccessValidator")
	public AccessValidator userJWSAccessValidator() {
		return new AccessValidator(
			new UserJWSValidationStrategy(
				validationContextSynchronizer, 
				applicationProperties.getNamespace(), 
				applicationProperties.getName()));
	}
	
	/**
	 * The SAML strategy gets certificate settings but no application namespace or name.
	 */
	@Bean("samlAccessValidator")
	public AccessValidator samlAccessValidator() {
		return new AccessValidator(
			new SAMLValidationStrategy(
				validationContextSynchronizer, 
				certificatePropertyContext));
	}
	
	/**
	 * Receives only the shared synchronizer; whatever it permits is decided inside the strategy.
	 */
	@Bean("publicAccessValidator")
	public AccessValidator publicAccessValidator() {
		return new AccessValidator(
			new PublicValidationStrategy(validationContextSynchronizer));
	}
	
	/**
	 * Also receives only the synchronizer; no certificate context is passed here.
	 */
	@Bean("mtlsAccessValidator")
	public AccessValidator mtlsAccessValidator() {
		return new AccessValidator(
			new MtlsValidationStrategy(validationContextSynchronizer));
	}
}
