package com.sylatix.enterprise.application.security.core.config;

import lombok.Data;

import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * Turns SAML authentication on; it is off unless set.
 */
@Data
@ConfigurationProperties(prefix = "application.frameworks.security.saml")
public class SAMLProperties {
    /**
     * Stays false unless application.frameworks.security.saml.enabled is set.
     */
    private Boolean enabled = false;
}
