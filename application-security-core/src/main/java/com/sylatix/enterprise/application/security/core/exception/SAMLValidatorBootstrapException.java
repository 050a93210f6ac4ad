/*
 * Unchecked exception that only wraps a causing exception; it has no constructor that takes a
 * message of its own.
 */
package com.sylatix.enterprise.application.security.core.exception;

/**
 * Exception thrown while validating saml token
 *
 */
public class SAMLValidatorBootstrapException extends RuntimeException {

	private static final long serialVersionUID = -447322513524479659L;

	public SAMLValidatorBootstrapException(Exception exception) {
		super(exception);
	}

}
