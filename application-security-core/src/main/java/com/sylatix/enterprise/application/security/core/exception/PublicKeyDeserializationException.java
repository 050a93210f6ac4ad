/*
 * Unchecked exception for a failure to deserialize a public key; it carries a message and the
 * causing exception.
 */
package com.sylatix.enterprise.application.security.core.exception;

public class PublicKeyDeserializationException extends RuntimeException {

  private static final long serialVersionUID = 924136960421504333L;

  public PublicKeyDeserializationException(String message, Exception exception) {
    super(message, exception);
  }

}
