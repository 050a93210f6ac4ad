/*
 * Authenticates user JWS tokens through the inherited authentication flow, with no enable switch
 * of its own. Its buildAuthenticatedToken override builds the principal from the context and from
 * any attributes the optional user identity service returns. It takes base authorities from the
 * JWT claims and appends extra authorities from an optional authorities service when that service
 * returns any. The converters are static, so every instance shares them.
 */
package com.sylatix.enterprise.application.security.servlet.provider;

import com.sylatix.enterprise.application.security.core.authentication.AuthPrincipal;
import com.sylatix.enterprise.application.security.core.authentication.AuthenticationProviderService;
import com.sylatix.enterprise.application.security.core.authentication.AuthoritiesService;
import com.sylatix.enterprise.application.security.core.authentication.UserIdentityDetailsService;
import com.sylatix.enterprise.application.security.core.authentication.token.UserJWSAuthenticationToken;
import com.sylatix.enterprise.application.security.core.converter.Converter;
import com.sylatix.enterprise.application.security.core.converter.PrincipalConverter;
import com.sylatix.enterprise.application.security.core.converter.SimpleGrantedAuthoritiesConverter;
import com.sylatix.enterprise.application.security.core.converter.UserJwtGrantedAuthoritiesConverter;
import com.sylatix.enterprise.application.security.core.converter.UserJwtPrincipalConverter;
import com.sylatix.enterprise.application.security.core.token.ClaimsSetWrapper;
import com.sylatix.enterprise.application.security.core.validation.access.AccessValidator;
import com.sylatix.enterprise.application.security.core.validation.context.AuthenticationContext;

import java.text.ParseException;
import java.util.Collection;
import java.util.Map;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.stereotype.Component;
import org.springframework.util.CollectionUtils;

/**
 * User JWS Token Security authentication provider authenticating
 * User JWS tokens.
 */
@Component
public class UserJWSAuthenticationProvider extends AbstractAuthenticationProvider<UserJWSAuthenticationToken> {
	
	/**
	 * Converters shared across all instances and requests; the claims-based authorities converter
	 * must return a modifiable collection, because addAll appends to it below.
	 */
	private static final Converter<ClaimsSetWrapper, Collection<GrantedAuthority>> AUTHORITIES_CONVERTER = new UserJwtGrantedAuthoritiesConverter();
	private static final Converter<Collection<String>, Collection<GrantedAuthority>> CUSTOM_AUTHORITIES_CONVERTER = new SimpleGrantedAuthoritiesConverter();
	private static final PrincipalConverter PRINCIPAL_CONVERTER = new UserJwtPrincipalConverter();
	
	/**
	 * When no AuthoritiesService bean is defined, getIfAvailable returns null and only the
	 * claim-derived authorities are used.
	 */
	private final ObjectProvider<AuthoritiesService> authoritiesServiceProvider;

	/**
	 * The access validator bean is selected by the userJWSAccessValidator qualifier; the remaining
	 * providers go to the base class unchanged.
	 */
	public UserJWSAuthenticationProvider(@Qualifier("userJWSAccessValidator") AccessValidator accessValidator, 
			ObjectProvider<AuthoritiesService> authoritiesServiceProvider,
			ObjectProvider<AuthenticationProviderService> authenticationProviderServiceProvider,
            ObjectProvider<UserIdentityDetailsService> userIdentityDetailsServiceProvider) {
		super(accessValidator, authenticationProviderServiceProvider, userIdentityDetailsServiceProvider);
		this.authoritiesServiceProvider = authoritiesServiceProvider;
	}

	/**
     * Builds processed, authenticated User JWS token
     *
     * @param authenticationContext parsed request with User JWS claims
     * @return Authenticated User JWS token
     * @throws ParseException 
     */
	@Override
    protected UserJWSAuthenticationToken buildAuthenticatedToken(AuthenticationContext authenticationContext) throws ParseException {
		final Map<String, String> identityAttributes = executeUserIdentityDetailsService(authenticationContext);
		// The principal is built before the authorities because the authorities service receives
		// it as an argument.
		final AuthPrincipal authPrincipal = PRINCIPAL_CONVERTER.convert(authenticationContext, identityAttributes);
		// Base authorities come from the JWT attributes held in the context.
		final Collection<GrantedAuthority> grantedAuthorities = AUTHORITIES_CONVERTER.convert(authenticationContext.getAuthJwtAttributes());
	
		final AuthoritiesService authoritiesService = authoritiesServiceProvider.getIfAvailable();
		if (authoritiesService != null) {
			final Collection<String> authorities = authoritiesService.getAuthorities(authenticationContext, authPrincipal);		
			// A null or empty result adds nothing. For example, claim authorities [X] plus a
			// service result of [Y, Z] yield X, Y and Z on the token.
			if (!CollectionUtils.isEmpty(authorities)) {		
				grantedAuthorities.addAll(CUSTOM_AUTHORITIES_CONVERTER.convert(authorities));
			}
		}
 
        return new UserJWSAuthenticationToken(authenticationContext.getTokenDetails(), 
        		authenticationContext.getRequestDetails(),
        		authPrincipal,
        		grantedAuthorities);
	}

    /**
    * Is provider can provide an authentication for specified token class
    *
    * @param authentication token class to check
    * @return is provider can provide an authentication for specified token class
    */
	@Override
    public boolean supports(Class<?> authentication) {
        // Uses exact class equality, so only UserJWSAuthenticationToken itself is handled, not its
        // subclasses.
        return authentication.equals(UserJWSAuthenticationToken.class);
    }
}
