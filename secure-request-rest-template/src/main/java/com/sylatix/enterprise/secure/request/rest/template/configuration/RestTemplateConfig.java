/*
 * Spring configuration, active unless the property application.frameworks.secure.request.enabled
 * is set to false and applied after SecureRequestConfig, that prepares every customized
 * RestTemplate for the secure-request flow. The customizer gives each RestTemplate a request
 * factory backed by the qualified HttpClient. It adds an identity-token interceptor only when a
 * configurer bean exists, then adds the token interceptor. The route resolver and token client
 * beans defined here match the types that TokenInterceptor receives through its autowired setters.
 */
package com.sylatix.enterprise.secure.request.rest.template.configuration;

import com.sylatix.enterprise.application.security.identity.IdentityTokenProvider;
import com.sylatix.enterprise.secure.request.core.configuration.IdentityTokenInterceptorConfigurer;
import com.sylatix.enterprise.secure.request.core.configuration.SecureRequestConfig;
import com.sylatix.enterprise.secure.request.core.route.LocalRouteResolverService;
import com.sylatix.enterprise.secure.request.core.route.RouteResolver;
import com.sylatix.enterprise.secure.request.core.token.SecureTokenClient;
import com.sylatix.enterprise.secure.request.core.token.TokenClient;
import com.sylatix.enterprise.secure.request.rest.template.interceptors.IdentityTokenHttpRequestInterceptor;
import com.sylatix.enterprise.secure.request.rest.template.interceptors.TokenInterceptor;

import lombok.extern.slf4j.Slf4j;

import org.apache.http.client.HttpClient;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.autoconfigure.AutoConfigureAfter;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.web.client.RestTemplateCustomizer;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.http.client.ClientHttpRequestFactory;
import org.springframework.http.client.HttpComponentsClientHttpRequestFactory;
import org.springframework.util.ObjectUtils;
import org.springframework.web.client.RestTemplate;

@Slf4j
@Configuration
@ConditionalOnProperty(prefix = "application.frameworks", name = "secure.request.enabled", matchIfMissing = true)
@AutoConfigureAfter(SecureRequestConfig.class)
public class RestTemplateConfig {

    /**
     * Qualified HttpClient, used only to build the default request factory below.
     */
    private final HttpClient httpClient;
    /**
     * The next two providers are setter-injected and resolved lazily inside the customizer, so
     * missing beans do not stop the context from starting.
     */
    private ObjectProvider<IdentityTokenProvider> identityTokenProviderObjectProvider;
    private ObjectProvider<IdentityTokenInterceptorConfigurer> identityTokenInterceptorConfigurerObjectProvider;

    public RestTemplateConfig(@Qualifier("secureRequestHttpClient") HttpClient httpClient) {
        this.httpClient = httpClient;
    }

    /**
     * Attaches token interceptor to all spring {@link RestTemplate} instances.
     * @param clientHttpRequestFactory http request factory custom mc:// URI setup
     * @param tokenInterceptor         token retrieval for mc://
     *
     * @return customizer that configures each {@link RestTemplate}
     */
    @Bean
    public RestTemplateCustomizer restTemplateCustomizer(ClientHttpRequestFactory clientHttpRequestFactory,
                                                         TokenInterceptor tokenInterceptor) {
        // Runs once for each RestTemplate that Spring Boot customizes, for example one built
        // through RestTemplateBuilder, and each time it appends new interceptors to that
        // template's list.
        return restTemplate -> {
            // Replaces any request factory already set, so requests go through the shared
            // HttpClient or through a user-supplied factory bean.
            restTemplate.setRequestFactory(clientHttpRequestFactory);

            // Looked up per template: getIfAvailable yields null when no configurer bean exists,
            // ObjectUtils.isEmpty treats null as empty, and then no identity interceptor is added.
            IdentityTokenInterceptorConfigurer identityTokenInterceptorConfigurer =
                    identityTokenInterceptorConfigurerObjectProvider.getIfAvailable();
            if (!ObjectUtils.isEmpty(identityTokenInterceptorConfigurer)) {
                // Added before the token interceptor, so it sees the URI before route resolution
                // and scheme rewriting, and its headers sit on the request that the later wrapper
                // delegates to.
                restTemplate.getInterceptors().add(
                        new IdentityTokenHttpRequestInterceptor(identityTokenInterceptorConfigurer, identityTokenProviderObjectProvider)
                );
            }

            //always the last interceptor
            restTemplate.getInterceptors().add(tokenInterceptor);
        };
    }

    /**
     * Backs off when the application defines its own ClientHttpRequestFactory, and the customizer
     * then uses that one.
     */
    @Bean
    @ConditionalOnMissingBean
    public ClientHttpRequestFactory clientHttpRequestFactory() {
        return new HttpComponentsClientHttpRequestFactory(httpClient);
    }

    @Bean
    public TokenInterceptor getTokenInterceptor() {
        return new TokenInterceptor();
    }

    /**
     * Unconditional bean, so a RouteResolver is always present while this configuration is active.
     */
    @Bean
    public RouteResolver getRouteResolver() {
        return new LocalRouteResolverService();
    }

    /**
     * Unconditional bean, the TokenClient that supplies bearer tokens for the mc scheme.
     */
    @Bean
    public TokenClient secureTokenClient() {
        return new SecureTokenClient();
    }

    @Autowired
    public void setIdentityTokenProviderObjectProvider(ObjectProvider<IdentityTokenProvider> identityTokenProviderObjectProvider) {
        this.identityTokenProviderObjectProvider = identityTokenProviderObjectProvider;
    }

    @Autowired
    public void setIdentityTokenInterceptorConfigurerObjectProvider(
            ObjectProvider<IdentityTokenInterceptorConfigurer> identityTokenInterceptorConfigurerObjectProvider
    ) {
        this.identityTokenInterceptorConfigurerObjectProvider = identityTokenInterceptorConfigurerObjectProvider;
    }
}
