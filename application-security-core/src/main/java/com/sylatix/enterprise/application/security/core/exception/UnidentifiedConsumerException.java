package com.sylatix.enterprise.application.security.core.exception;

/**
 * Exception thrown when unable to identify the consumer
 *
 */
public class UnidentifiedConsumerException extends SecurityContextException {

  private static final long serialVersionUID = -1593318477255978131L;

  /**
   * Exception support constructor.
   *
   * @param message exception message
   * @param exception underlying cause
   */
  public UnidentifiedConsumerException(String message, Exception exception) {
    // Passes both through unchanged, so a catch on SecurityContextException also catches this
    // consumer failure.
    super(message, exception);
  }

}
