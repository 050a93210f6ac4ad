package com.sylatix.enterprise.application.security.core.token;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * <p>
 * User JWTClaimSet attribute class. This class exposes end-user defined claims
 * for JSON web tokens.
 */
public class UserJWTClaimSetAttribute {

  /** The JWT identifier claim. */
  public static final String JWT_ID_CLAIM = "jti";

  /** The subject claim. */
  public static final String SUBJECT_CLAIM = "sub";

  /** The alias claim. */
  public static final String ALIAS_CLAIM = "alias";

  /** The tenant identifier claim. */
  public static final String TENANT_ID_CLAIM = "tenant";

  /** The first name claim. */
  public static final String FIRST_NAME_CLAIM = "given_name";

  /** The last name claim. */
  public static final String LAST_NAME_CLAIM = "family_name";

  /** The email claim. */
  public static final String EMAIL_CLAIM = "email";

  /** The date of issuance claim. */
  public static final String ISSUED_AT_CLAIM = "iat";

  /** The group claim. */
  public static final String GROUP_CLAIM = "grp";

  /** The not before claim. */
  public static final String NOT_BEFORE_CLAIM = "nbf";

  /** The expiration time claim. */
  public static final String EXPIRATION_TIME_CLAIM = "exp";

  /** The authentication claim. */
  public static final String AUTHN_CLAIM = "auth_level";

  /** The company identification claim. */
  public static final String COMPANY_ID_CLAIM = "company_id";

  /** The issuer identification claim. */
  public static final String ISSUER_ID_CLAIM = "issuer_id";

  /** The audience claim. */
  public static final String AUDIENCE_CLAIM = "aud";

  /** The key identifier claim. */
  public static final String KEY_ID_CLAIM = "kid";

  /** The issuer claim. */
  public static final String ISSUER_CLAIM = "iss";

  /** The client distinguished name claim. */
  public static final String CLIENT_DN_CLAIM = "cdn";

  /** The subject alternate name claim. */
  public static final String SUBJECT_ALTERNATE_NAME_CLAIM = "san";

  /** The custom user attribute claim names. */
  private static final Set<String> CUSTOM_CLAIM_NAMES;

  static {
    // Only cdn, grp and san count as custom claims; the other claim names above are not in this
    // set.
    Set<String> names = new HashSet<>();
    names.add(CLIENT_DN_CLAIM);
    names.add(GROUP_CLAIM);
    names.add(SUBJECT_ALTERNATE_NAME_CLAIM);
    // Wrapped as unmodifiable because getCustomClaimNames hands out this one shared instance.
    CUSTOM_CLAIM_NAMES = Collections.unmodifiableSet(names);
  }

  /**
   * Do not allow initialization this class.
   */
  private UserJWTClaimSetAttribute() {};

  /**
   * Gets the names of the custom claims.
   *
   * @return The names of the custom claims.
   */
  public static Set<String> getCustomClaimNames() {
    // Every caller gets the same set; calling add or remove on it throws
    // UnsupportedOperationException rather than changing it for everyone.
    return CUSTOM_CLAIM_NAMES;
  }
}
