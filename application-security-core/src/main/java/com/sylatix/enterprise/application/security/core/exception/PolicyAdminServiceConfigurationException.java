package com.sylatix.enterprise.application.security.core.exception;

/**
 * Exception when policy admin service error has failed to get any policies
 *
 */
public class PolicyAdminServiceConfigurationException extends Exception {

	private static final long serialVersionUID = 4449334705041799823L;

	/**
	 * Checked exception carrying only a message; there is no constructor that takes a cause.
	 */
	public PolicyAdminServiceConfigurationException(String message) {
		super(message);
	}

}
