/*
 * Checked exception, through SecurityContextException, for an audience problem; it carries a
 * message and the causing exception.
 */
package com.sylatix.enterprise.application.security.core.exception;

public class InvalidAudienceException extends SecurityContextException {

  private static final long serialVersionUID = -6463858045506389546L;

  public InvalidAudienceException(String message, Exception exception) {
    super(message, exception);
  }

}
