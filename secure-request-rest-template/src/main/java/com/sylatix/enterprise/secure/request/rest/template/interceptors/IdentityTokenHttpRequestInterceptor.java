/*
 * Client interceptor that copies identity tokens into request headers when the request URI
 * contains one of the inherited requestRoutes. The token provider is resolved on every call, not
 * at construction, so a provider bean that is missing or fails still lets the request go out
 * unchanged. Control then always passes on to the next interceptor or to execution.
 */
package com.sylatix.enterprise.secure.request.rest.template.interceptors;

import com.sylatix.enterprise.application.security.identity.IdentityTokenProvider;
import com.sylatix.enterprise.application.security.identity.IdentityTokenSpecification;
import com.sylatix.enterprise.secure.request.core.configuration.IdentityTokenInterceptorConfigurer;
import com.sylatix.enterprise.secure.request.core.filter.IdentityTokenInterceptor;

import java.io.IOException;
import java.util.stream.Stream;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.BeansException;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.http.HttpRequest;
import org.springframework.http.client.ClientHttpRequestExecution;
import org.springframework.http.client.ClientHttpRequestInterceptor;
import org.springframework.http.client.ClientHttpResponse;
import org.springframework.util.ObjectUtils;

/**
 * Spring HTTP request interceptor that appends {@link IdentityTokenSpecification} headers
 * with information fetched from an implementation of {@link IdentityTokenProvider}, if
 * found in the spring context.
 *
 */
@Slf4j
public class IdentityTokenHttpRequestInterceptor extends IdentityTokenInterceptor implements ClientHttpRequestInterceptor {
    /**
     * Resolved per request rather than once, so the provider can appear or change after this
     * interceptor is built.
     */
    private final ObjectProvider<IdentityTokenProvider> identityTokenProviderObjectProvider;

    public IdentityTokenHttpRequestInterceptor(IdentityTokenInterceptorConfigurer identityTokenInterceptorConfigurer,
                                               ObjectProvider<IdentityTokenProvider> identityTokenProviderObjectProvider) {
        super(identityTokenInterceptorConfigurer);
        this.identityTokenProviderObjectProvider = identityTokenProviderObjectProvider;
    }

    @Override
    public ClientHttpResponse intercept(HttpRequest httpRequest, byte[] bytes, ClientHttpRequestExecution clientHttpRequestExecution)
            throws IOException {

        try {
            // getIfAvailable can throw BeansException, for example when the provider is not unique
            // or fails to be created, and that exception is caught below.
            IdentityTokenProvider identityTokenProvider = identityTokenProviderObjectProvider.getIfAvailable();
            if (!ObjectUtils.isEmpty(identityTokenProvider) && requestRoutes.stream()
                    .anyMatch(route -> httpRequest.getURI().toString().contains(route))) {
                // For each specification a header is added only when the provider returns a value,
                // and add appends rather than replacing any existing header value.
                Stream.of(IdentityTokenSpecification.values())
                        .forEach(tokenSpecification -> identityTokenProvider.getIdentityToken(tokenSpecification)
                                .ifPresent(identityToken -> httpRequest.getHeaders()
                                        .add(tokenSpecification.getHeader(), identityToken)));
            }
        } catch (BeansException ex) {
            // Logged only at debug, and the request continues without identity headers.
            log.debug("BeansException found, no identity token added to request. message: {} ", ex.getMessage());
        }


        // Reached on every path, including a missing provider, no route match or a caught
        // BeansException.
        return clientHttpRequestExecution.execute(httpRequest, bytes);
    }
}
