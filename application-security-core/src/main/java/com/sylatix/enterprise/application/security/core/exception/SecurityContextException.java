package com.sylatix.enterprise.application.security.core.exception;

/**
 * Exception when unable to setup security context for current thread.
 *
 */
public class SecurityContextException extends Exception {


	private static final long serialVersionUID = 14613700287385245L;

	public SecurityContextException(String message) {
		super(message);
	}

	/**
	 * Parent of the audience, endpoint, membership, signature, thumbprint and consumer exceptions.
	 */
	public SecurityContextException(String message, Throwable throwable) {
		super(message, throwable);
	}

}
