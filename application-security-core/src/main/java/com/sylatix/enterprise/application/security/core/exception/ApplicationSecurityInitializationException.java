package com.sylatix.enterprise.application.security.core.exception;

/**
 * Exception thrown when configuration utilized for Endpoint Category and Url prefix is not valid
 * while reading in the application
 *
 */
public class ApplicationSecurityInitializationException extends RuntimeException {

  /**
   * @param errorMessage Exception message
   */
  public ApplicationSecurityInitializationException(String errorMessage) {
    // Unchecked and carries only a message, with no cause attached to it.
    super(errorMessage);
  }

}
