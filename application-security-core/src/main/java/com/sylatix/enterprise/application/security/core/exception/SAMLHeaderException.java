package com.sylatix.enterprise.application.security.core.exception;

/**
 * Exception thrown while creating saml header
 *
 */
public class SAMLHeaderException extends Exception {

	/**
	 * Checked and message only, so callers must handle header build failures.
	 */
	private static final long serialVersionUID = -8128687046803830052L;

	public SAMLHeaderException(String message) {
		super(message);
	}
}
