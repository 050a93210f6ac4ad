/*
 * Checked exception, through SecurityContextException, for a membership problem; it carries a
 * message and the causing exception.
 */
package com.sylatix.enterprise.application.security.core.exception;

public class InvalidMembershipException extends SecurityContextException {

  private static final long serialVersionUID = 6124434138479807902L;

  public InvalidMembershipException(String message, Exception exception) {
    super(message, exception);
  }

}
