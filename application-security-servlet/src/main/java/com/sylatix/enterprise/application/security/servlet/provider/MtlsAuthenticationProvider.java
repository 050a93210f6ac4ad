/*
 * Authenticates mutual-TLS requests; it is a Spring component that uses the access validator
 * qualified as mtlsAccessValidator. Building the final MtlsAuthenticationToken is delegated
 * entirely to MtlsAuthenticationTokenUtil, which receives the context and the optional
 * AuthoritiesService provider. The class itself only wires its dependencies and declares which
 * token class it supports.
 */
package com.sylatix.enterprise.application.security.servlet.provider;

import com.sylatix.enterprise.application.security.core.authentication.AuthenticationProviderService;
import com.sylatix.enterprise.application.security.core.authentication.AuthoritiesService;
import com.sylatix.enterprise.application.security.core.authentication.UserIdentityDetailsService;
import com.sylatix.enterprise.application.security.core.authentication.mtls.MtlsAuthenticationTokenUtil;
import com.sylatix.enterprise.application.security.core.authentication.token.MtlsAuthenticationToken;
import com.sylatix.enterprise.application.security.core.validation.access.AccessValidator;
import com.sylatix.enterprise.application.security.core.validation.context.AuthenticationContext;

import java.text.ParseException;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Slf4j
@Component
public class MtlsAuthenticationProvider extends AbstractAuthenticationProvider<MtlsAuthenticationToken> {

    /**
     * Kept only to pass on to the shared token utility; this class never resolves it itself.
     */
    private final ObjectProvider<AuthoritiesService> authoritiesServiceProvider;

    public MtlsAuthenticationProvider(@Qualifier("mtlsAccessValidator") AccessValidator accessValidator,
                                      ObjectProvider<AuthoritiesService> authoritiesServiceProvider,
                                      ObjectProvider<AuthenticationProviderService> authenticationProviderServiceProvider,
                                      ObjectProvider<UserIdentityDetailsService> userIdentityDetailsServiceProvider) {

        super(accessValidator, authenticationProviderServiceProvider, userIdentityDetailsServiceProvider);
        this.authoritiesServiceProvider = authoritiesServiceProvider;
    }

    @Override
    protected MtlsAuthenticationToken buildAuthenticatedToken(AuthenticationContext authenticationContext) throws ParseException {
        // The provider object is passed on rather than a resolved service, leaving the utility to
        // decide whether an AuthoritiesService is present.
        return MtlsAuthenticationTokenUtil.buildAuthenticatedToken(authenticationContext, authoritiesServiceProvider);
    }

    @Override
    public boolean supports(Class<?> authentication) {
        // Exact class match, so Spring routes only MtlsAuthenticationToken requests to this
        // provider.
        return authentication.equals(MtlsAuthenticationToken.class);
    }
}
