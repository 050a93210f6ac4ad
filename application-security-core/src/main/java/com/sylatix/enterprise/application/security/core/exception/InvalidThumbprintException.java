/*
 * Checked exception, through SecurityContextException, for a thumbprint problem; it carries a
 * message and the causing exception.
 */
package com.sylatix.enterprise.application.security.core.exception;

public class InvalidThumbprintException extends SecurityContextException {

  private static final long serialVersionUID = 7953422736426804238L;

  public InvalidThumbprintException(String message, Exception exception) {
    super(message, exception);
  }

}
