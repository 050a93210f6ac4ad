/*
 * Unchecked exception for token engine start-up failures; it is built either from a message or
 * from a causing exception, not from both together.
 */
package com.sylatix.enterprise.application.security.core.exception;

/**
 * runtime exceptions related to the token engine
 *
 */
public class TokenEngineInitializationException extends RuntimeException {

	private static final long serialVersionUID = 7720760721149680660L;

	public TokenEngineInitializationException(String message) {
		super(message);
	}

	public TokenEngineInitializationException(Exception exception) {
		super(exception);
	}

}
