package com.sylatix.enterprise.secure.request.core.filter;

import com.sylatix.enterprise.secure.request.core.configuration.IdentityTokenInterceptorConfigurer;

import java.util.ArrayList;
import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;

@Slf4j
public class IdentityTokenInterceptor {

    /**
     * List of URLs that will toggle the identity token propagation interceptor.
     */
    protected final List<String> requestRoutes = new ArrayList<>();

    /**
     * Initializes the bean and populates the internal list of supported request routes
     * @param identityTokenInterceptorConfigurer configuration with the supported request routes
     */
    protected IdentityTokenInterceptor(IdentityTokenInterceptorConfigurer identityTokenInterceptorConfigurer) {

        // check for request URLs in the configurer and add them to the shared list
        if (!CollectionUtils.isEmpty(identityTokenInterceptorConfigurer.getRequestUrls())) {
            // Configured URLs are added first and unchanged, and duplicates are kept.
            this.requestRoutes.addAll(identityTokenInterceptorConfigurer.getRequestUrls());
            log.info("Identity token propagation enabled for {}.", this.requestRoutes);
        }

        // check for service routes in the configurer and add them to the shared list
        if (!CollectionUtils.isEmpty(identityTokenInterceptorConfigurer.getServices())) {
            identityTokenInterceptorConfigurer.getServices().forEach(serviceDetails -> {
                // Routes take the form namespace/name or namespace/name/path. For example,
                // namespace "billing", name "invoices" and path "v1" give "billing/invoices/v1".
                String route = serviceDetails.getNamespace() + '/' + serviceDetails.getName();
                // A null, empty or whitespace-only path adds nothing, so the route never ends in a
                // slash.
                if (StringUtils.hasText(serviceDetails.getPath())) {
                    route += '/' + serviceDetails.getPath();
                }

                this.requestRoutes.add(route);
            });

            // This logs the service entries themselves, not the routes built from them.
            log.info("Identity token propagation enabled for {}.", identityTokenInterceptorConfigurer.getServices());
        }
    }
}
