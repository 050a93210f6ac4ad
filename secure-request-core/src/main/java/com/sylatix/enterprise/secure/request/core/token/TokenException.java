package com.sylatix.enterprise.secure.request.core.token;

/**
 * Exception to denote, token have issues.
 */
public class TokenException extends RuntimeException {

  /**
   * Unchecked, so it propagates without any throws clause along the call chain.
   */
  public TokenException(String message) {
    super(message);
  }
}
