package com.sylatix.enterprise.application.security.core.exception;

/**
 * Runtime exception thrown when a xml policy file is not present
 */
public class PolicyNotAvailableException extends AuthenticationFilterValidationException {

	private static final long serialVersionUID = -4313035606555487114L;

	/**
	 * Unchecked through Spring's AuthenticationException, so methods need not declare it.
	 */
	public PolicyNotAvailableException(String message) {
		super(message);
	}

}
