/*
 * Unchecked exception that extends Spring Security's AuthenticationException by way of
 * AuthenticationFilterValidationException; it carries only a message.
 */
package com.sylatix.enterprise.application.security.core.exception;

public class SamlAuthDisabledException extends AuthenticationFilterValidationException {

  private static final long serialVersionUID = -8524685078498253089L;

  public SamlAuthDisabledException(String message) {
    super(message);
  }

}
