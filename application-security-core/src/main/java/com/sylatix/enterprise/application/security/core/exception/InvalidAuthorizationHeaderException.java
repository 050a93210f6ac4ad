package com.sylatix.enterprise.application.security.core.exception;

/**
 * runtime exceptions related to the <code> Authorization Header </code> of a request
 *
 */
public class InvalidAuthorizationHeaderException extends AuthenticationFilterValidationException {

	private static final long serialVersionUID = -3656359718502075309L;

	/**
	 * Handlers that catch Spring's AuthenticationException also catch this header failure, since
	 * it is a subtype.
	 */
	public InvalidAuthorizationHeaderException(String message) {
		super(message);
	}

	public InvalidAuthorizationHeaderException(String message, Throwable t) {
		super(message, t);
	}

}
