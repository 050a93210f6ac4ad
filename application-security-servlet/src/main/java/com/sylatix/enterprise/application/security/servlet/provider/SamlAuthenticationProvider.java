/*
 * Authenticates SAML tokens for servlet requests. It rejects them at once when SAML is not enabled
 * in the configuration, and otherwise hands them to the inherited authentication flow. The
 * overridden buildAuthenticatedToken turns an AuthenticationContext into the authenticated token.
 * It merges attributes from the optional user identity service into a principal, derives
 * authorities from the SAML attributes, and appends extra authorities from an optional authorities
 * service. The converters are static, so every instance shares them.
 */
package com.sylatix.enterprise.application.security.servlet.provider;

import com.sylatix.enterprise.application.security.core.authentication.AuthPrincipal;
import com.sylatix.enterprise.application.security.core.authentication.AuthenticationProviderService;
import com.sylatix.enterprise.application.security.core.authentication.AuthoritiesService;
import com.sylatix.enterprise.application.security.core.authentication.UserIdentityDetailsService;
import com.sylatix.enterprise.application.security.core.authentication.token.SamlAuthenticationToken;
import com.sylatix.enterprise.application.security.core.common.request.RequestDetails;
import com.sylatix.enterprise.application.security.core.config.SAMLProperties;
import com.sylatix.enterprise.application.security.core.converter.Converter;
import com.sylatix.enterprise.application.security.core.converter.PrincipalConverter;
import com.sylatix.enterprise.application.security.core.converter.SamlGrantedAuthoritiesConverter;
import com.sylatix.enterprise.application.security.core.converter.SamlPrincipalConverter;
import com.sylatix.enterprise.application.security.core.converter.SimpleGrantedAuthoritiesConverter;
import com.sylatix.enterprise.application.security.core.exception.SamlAuthDisabledException;
import com.sylatix.enterprise.application.security.core.token.saml.SAMLAttributeWrapper;
import com.sylatix.enterprise.application.security.core.validation.access.AccessValidator;
import com.sylatix.enterprise.application.security.core.validation.context.AuthenticationContext;

import java.text.ParseException;
import java.util.Collection;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.stereotype.Component;
import org.springframework.util.CollectionUtils;

/**
 * SAML Security authentication provider authenticating
 * SAML tokens.
 */
@Slf4j
@Component
public class SamlAuthenticationProvider extends AbstractAuthenticationProvider<SamlAuthenticationToken> {
	
	/**
	 * These converters keep no per-request fields here and are shared across all instances and
	 * requests. The authorities converter's result is later extended with addAll, so it must
	 * return a modifiable collection.
	 */
	private static final Converter<SAMLAttributeWrapper, Collection<GrantedAuthority>> AUTHORITIES_CONVERTER = new SamlGrantedAuthoritiesConverter();
	private static final Converter<Collection<String>, Collection<GrantedAuthority>> CUSTOM_AUTHORITIES_CONVERTER = new SimpleGrantedAuthoritiesConverter();
	private static final PrincipalConverter PRINCIPAL_CONVERTER = new SamlPrincipalConverter();
	
	/**
	 * Consulted on each authenticate call for the enabled flag.
	 */
	private final SAMLProperties samlProperties;
	/**
	 * Held as an ObjectProvider so the authorities service stays optional: getIfAvailable yields
	 * null when no such bean is defined, and the extra-authorities step is then skipped.
	 */
	private final ObjectProvider<AuthoritiesService> authoritiesServiceProvider;

	/**
	 * The access validator is chosen by the samlAccessValidator qualifier, so a bean with that
	 * name must exist; the validator and the two service providers go to the base class.
	 */
	public SamlAuthenticationProvider(@Qualifier("samlAccessValidator") AccessValidator accessValidator, 
			ObjectProvider<AuthoritiesService> authoritiesServiceProvider,
            SAMLProperties samlProperties,
            ObjectProvider<AuthenticationProviderService> authenticationProviderServiceProvider,
            ObjectProvider<UserIdentityDetailsService> userIdentityDetailsServiceProvider) {
		super(accessValidator, authenticationProviderServiceProvider, userIdentityDetailsServiceProvider);
	    this.samlProperties = samlProperties;
	    this.authoritiesServiceProvider = authoritiesServiceProvider;
	}

	@Override
    public SamlAuthenticationToken authenticate(Authentication authentication) {
        // Boolean.TRUE.equals treats a null flag like false, so SAML must be explicitly enabled
        // before control reaches the base class.
        if (!Boolean.TRUE.equals(samlProperties.getEnabled())) {
            // These casts assume the token's details are a RequestDetails; supports limits this
            // provider to SamlAuthenticationToken itself.
            final SamlAuthenticationToken samlAuthenticationToken = (SamlAuthenticationToken) authentication;
            final RequestDetails requestDetails = (RequestDetails) samlAuthenticationToken.getDetails();
            // For example, a GET to /api/orders produces "Failed to authenticate GET request for
            // /api/orders as SAML auth is disabled."
            final String errorMessage = "Failed to authenticate " + requestDetails.getMethod() + " request for " 
            		+ requestDetails.getRequestUri() + " as SAML auth is disabled.";
            log.debug(errorMessage);
            throw new SamlAuthDisabledException(errorMessage);
        }
        return super.authenticate(authentication);
    }

	/**
     * Builds processed, authenticated SAML token
     *
     * @param authenticationContext parsed request with SAML attributes
     * @return Authenticated SAML token
     * @throws ParseException 
     */
	@Override
    protected SamlAuthenticationToken buildAuthenticatedToken(AuthenticationContext authenticationContext) throws ParseException {
		final Map<String, String> identityAttributes = executeUserIdentityDetailsService(authenticationContext);
		
		// Authorities derived from the SAML attributes form the base set, which the custom
		// authorities below may extend.
		final Collection<GrantedAuthority> grantedAuthorities = AUTHORITIES_CONVERTER.convert(authenticationContext.getAuthSamlAttributes());
		
		final AuthPrincipal authPrincipal = PRINCIPAL_CONVERTER.convert(authenticationContext, identityAttributes);
		final AuthoritiesService authoritiesService = authoritiesServiceProvider.getIfAvailable();
		if (authoritiesService != null) {
			final Collection<String> authorities = authoritiesService.getAuthorities(authenticationContext, authPrincipal);		
			// isEmpty covers both null and empty results, leaving the SAML-derived authorities
			// unchanged. Otherwise the strings are converted and appended, so SAML authority A
			// plus a service result of [B] gives a token carrying A and B.
			if (!CollectionUtils.isEmpty(authorities)) {		
				grantedAuthorities.addAll(CUSTOM_AUTHORITIES_CONVERTER.convert(authorities));
			}
		}
 
        // The new token carries the context's token and request details together with the merged
        // principal and authorities.
        return new SamlAuthenticationToken(authenticationContext.getTokenDetails(), 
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
        // Uses exact class equality, so subclasses of SamlAuthenticationToken are not supported.
        return authentication.equals(SamlAuthenticationToken.class);
    }
}
