package com.sylatix.enterprise.application.security.core.exception;

import org.springframework.security.core.AuthenticationException;

/**
 * Filter Authentication validation exception, used to provide good error
 * messages when something isn't configured correctly.
 *
 */
public class AuthenticationFilterValidationException extends AuthenticationException {


	private static final long serialVersionUID = 4430246993121532345L;

	/**
	 * As a Spring Security AuthenticationException, it can be handled by the framework's
	 * authentication failure handling rather than as a generic error.
	 */
	public AuthenticationFilterValidationException(String message) {
		super(message);
	}

	public AuthenticationFilterValidationException(String msg, Throwable t) {
		super(msg, t);
	}
}
