/*
 * Adapts the shared authentication manager to Spring Security's AuthenticationProvider contract
 * for servlet applications. Each subclass picks an AccessValidator and supplies
 * buildAuthenticatedToken and supports. The authenticate method hands every request to the
 * inherited authenticateRequest, which returns a token of the subclass's type T.
 */
package com.sylatix.enterprise.application.security.servlet.provider;

import com.sylatix.enterprise.application.security.core.authentication.AuthenticationProviderService;
import com.sylatix.enterprise.application.security.core.authentication.UserIdentityDetailsService;
import com.sylatix.enterprise.application.security.core.authentication.manager.AbstractAuthenticationManager;
import com.sylatix.enterprise.application.security.core.authentication.token.AbstractSecurityToken;
import com.sylatix.enterprise.application.security.core.validation.access.AccessValidator;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.security.authentication.AuthenticationProvider;
import org.springframework.security.core.Authentication;

/**
 * Base class which provides high level functionality for UserDetails service and also
 * handles building of a servlet specific Authentication.
 *
 * @param <T> servlet specific authentication object which class must extend
 *            AbstractSecurityToken
 */
public abstract class AbstractAuthenticationProvider<T extends AbstractSecurityToken> extends AbstractAuthenticationManager<T> implements
        AuthenticationProvider {

    /**
     * The services arrive as ObjectProviders, so each may be absent, and they are passed to the
     * base manager unchanged.
     */
    protected AbstractAuthenticationProvider(AccessValidator accessValidator,
                                             ObjectProvider<AuthenticationProviderService> authenticationProviderServiceProvider,
                                             ObjectProvider<UserIdentityDetailsService> userIdentityDetailsServiceProvider) {

        super(accessValidator, authenticationProviderServiceProvider, userIdentityDetailsServiceProvider);
    }

    @Override
    public T authenticate(Authentication authentication) {
        // The return type is narrowed from Authentication to T; Spring's ProviderManager only
        // calls this method for classes that supports accepts.
        return super.authenticateRequest(authentication);
    }
}
