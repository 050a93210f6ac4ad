/*
 * Picks one of two nested configurations by the property application.frameworks security.enabled,
 * and builds the security filter chain of either one through the shared securityFilterChain
 * method. That method joins the given filter to a ProviderManager over the providers, handlers and
 * stateless, always-authenticated request rules. The token variant takes the five imported
 * providers together with the remote synchronizer and also registers a request-scoped
 * IdentityTokenProvider and its propagation filter. The local variant uses one local
 * AccessValidator for its two providers and no synchronizer.
 */
package com.sylatix.enterprise.application.security.servlet.config;

import com.sylatix.enterprise.application.security.core.authentication.AuthenticationProviderService;
import com.sylatix.enterprise.application.security.core.authentication.AuthoritiesService;
import com.sylatix.enterprise.application.security.core.authentication.UserIdentityDetailsService;
import com.sylatix.enterprise.application.security.core.common.LocalTestingLogMessageUtil;
import com.sylatix.enterprise.application.security.core.constants.SecurityConstants;
import com.sylatix.enterprise.application.security.core.sync.RemoteSynchronizer;
import com.sylatix.enterprise.application.security.core.validation.access.AccessValidator;
import com.sylatix.enterprise.application.security.core.validation.strategy.LocalValidationStrategy;
import com.sylatix.enterprise.application.security.identity.IdentityTokenProvider;
import com.sylatix.enterprise.application.security.servlet.certificate.LocalServletCertificateExtractor;
import com.sylatix.enterprise.application.security.servlet.certificate.ServletCertificateExtractor;
import com.sylatix.enterprise.application.security.servlet.filter.IdentityTokenPropagationFilter;
import com.sylatix.enterprise.application.security.servlet.filter.LocalTokenAuthenticationFilter;
import com.sylatix.enterprise.application.security.servlet.filter.TokenAuthenticationFilter;
import com.sylatix.enterprise.application.security.servlet.handler.TokenAccessDeniedHandler;
import com.sylatix.enterprise.application.security.servlet.handler.TokenAuthenticationEntryPoint;
import com.sylatix.enterprise.application.security.servlet.handler.TokenAuthenticationFailureHandler;
import com.sylatix.enterprise.application.security.servlet.provider.BearerAuthenticationProvider;
import com.sylatix.enterprise.application.security.servlet.provider.LocalAuthenticationProvider;
import com.sylatix.enterprise.application.security.servlet.provider.MtlsAuthenticationProvider;
import com.sylatix.enterprise.application.security.servlet.provider.PublicAuthenticationProvider;
import com.sylatix.enterprise.application.security.servlet.provider.SamlAuthenticationProvider;
import com.sylatix.enterprise.application.security.servlet.provider.UserJWSAuthenticationProvider;
import com.sylatix.enterprise.secure.request.core.properties.ApplicationProperties;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.boot.autoconfigure.AutoConfigureBefore;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.autoconfigure.condition.ConditionalOnWebApplication;
import org.springframework.boot.autoconfigure.security.servlet.SecurityAutoConfiguration;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;
import org.springframework.security.authentication.AuthenticationProvider;
import org.springframework.security.authentication.ProviderManager;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.config.http.SessionCreationPolicy;
import org.springframework.security.web.SecurityFilterChain;
import org.springframework.security.web.authentication.UsernamePasswordAuthenticationFilter;
import org.springframework.web.context.annotation.RequestScope;

/**
 * Puts the token authentication filter, its providers and handlers into Spring Security: every request is
 * authenticated, statelessly. With {@code application.frameworks.security.enabled=false} the local testing
 * variant takes the principal from the request headers and contacts no policy server.
 */
@Configuration
@AutoConfigureBefore(SecurityAutoConfiguration.class)
@ConditionalOnWebApplication(type = ConditionalOnWebApplication.Type.SERVLET)
@EnableConfigurationProperties(ApplicationProperties.class)
public class WebSecurityConfiguration {

