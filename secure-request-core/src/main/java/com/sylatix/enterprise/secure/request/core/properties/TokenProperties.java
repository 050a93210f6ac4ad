package com.sylatix.enterprise.secure.request.core.properties;

import lombok.Data;

import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * The host and endpoint of the token service
 */
@Data
@ConfigurationProperties(prefix = "application.frameworks.token")
public class TokenProperties {
    /**
     * Bound from application.frameworks.token.host and .endpoint.
     */
    private String host;

    private String endpoint;
}
