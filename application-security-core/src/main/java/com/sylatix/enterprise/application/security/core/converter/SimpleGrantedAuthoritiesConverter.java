/*
 * Prefixes each given string with ROLE_ to make an authority, so "admin" becomes ROLE_admin; order
 * and duplicates are kept.
 */
package com.sylatix.enterprise.application.security.core.converter;

import java.util.ArrayList;
import java.util.Collection;

import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.authority.SimpleGrantedAuthority;

/**
 * Simple grant authorities converter class.
 */
public class SimpleGrantedAuthoritiesConverter
        implements Converter<Collection<String>, Collection<GrantedAuthority>> {

    /**
     * This literal prefix is separate from the shared authority constant used by the other
     * converters.
     */
    private static final String AUTHORITY_PREFIX = "ROLE_";

    @Override
    public Collection<GrantedAuthority> convert(final Collection<String> authorities) {
        final Collection<GrantedAuthority> grantedAuthorities = new ArrayList<>();

        // A null collection yields an empty list instead of an exception.
        if (authorities != null) {
            authorities.forEach(authority ->
                    grantedAuthorities.add(new SimpleGrantedAuthority(
                            AUTHORITY_PREFIX + authority)));
        }
        return grantedAuthorities;
    }

}
