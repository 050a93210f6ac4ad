package com.sylatix.enterprise.application.security.core.exception;

/**
 * Exception thrown while Validating business inputs like systemIdentity and adminShortName
 *
 */
public class ValidationInputException extends RuntimeException {

	private static final long serialVersionUID = -7572846708653475660L;

	/**
	 * Unchecked, so input validation can fail from any method without declaring it.
	 */
	public ValidationInputException(String message) {
		super(message);
	}
}
