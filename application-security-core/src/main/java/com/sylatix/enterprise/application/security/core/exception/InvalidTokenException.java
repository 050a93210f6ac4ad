/*
 * Unchecked exception that extends IllegalArgumentException for a token problem; it carries only a
 * message.
 */
package com.sylatix.enterprise.application.security.core.exception;

public class InvalidTokenException extends IllegalArgumentException {

  private static final long serialVersionUID = -6463858045506389546L;

  public InvalidTokenException(String message) {
    super(message);
  }
}
