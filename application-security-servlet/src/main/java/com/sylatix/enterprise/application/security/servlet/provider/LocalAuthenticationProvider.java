/*
 * Builds a LocalAuthenticationToken from an authentication context in the same steps as the bearer
 * provider. The difference is that its base authorities come from the request details alone, not
 * from the whole context. Identity attributes from an optional user-identity service go to the
 * local principal converter, and an optional AuthoritiesService can add further authorities.
 * Unlike the bearer and mTLS providers, it carries no component annotation or validator qualifier,
 * so whoever constructs it chooses the AccessValidator.
 */
package com.sylatix.enterprise.application.security.servlet.provider;

import com.sylatix.enterprise.application.security.core.authentication.AuthPrincipal;
import com.sylatix.enterprise.application.security.core.authentication.AuthenticationProviderService;
import com.sylatix.enterprise.application.security.core.authentication.AuthoritiesService;
import com.sylatix.enterprise.application.security.core.authentication.UserIdentityDetailsService;
import com.sylatix.enterprise.application.security.core.authentication.token.LocalAuthenticationToken;
import com.sylatix.enterprise.application.security.core.common.request.RequestDetails;
import com.sylatix.enterprise.application.security.core.converter.Converter;
import com.sylatix.enterprise.application.security.core.converter.LocalGrantedAuthoritiesConverter;
import com.sylatix.enterprise.application.security.core.converter.LocalPrincipalConverter;
import com.sylatix.enterprise.application.security.core.converter.PrincipalConverter;
import com.sylatix.enterprise.application.security.core.converter.SimpleGrantedAuthoritiesConverter;
import com.sylatix.enterprise.application.security.core.validation.access.AccessValidator;
import com.sylatix.enterprise.application.security.core.validation.context.AuthenticationContext;

import java.text.ParseException;
import java.util.Collection;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.util.CollectionUtils;

/**
 * AuthenticationProvider which handles building of a LocalAuthenticationToken
 * if validation SUCCEEDS, else will throw {@link org.springframework.security.core.AuthenticationException}
 */
@Slf4j
public class LocalAuthenticationProvider extends AbstractAuthenticationProvider<LocalAuthenticationToken> {

    /**
     * Derives the base authorities solely from RequestDetails, not from the token details held in
     * the context.
     */
    private static final Converter<RequestDetails, Collection<GrantedAuthority>> AUTHORITIES_CONVERTER =
            new LocalGrantedAuthoritiesConverter();

    private static final PrincipalConverter PRINCIPAL_CONVERTER = new LocalPrincipalConverter();

    /**
     * Turns the strings from an AuthoritiesService into GrantedAuthority objects; it is static and
     * shared by every instance.
     */
    private static final Converter<Collection<String>, Collection<GrantedAuthority>> CUSTOM_AUTHORITIES_CONVERTER =
            new SimpleGrantedAuthoritiesConverter();

    /**
     * Resolved lazily in buildAuthenticatedToken, so the provider works whether or not an
     * AuthoritiesService bean exists.
     */
    private final ObjectProvider<AuthoritiesService> authoritiesServiceProvider;

    public LocalAuthenticationProvider(AccessValidator accessValidator,
                                       ObjectProvider<AuthoritiesService> authoritiesServiceProvider,
                                       ObjectProvider<AuthenticationProviderService> authenticationProviderServiceProvider,
                                       ObjectProvider<UserIdentityDetailsService> userIdentityDetailsServiceProvider) {

        super(accessValidator, authenticationProviderServiceProvider, userIdentityDetailsServiceProvider);
        this.authoritiesServiceProvider = authoritiesServiceProvider;
    }

    @Override
    protected LocalAuthenticationToken buildAuthenticatedToken(AuthenticationContext authenticationContext) throws ParseException {
        //here we can access from custom security filter if any or null
        Map<String, String> identityAttributes = executeUserIdentityDetailsService(authenticationContext);

        // The principal is built before the authorities because the AuthoritiesService receives it
        // alongside the context.
        AuthPrincipal authPrincipal = PRINCIPAL_CONVERTER.convert(authenticationContext, identityAttributes);

        // addAll is applied to this result below, so it must be mutable whenever custom
        // authorities are returned.
        Collection<GrantedAuthority> grantedAuthorities = AUTHORITIES_CONVERTER.convert(authenticationContext.getRequestDetails());

        AuthoritiesService authoritiesService = authoritiesServiceProvider.getIfAvailable();
        if (authoritiesService != null) {
            Collection<String> authorities = authoritiesService.getAuthorities(authenticationContext, authPrincipal);
            // CollectionUtils.isEmpty treats null like an empty collection, so a service may
            // return either to add nothing.
            if (!CollectionUtils.isEmpty(authorities)) {
                grantedAuthorities.addAll(CUSTOM_AUTHORITIES_CONVERTER.convert(authorities));
            }
        }

        // The token keeps the context's token and request details, paired with the resolved
        // principal and the merged authorities.
        return new LocalAuthenticationToken(authenticationContext.getTokenDetails(),
                                            authenticationContext.getRequestDetails(),
                                            authPrincipal,
                                            grantedAuthorities);
    }

    @Override
    public boolean supports(Class<?> authentication) {
        // Matches only the exact LocalAuthenticationToken class; subclasses are rejected.
        return authentication.equals(LocalAuthenticationToken.class);
    }
}
