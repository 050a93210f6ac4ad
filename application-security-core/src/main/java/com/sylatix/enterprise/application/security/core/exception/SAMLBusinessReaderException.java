package com.sylatix.enterprise.application.security.core.exception;

/**
 * Exception thrown while reading the xml file for policy administration
 *
 */
public class SAMLBusinessReaderException extends RuntimeException {

	private static final long serialVersionUID = -2744163165713062306L;

	/**
	 * The wrapping form keeps the cause; the message form is for failures that have none.
	 */
	public SAMLBusinessReaderException(Exception exception) {
		super(exception);
	}

	public SAMLBusinessReaderException(String message) {
		super(message);
	}
}
