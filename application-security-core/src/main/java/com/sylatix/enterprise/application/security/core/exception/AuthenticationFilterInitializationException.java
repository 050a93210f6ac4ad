/*
 * Unchecked exception for failures while setting up an authentication filter; it wraps the causing
 * exception, with an optional message put in front of it.
 */
package com.sylatix.enterprise.application.security.core.exception;

public class AuthenticationFilterInitializationException extends RuntimeException {

	private static final long serialVersionUID = 6187322228937006114L;

	public AuthenticationFilterInitializationException(Exception exception) {
		super(exception);
	}

	public AuthenticationFilterInitializationException(String message, Exception exception) {
		super(message, exception);
	}
}
