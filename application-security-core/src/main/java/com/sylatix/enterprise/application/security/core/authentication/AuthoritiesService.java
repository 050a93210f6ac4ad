/*
 * Supplies authority names for an authenticated principal; callers convert them to
 * GrantedAuthority objects and treat a null or empty result as no authorities.
 */
package com.sylatix.enterprise.application.security.core.authentication;

import com.sylatix.enterprise.application.security.core.validation.context.AuthenticationContext;

import java.util.Collection;

import org.springframework.security.core.AuthenticationException;

public interface AuthoritiesService {

    Collection<String> getAuthorities(AuthenticationContext context, AuthPrincipal principal)
            throws AuthenticationException;
}
