package com.sylatix.enterprise.application.security.core.exception;

/**
 * Exception thrown when the certificate information is not valid
 */
public class InvalidCertificateInformationException extends AuthenticationFilterValidationException {

	private static final long serialVersionUID = -7177320554110509438L;

	/**
	 * Message only, with no cause; it is caught wherever AuthenticationFilterValidationException
	 * is caught.
	 */
	public InvalidCertificateInformationException(String message) {
		super(message);
	}
}
