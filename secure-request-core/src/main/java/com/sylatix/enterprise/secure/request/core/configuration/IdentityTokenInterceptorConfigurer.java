package com.sylatix.enterprise.secure.request.core.configuration;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;

/**
 * The routes to which identity tokens are propagated; declared as a bean by the consuming service.
 */
@Data
public class IdentityTokenInterceptorConfigurer {

    /**
     * Request URLs (or parts of them) that get the identity tokens.
     */
    private List<String> requestUrls = new ArrayList<>();

    /**
     * Services (namespace, name and optional path) that get the identity tokens.
     */
    private List<ServiceDetails> services = new ArrayList<>();

    @Data
    public static class ServiceDetails {
        private String namespace;

        private String name;

        private String path;
    }
}
