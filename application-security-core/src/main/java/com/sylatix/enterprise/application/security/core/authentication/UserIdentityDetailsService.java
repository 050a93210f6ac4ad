/*
 * Supplies extra identity attributes for an authentication context; the manager substitutes an
 * empty map when no implementation exists or the result is null or empty.
 */
package com.sylatix.enterprise.application.security.core.authentication;

import com.sylatix.enterprise.application.security.core.validation.context.AuthenticationContext;

import java.util.Map;

import org.springframework.security.core.AuthenticationException;

public interface UserIdentityDetailsService {

    Map<String, String> getIdentityAttributes(AuthenticationContext authenticationContext)
            throws AuthenticationException;
}
