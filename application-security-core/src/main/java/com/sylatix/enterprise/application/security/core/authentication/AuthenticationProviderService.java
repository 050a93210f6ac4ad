/*
 * Optional extra authentication step that runs after access validation passes; an implementation
 * rejects a request only by throwing AuthenticationException.
 */
package com.sylatix.enterprise.application.security.core.authentication;

import com.sylatix.enterprise.application.security.core.validation.context.AuthenticationContext;

import org.springframework.security.core.AuthenticationException;

public interface AuthenticationProviderService {

    void authenticate(AuthenticationContext authenticationContext) throws AuthenticationException;
}
