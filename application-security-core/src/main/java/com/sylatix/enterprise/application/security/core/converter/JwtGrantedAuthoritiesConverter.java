/*
 * Builds Spring Security authorities for a request authenticated with a JWT in the auth header. It
 * first reads the grp, gdn and scp claims of the auth token. It then appends authorities from at
 * most one propagated identity: a propagated user JWT if present, otherwise a propagated SAML
 * assertion. Each claim value becomes one authority named with the shared authority prefix plus
 * the value, and values equal to not_available in any letter case are dropped.
 */
package com.sylatix.enterprise.application.security.core.converter;

import com.sylatix.enterprise.application.security.core.constants.ConverterConstants;
import com.sylatix.enterprise.application.security.core.token.ClaimsSetWrapper;
import com.sylatix.enterprise.application.security.core.token.saml.SAMLAttributeWrapper;
import com.sylatix.enterprise.application.security.core.validation.context.AuthenticationContext;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;

import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.authority.SimpleGrantedAuthority;
import org.springframework.util.StringUtils;

/**
 * The JWT Grant authoritiesConverter class implementation.
 */
public class JwtGrantedAuthoritiesConverter
        implements Converter<AuthenticationContext, Collection<GrantedAuthority>> {

    /**
     * Claims are read in this order, so grp authorities come first, then gdn, then scp; duplicates
     * across claims are kept.
     */
    private static final Collection<String> AUTHORITIES_CLAIM_NAMES = Arrays.asList("grp", "gdn", "scp");

    /**
     * Shared stateless delegates for the propagated identities; the user JWT converter reads only
     * the grp claim.
     */
    private static final Converter<ClaimsSetWrapper, Collection<GrantedAuthority>>
            USER_JWT_GRANTED_AUTHORITIES_CONVERTER = new UserJwtGrantedAuthoritiesConverter();
    private static final Converter<SAMLAttributeWrapper, Collection<GrantedAuthority>>
            SAML_AUTHORITIES_CONVERTER = new SamlGrantedAuthoritiesConverter();

    @Override
    public Collection<GrantedAuthority> convert(AuthenticationContext securityContext) throws ParseException {
        return extractAuthoritiesFromHeaders(securityContext);
    }

    /**
     * A string claim is split on single spaces, so "admin viewer" gives ["admin", "viewer"]; a
     * blank string, a missing claim or a value of any other type gives an empty list.
     */
    protected Collection<String> getAuthorities(String claimName, ClaimsSetWrapper claimsSetWrapper) {
        final Object authorities = claimsSetWrapper.getClaim(claimName);
        if (authorities instanceof String) {
            if (StringUtils.hasText((String) authorities)) {
                return Arrays.asList(((String) authorities).split(" "));
            } else {
                return Collections.emptyList();
            }
        }
        // A collection claim is returned as it is, without copying it or checking that its
        // elements are strings.
        if (authorities instanceof Collection) {
            return (Collection<String>) authorities;
        }
        return Collections.emptyList();
    }

    private Collection<GrantedAuthority> extractAuthoritiesFromHeaders(
            final AuthenticationContext securityContext) throws ParseException {
        /*
         * If identities have been propagated in the headers as JWS token then
         * GRANT_AUTHORITY
         * information from it along with that in Auth Header token.
         */

        final Collection<GrantedAuthority> headerAuthorities = convertJWTClaimSet(
                AUTHORITIES_CLAIM_NAMES, securityContext.getAuthJwtAttributes());

        // The propagated JWT takes precedence: when both a propagated JWT and propagated SAML
        // attributes are set, the SAML ones are ignored.
        if (securityContext.getPropagatedJwtAttributes() != null) {
            final Collection<GrantedAuthority> userJWSGrantedAuthorities =
                    USER_JWT_GRANTED_AUTHORITIES_CONVERTER.convert(securityContext.getPropagatedJwtAttributes());
            // headerAuthorities is the ArrayList built in convertJWTClaimSet, so addAll can grow
            // it.
            headerAuthorities.addAll(userJWSGrantedAuthorities);
        } else if (securityContext.getPropagatedSamlAttributes() != null) {
            final Collection<GrantedAuthority> userSAMLGrantedAuthorities =
                    SAML_AUTHORITIES_CONVERTER.convert(securityContext.getPropagatedSamlAttributes());
            headerAuthorities.addAll(userSAMLGrantedAuthorities);
        }
        return headerAuthorities;
    }

    /**
     * Returns a new mutable list on each call; a claim the token lacks adds nothing.
     */
    protected Collection<GrantedAuthority> convertJWTClaimSet(
            final Collection<String> claimNames, final ClaimsSetWrapper claimsSetWrapper) {
        final Collection<GrantedAuthority> grantedAuthorities = new ArrayList<>();
        for (String claimName : claimNames) {
            for (final String authority : getAuthorities(claimName, claimsSetWrapper)) {
                if (!authority.equalsIgnoreCase("not_available")) {
                    grantedAuthorities.add(new SimpleGrantedAuthority(ConverterConstants.AUTHORITY_PREFIX + authority));
                }
            }
        }
        return grantedAuthorities;
    }
}
