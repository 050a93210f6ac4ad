package com.sylatix.enterprise.application.security.core.token;

/**
 * TokenSpecification enum is used to easily represent the different types of
 * tokens that a request may contain.
 *
 */

public enum TokenSpecification {

  /** JWS (end-user, scheme or extended scheme). */
  JWS("Bearer"),

  /** Json Signed Signature (J2S). */
  J2S("J2SBearer"),

  /** Http Saml. */
  SAML("MCHTTPSAML"),

  /** WebSEAL Saml. */
  WEBSEAL("MCWSSAML");

  /** Name of the token specification. */
  private final String tokenSpecificationName;

  /**
   * Constructor that initializes a single TokenSpecification.
   *
   * @param tokenSpecificationName the name of the token specification
   */
  TokenSpecification(String tokenSpecificationName) {
    this.tokenSpecificationName = tokenSpecificationName;
  }

  /**
   * Overridden toString to return the token specification name.
   *
   * @return the token specification name of the enumeration
   */
  @Override
  public String toString() {
    // Returns the scheme name rather than the constant name, so J2S.toString() and string
    // concatenation give "J2SBearer", while name() still gives "J2S".
    return tokenSpecificationName;
  }
}
