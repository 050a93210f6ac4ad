/*
 * Checked exception that only wraps a causing exception.
 */
package com.sylatix.enterprise.application.security.core.exception;

/**
 * Exception thrown while verifying token
 *
 */
public class TokenVerificationException extends Exception {

	private static final long serialVersionUID = -546504802797171851L;

	public TokenVerificationException(Exception exp) {
		super(exp);
	}
}
