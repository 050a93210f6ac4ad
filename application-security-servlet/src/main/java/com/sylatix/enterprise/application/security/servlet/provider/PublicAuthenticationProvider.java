/*
 * Authenticates requests on public routes, using the access validator qualified as
 * publicAccessValidator. It replaces the inherited authentication-service step with a no-op, so no
 * external authentication service is consulted. Its token builder also skips the user-identity
 * service: the principal converter gets an empty attribute map and the resulting token carries no
 * authorities. Only the exact PublicAuthenticationToken class is accepted.
 */
package com.sylatix.enterprise.application.security.servlet.provider;

import com.sylatix.enterprise.application.security.core.authentication.AuthPrincipal;
import com.sylatix.enterprise.application.security.core.authentication.AuthenticationProviderService;
import com.sylatix.enterprise.application.security.core.authentication.UserIdentityDetailsService;
import com.sylatix.enterprise.application.security.core.authentication.token.PublicAuthenticationToken;
import com.sylatix.enterprise.application.security.core.converter.PrincipalConverter;
import com.sylatix.enterprise.application.security.core.converter.PublicPrincipalConverter;
import com.sylatix.enterprise.application.security.core.validation.access.AccessValidator;
import com.sylatix.enterprise.application.security.core.validation.context.AuthenticationContext;

import java.text.ParseException;
import java.util.Collections;
import java.util.HashMap;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Slf4j
@Component
public class PublicAuthenticationProvider extends AbstractAuthenticationProvider<PublicAuthenticationToken> {

    private static final PrincipalConverter PRINCIPAL_CONVERTER = new PublicPrincipalConverter();

    public PublicAuthenticationProvider(@Qualifier("publicAccessValidator") AccessValidator accessValidator,
                                        ObjectProvider<AuthenticationProviderService> authenticationProviderServiceProvider,
                                        ObjectProvider<UserIdentityDetailsService> userIdentityDetailsServiceProvider) {

        super(accessValidator, authenticationProviderServiceProvider, userIdentityDetailsServiceProvider);
    }

    @Override
    protected PublicAuthenticationToken buildAuthenticatedToken(AuthenticationContext authenticationContext) throws ParseException {
        // A fresh empty map is passed instead of calling executeUserIdentityDetailsService, so a
        // configured UserIdentityDetailsService is never consulted for public requests.
        AuthPrincipal authPrincipal = PRINCIPAL_CONVERTER.convert(authenticationContext, new HashMap<>());

        // Authorities are an empty immutable list, so the public token grants no authorities at
        // all.
        return new PublicAuthenticationToken(authenticationContext.getTokenDetails(),
                                             authenticationContext.getRequestDetails(),
                                             authPrincipal,
                                             Collections.emptyList());
    }

    /**
     * Overridden so that no external authentication service is called for public requests.
     *
     * @param authenticationContext An authentication context
     */
    @Override
    protected void executeAuthenticationService(AuthenticationContext authenticationContext) {
        //intentionally empty for public authentication
    }

    @Override
    public boolean supports(Class<?> authentication) {

        // Exact class equality, so only PublicAuthenticationToken requests reach this provider.
        return authentication.equals(PublicAuthenticationToken.class);
    }
}
