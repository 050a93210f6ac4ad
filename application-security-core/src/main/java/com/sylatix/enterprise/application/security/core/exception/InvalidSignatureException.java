package com.sylatix.enterprise.application.security.core.exception;

/**
 * Exception thrown when authorized identity is not found in the message signature.
 *
 */
public class InvalidSignatureException extends SecurityContextException {

  private static final long serialVersionUID = 1056796098841644377L;

  /**
   * Message and cause are both passed up to SecurityContextException unchanged.
   */
  public InvalidSignatureException(String message, Exception exception) {
    super(message, exception);
  }

}
