package com.sylatix.enterprise.application.security.core.exception;

/**
 * Exception thrown when the endpoint is not present in policy endpoints
 *
 */
public class InvalidEndpointException extends SecurityContextException {

  private static final long serialVersionUID = -5074107785682927517L;

  /**
   * Both message and cause are required, and a catch of SecurityContextException covers it.
   */
  public InvalidEndpointException(String message, Exception exception) {
    super(message, exception);
  }

}
