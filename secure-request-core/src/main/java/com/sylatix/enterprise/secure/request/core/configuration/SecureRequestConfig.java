/*
 * Wires outbound secure requests into Spring around two shared beans: one HTTP client built on the
 * service's SSL context, and one retry template. The client is used by the token cache, by
 * TokenCacheService and by the ExpressionService's RestTemplate; the retry template is used by the
 * cache loader and by TokenCacheService. On a miss, the token cache loads the entry by running a
 * SecureTokenCallable against the token service. Each bean is skipped when the service already
 * defines one with the same name (or type, for the last two), so a consumer can replace a single
 * piece. The configuration is active unless application.frameworks.secure.request.enabled is set
 * to false.
 */
package com.sylatix.enterprise.secure.request.core.configuration;

import com.sylatix.enterprise.secure.request.core.expression.ExpressionService;
import com.sylatix.enterprise.secure.request.core.properties.ApplicationProperties;
import com.sylatix.enterprise.secure.request.core.properties.CacheProperties;
import com.sylatix.enterprise.secure.request.core.properties.PropertyLoader;
import com.sylatix.enterprise.secure.request.core.properties.SecurityPolicyProperties;
import com.sylatix.enterprise.secure.request.core.properties.TokenProperties;
import com.sylatix.enterprise.secure.request.core.token.SecureTokenCallable;
import com.sylatix.enterprise.secure.request.core.token.TokenCacheService;
import com.sylatix.enterprise.secure.request.core.token.TokenExpiryPolicy;
import com.sylatix.enterprise.secure.request.core.token.TokenRequest;
import com.sylatix.enterprise.secure.request.core.token.TokenResponse;

import javax.net.ssl.SSLContext;

import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.cache2k.Cache;
import org.cache2k.Cache2kBuilder;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.autoconfigure.AutoConfigureAfter;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.http.client.HttpComponentsClientHttpRequestFactory;
import org.springframework.retry.annotation.EnableRetry;
import org.springframework.retry.support.RetryTemplate;
import org.springframework.web.client.RestTemplate;

/**
 * Beans for fetching tokens from the token service for outbound secure requests.
 */
@Configuration
@EnableRetry
@EnableConfigurationProperties({ApplicationProperties.class, CacheProperties.class,
    SecurityPolicyProperties.class, TokenProperties.class})
@ConditionalOnProperty(prefix = "application.frameworks", name = "secure.request.enabled", matchIfMissing = true)
@AutoConfigureAfter(PropertyLoader.class)
public class SecureRequestConfig {

    /**
     * @param sslContext SSL context of the service
     * @return the HTTP client for the token service, the policy server and the secure requests
     */
    @Bean(name = "secureRequestHttpClient")
    @ConditionalOnMissingBean(name = "secureRequestHttpClient")
    public CloseableHttpClient secureRequestHttpClient(SSLContext sslContext) {
        // Only the SSL context is set; every other client setting stays at the HttpClients
        // builder's default.
        return HttpClients.custom().setSSLContext(sslContext).build();
    }

    // Shared by the token loader and TokenCacheService, so changing it changes retries for both
    // paths.
    @Bean(name = "secureRequestRetryTemplate")
    @ConditionalOnMissingBean(name = "secureRequestRetryTemplate")
    public RetryTemplate secureRequestRetryTemplate() {
        // Three attempts in total, the first included, with a fixed 1000 ms pause between them: a
        // call that always fails is tried at about 0 s, 1 s and 2 s before the last failure
        // propagates.
        return RetryTemplate.builder().maxAttempts(3).fixedBackoff(1000).build();
    }

    /**
     * @return the token cache, loading through the token service and expiring a minute before the token
     */
    @Bean(name = "secureRequestTokenCache")
    @ConditionalOnMissingBean(name = "secureRequestTokenCache")
    public Cache<TokenRequest, TokenResponse> secureRequestTokenCache(
        TokenProperties tokenProperties,
        CacheProperties cacheProperties,
        @Qualifier("secureRequestHttpClient") CloseableHttpClient secureRequestHttpClient,
        @Qualifier("secureRequestRetryTemplate") RetryTemplate secureRequestRetryTemplate) {
        // Keys are TokenRequest values, so requests that compare equal share one cached token. The
        // loader builds a fresh SecureTokenCallable for each load. entryCapacity, taken from
        // CacheProperties' size, bounds how many tokens the cache holds.
        return Cache2kBuilder.of(TokenRequest.class, TokenResponse.class)
            .loader(tokenRequest -> new SecureTokenCallable(tokenRequest, tokenProperties,
                secureRequestHttpClient, secureRequestRetryTemplate).call())
            .expiryPolicy(new TokenExpiryPolicy())
            .entryCapacity(cacheProperties.getSize())
            .build();
    }

    // Matched by type, so any TokenCacheService bean of the consumer replaces this one.
    @Bean
    @ConditionalOnMissingBean
    public TokenCacheService tokenCacheService(
        @Qualifier("secureRequestTokenCache") Cache<TokenRequest, TokenResponse> secureRequestTokenCache,
        @Qualifier("secureRequestRetryTemplate") RetryTemplate secureRequestRetryTemplate,
        @Qualifier("secureRequestHttpClient") CloseableHttpClient secureRequestHttpClient,
        TokenProperties tokenProperties) {
        // Gets the same cache, client and retry template as the loader, so tokens fetched through
        // either path share one TLS setup and one retry policy.
        return new TokenCacheService(secureRequestTokenCache, secureRequestRetryTemplate,
            secureRequestHttpClient, tokenProperties);
    }

    @Bean
    @ConditionalOnMissingBean
    public ExpressionService expressionService(SecurityPolicyProperties securityPolicyProperties,
        @Qualifier("secureRequestHttpClient") CloseableHttpClient secureRequestHttpClient) {
        // Built directly over the shared client rather than from a RestTemplateBuilder, so
        // policy-server calls use the service's SSL context.
        return new ExpressionService(securityPolicyProperties,
            new RestTemplate(new HttpComponentsClientHttpRequestFactory(secureRequestHttpClient)));
    }
}
