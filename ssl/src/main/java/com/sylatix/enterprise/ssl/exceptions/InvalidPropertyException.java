package com.sylatix.enterprise.ssl.exceptions;

/**
 * Exception that is thrown when an invalid property is identified.
 */
public class InvalidPropertyException extends RuntimeException {

    /**
	 * Constructor with a custom message.
	 * 
	 * @param message The custom message that will be displayed.
	 */
	public InvalidPropertyException(String message) {
		// Unchecked, so callers need not declare it; the message is the only detail carried.
		super(message);
	}

	private static final long serialVersionUID = -5195127363405593349L;

}
