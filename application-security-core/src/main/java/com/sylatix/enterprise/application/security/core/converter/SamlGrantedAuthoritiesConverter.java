/*
 * Maps each membership of a SAML assertion to an authority named with the shared authority prefix
 * plus the membership, keeping their order. Unlike the JWT claim path, no not_available values are
 * filtered out.
 */
package com.sylatix.enterprise.application.security.core.converter;

import com.sylatix.enterprise.application.security.core.constants.ConverterConstants;
import com.sylatix.enterprise.application.security.core.token.saml.SAMLAttributeWrapper;

import java.util.ArrayList;
import java.util.Collection;

import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.authority.SimpleGrantedAuthority;

/**
 * The SAML granted roles converter class.
 */
public class SamlGrantedAuthoritiesConverter implements Converter<SAMLAttributeWrapper, Collection<GrantedAuthority>> {

    @Override
    public Collection<GrantedAuthority> convert(final SAMLAttributeWrapper samlAttributeWrapper) {
        final Collection<GrantedAuthority> grantedAuthorities = new ArrayList<>();
        // getMembership must return a non-null collection, because it is iterated directly.
        samlAttributeWrapper.getMembership().forEach(membership ->
                grantedAuthorities.add(new SimpleGrantedAuthority(ConverterConstants.AUTHORITY_PREFIX + membership)));
        return grantedAuthorities;
    }
}
