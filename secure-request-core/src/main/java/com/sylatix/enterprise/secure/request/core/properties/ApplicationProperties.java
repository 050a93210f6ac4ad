package com.sylatix.enterprise.secure.request.core.properties;

import lombok.Data;

import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * The namespace and name of this service
 */
@Data
@ConfigurationProperties(prefix = "application")
public class ApplicationProperties {
    /**
     * Bound from application.namespace and application.name.
     */
    private String namespace;

    private String name;
}
