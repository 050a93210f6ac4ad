/*
 * Binds application.frameworks.security.policy settings: a required endpoint and an expression
 * endpoint path that has a default.
 */
package com.sylatix.enterprise.secure.request.core.properties;

import javax.validation.constraints.NotBlank;

import lombok.Data;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.validation.annotation.Validated;

/**
 * The properties needed for security policy integration
 */
@Validated
@Data
@ConfigurationProperties(prefix = "application.frameworks.security.policy")
public class SecurityPolicyProperties {
    @NotBlank
    private String endpoint;

    private String expressionEndpoint = "/authorization/pap/expressions";
}