    /**
     * ProviderManager tries the providers in the order passed, and the first provider that
     * supports the authentication and returns a result decides it, so the argument order here is
     * the order of precedence.
     */
    static SecurityFilterChain securityFilterChain(HttpSecurity http, TokenAuthenticationFilter authenticationFilter,
                                                   String applicationName, AuthenticationProvider... providers) throws Exception {
        authenticationFilter.setAuthenticationManager(new ProviderManager(providers));
        // the filter goes on with the chain itself once authenticated
        authenticationFilter.setAuthenticationSuccessHandler((request, response, authentication) -> { });
        // Failed authentications go to this handler, which is given the application name.
        authenticationFilter.setAuthenticationFailureHandler(new TokenAuthenticationFailureHandler(applicationName));

        // Spring Security neither creates nor uses an HttpSession here, so every request has to
        // carry its own credentials.
        http.sessionManagement().sessionCreationPolicy(SessionCreationPolicy.STATELESS);
        // CSRF protection stays on unless the constant turns it off; when on, state-changing
        // requests without a CSRF token are refused.
        if (!SecurityConstants.CSRF_ENABLED) {
            http.csrf().disable();
        }
        if (!SecurityConstants.FRAME_OPTIONS_ENABLED) {
            http.headers().frameOptions().disable();
        }
        // The filter takes the position of UsernamePasswordAuthenticationFilter in the chain.
        // Requests that reach authorization unauthenticated go to the entry point, and
        // authenticated requests that are refused go to the access denied handler.
        return http.addFilterAt(authenticationFilter, UsernamePasswordAuthenticationFilter.class)
                .authorizeRequests(requests -> requests.anyRequest().authenticated())
                .exceptionHandling(handling -> handling.authenticationEntryPoint(new TokenAuthenticationEntryPoint())
                        .accessDeniedHandler(new TokenAccessDeniedHandler(applicationName)))
                .build();
    }

    @Configuration
    @ConditionalOnProperty(prefix = "application.frameworks", name = "security.enabled", havingValue = "true", matchIfMissing = true)
    @Import({BearerAuthenticationProvider.class, SamlAuthenticationProvider.class, UserJWSAuthenticationProvider.class,
            MtlsAuthenticationProvider.class, PublicAuthenticationProvider.class})
    static class TokenSecurityConfiguration {

        @Bean
        public SecurityFilterChain tokenSecurityFilterChain(HttpSecurity http, RemoteSynchronizer remoteSynchronizer,
                                                            ApplicationProperties applicationProperties,
                                                            BearerAuthenticationProvider bearerAuthenticationProvider,
                                                            SamlAuthenticationProvider samlAuthenticationProvider,
                                                            UserJWSAuthenticationProvider userJWSAuthenticationProvider,
                                                            MtlsAuthenticationProvider mtlsAuthenticationProvider,
                                                            PublicAuthenticationProvider publicAuthenticationProvider) throws Exception {
            // The providers are passed in the order bearer, SAML, user JWS, mTLS and then public,
            // so the public provider is tried last.
            return securityFilterChain(http, new TokenAuthenticationFilter(new ServletCertificateExtractor(), remoteSynchronizer),
                    applicationProperties.getName(), bearerAuthenticationProvider, samlAuthenticationProvider,
                    userJWSAuthenticationProvider, mtlsAuthenticationProvider, publicAuthenticationProvider);
        }

        // A new instance is made for each HTTP request.
        @Bean
        @RequestScope
        public IdentityTokenProvider identityTokenProvider() {
            return new IdentityTokenProvider();
        }

        /**
         * A servlet filter of its own order: it runs after the security filter chain has authenticated the request and
         * inside the request scope of the {@link IdentityTokenProvider}.
         */
        @Bean
        public IdentityTokenPropagationFilter identityTokenPropagationFilter(ObjectProvider<IdentityTokenProvider> identityTokenProvider) {
            // An ObjectProvider is passed, so no request-scoped instance has to exist when this
            // singleton bean is created.
            return new IdentityTokenPropagationFilter(identityTokenProvider);
        }
    }

    /**
     * Active only for the exact value "false". Any value other than "true" or "false" matches
     * neither nested configuration, so neither chain is built.
     */
    @Configuration
    @ConditionalOnProperty(prefix = "application.frameworks", name = "security.enabled", havingValue = "false")
    static class LocalSecurityConfiguration {

        @Bean
        public SecurityFilterChain localSecurityFilterChain(HttpSecurity http, ApplicationProperties applicationProperties,
                                                            ObjectProvider<AuthoritiesService> authoritiesServiceProvider,
                                                            ObjectProvider<AuthenticationProviderService> authenticationProviderServiceProvider,
                                                            ObjectProvider<UserIdentityDetailsService> userIdentityDetailsServiceProvider) throws Exception {
            // The warning is printed once, when this chain bean is created.
            LocalTestingLogMessageUtil.printUsageWarning();
            // The local and the public provider share this single validator.
            AccessValidator localAccessValidator = new AccessValidator(new LocalValidationStrategy());
            // The filter gets no synchronizer, so nothing here loads policy or keys remotely; the
            // local provider is tried before the public one.
            return securityFilterChain(http, new LocalTokenAuthenticationFilter(new LocalServletCertificateExtractor()),
                    applicationProperties.getName(),
                    new LocalAuthenticationProvider(localAccessValidator, authoritiesServiceProvider,
                            authenticationProviderServiceProvider, userIdentityDetailsServiceProvider),
                    // requests without local principal headers are public
                    new PublicAuthenticationProvider(localAccessValidator, authenticationProviderServiceProvider,
                            userIdentityDetailsServiceProvider));
        }
    }
}
