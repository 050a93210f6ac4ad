/*
 * Reads authorities from a propagated user JWT by reusing the JWT converter's claim handling on
 * the grp claim only. As a result, gdn and scp are ignored and not_available values are dropped.
 */
package com.sylatix.enterprise.application.security.core.converter;

import com.sylatix.enterprise.application.security.core.token.ClaimsSetWrapper;

import java.util.Collection;
import java.util.Collections;

import org.springframework.security.core.GrantedAuthority;

/**
 * UserJwtGrantedAuthoritiesConverter.
 */
public class UserJwtGrantedAuthoritiesConverter implements Converter<ClaimsSetWrapper, Collection<GrantedAuthority>> {
    /**
     * Only convertJWTClaimSet is used, and it needs no instance state.
     */
    private static final JwtGrantedAuthoritiesConverter JWT_GRANTED_AUTHORITIES_CONVERTER =
            new JwtGrantedAuthoritiesConverter();
    @Override
    public Collection<GrantedAuthority> convert(final ClaimsSetWrapper claimsSetWrapper) {
        return JWT_GRANTED_AUTHORITIES_CONVERTER
                .convertJWTClaimSet(Collections.singleton("grp"), claimsSetWrapper);
    }
}
