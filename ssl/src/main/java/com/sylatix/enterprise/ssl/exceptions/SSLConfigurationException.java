package com.sylatix.enterprise.ssl.exceptions;

import org.springframework.web.client.RestClientException;

/**
 * Exception signalling that the SSL layer could not be configured.
 */
public class SSLConfigurationException extends RestClientException {

	/**
	 * Constructor that displays only a message.
	 * 
	 * @param message This is the custom message displayed.
	 */
	public SSLConfigurationException(String message) {
        // Extends RestClientException, so handlers that catch Spring's REST client errors also
        // receive SSL setup failures.
        super(message);
    }

	/**
	 * Constructor that displays a message and provide a root cause exception.
	 * 
	 * @param message This is the custom message displayed.
	 * @param e Exception that caused this error.
	 */
	public SSLConfigurationException(String message, Exception e) {
        // Keeps the root cause so it shows in the stack trace.
        super(message, e);
    }

	private static final long serialVersionUID = -561239238752137883L;
}
