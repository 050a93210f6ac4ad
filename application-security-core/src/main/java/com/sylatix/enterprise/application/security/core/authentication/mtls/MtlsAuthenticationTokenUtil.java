/*
 * Builds the authenticated MtlsAuthenticationToken for a request that has passed validation. The
 * principal comes from MtlsPrincipalConverter, and authorities come from an optional
 * AuthoritiesService, converted to GrantedAuthority objects. Both are packaged with the context's
 * token and request details. The principal must be built first because the authorities service
 * receives it. The two converters are shared static instances.
 */
package com.sylatix.enterprise.application.security.core.authentication.mtls;

import com.sylatix.enterprise.application.security.core.authentication.AuthPrincipal;
import com.sylatix.enterprise.application.security.core.authentication.AuthoritiesService;
import com.sylatix.enterprise.application.security.core.authentication.token.MtlsAuthenticationToken;
import com.sylatix.enterprise.application.security.core.converter.Converter;
import com.sylatix.enterprise.application.security.core.converter.MtlsPrincipalConverter;
import com.sylatix.enterprise.application.security.core.converter.PrincipalConverter;
import com.sylatix.enterprise.application.security.core.converter.SimpleGrantedAuthoritiesConverter;
import com.sylatix.enterprise.application.security.core.validation.context.AuthenticationContext;

import java.text.ParseException;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.util.CollectionUtils;

public class MtlsAuthenticationTokenUtil {

    private MtlsAuthenticationTokenUtil() {
        // utility class
    }

    private static final Converter<Collection<String>, Collection<GrantedAuthority>> CUSTOM_AUTHORITIES_CONVERTER
            = new SimpleGrantedAuthoritiesConverter();
    private static final PrincipalConverter PRINCIPAL_CONVERTER = new MtlsPrincipalConverter();

    /**
     * The principal converter receives a fresh empty map as its second argument, so no entries are
     * supplied to it from here.
     */
    public static MtlsAuthenticationToken buildAuthenticatedToken(
            AuthenticationContext authenticationContext, ObjectProvider<AuthoritiesService> authoritiesServiceProvider)
            throws ParseException {
        // build principal
        AuthPrincipal authPrincipal = PRINCIPAL_CONVERTER.convert(authenticationContext, new HashMap<>());
        // get authorities
        Collection<GrantedAuthority> grantedAuthorities = new HashSet<>();
        // Looked up on each call; when no bean exists, the token is issued with an empty authority
        // set.
        final AuthoritiesService authoritiesService = authoritiesServiceProvider.getIfAvailable();
        if(authoritiesService != null) {
            final Collection<String> authorities = authoritiesService
                    .getAuthorities(authenticationContext, authPrincipal);
            // CollectionUtils.isEmpty treats null as empty, so a null result adds nothing. addAll
            // into the HashSet keeps equal converted authorities only once.
            if (!CollectionUtils.isEmpty(authorities)) {
                grantedAuthorities.addAll(CUSTOM_AUTHORITIES_CONVERTER.convert(authorities));
            }
        }
        // The token always receives a non-null authorities set, possibly empty.
        return new MtlsAuthenticationToken(authenticationContext.getTokenDetails(),
                authenticationContext.getRequestDetails(), authPrincipal, grantedAuthorities);
    }
}
