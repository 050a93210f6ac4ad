package com.sylatix.enterprise.application.security.core.identity;

import com.sylatix.enterprise.application.security.core.authentication.AuthPrincipal;

import java.util.List;

import lombok.Getter;

/**
 * Model object to represent an identity, which can be used to authorize access to a given API.
 */
@Deprecated
@Getter
public final class Identity {

  /**
   * The unique user identifier for the user.
   */
  private final String userId;

  /**
   * The tenant ID for the identity.
   */
  private final String tenantId;

  /**
   * The systemIdentity for the Token.
   */
  private final String systemIdentity;

  /**
   * The userIdentity for the Token.
   */
  private final String userIdentity;

  /**
   * The access token id for the JWT Token.
   */
  private final String tokenId;

  /**
   * The alias for the identity.
   */
  private final String alias;

  /**
   * The authentication level for the identity.
   */
  private final String authenticationLevel;

  /**
   * The first name for the identity.
   */
  private final String firstName;

  /**
   * The last name for the identity.
   */
  private final String lastName;

  /**
   * The email for the identity.
   */
  private final String email;

  /**
   * The company ID for the identity.
   */
  private final String companyId;

  /**
   * The user's IAM IssuerId value provided in the JWT.
   */
  private final String issuerId;

  /**
   * Realm information from the JWT.
   */
  private final List<String> realms;

  /**
   * The kid used to sign the JWT
   */
  private final String kid;

  /**
   * The JWT's issuer claim.
   */
  private final String issuer;

  /**
   * The client DN used as part of the MTLS handshake.
   */
  private final String clientDn;

  /**
   * The identity's subgroup membership details.
   */
  private final List<String> membership;

  /**
   * The Access Type, e.g. USER.
   */
  private final String accessType;

  /**
   * Constructor for an Identity, which accepts an active {@link AuthPrincipal}.
   *
   * @param authPrincipal - authPrincipal derived from the JWT token.
   * @param membership - a list of the subgroup membership.
   */
  public Identity(AuthPrincipal authPrincipal, List<String> membership) {
    // authPrincipal must be non-null because every field is read from it. userId comes from the
    // token subject, not from the user identity claim.
    this.userId = authPrincipal.getSubject();
    this.tenantId = authPrincipal.getTenantId();
    this.systemIdentity = authPrincipal.getSystemIdentity();
    this.userIdentity = authPrincipal.getUserIdentity();
    this.tokenId = authPrincipal.getTokenId();
    this.alias = authPrincipal.getAlias();
    this.firstName = authPrincipal.getFirstName();
    this.lastName = authPrincipal.getLastName();
    this.email = authPrincipal.getEmail();
    this.authenticationLevel = authPrincipal.getAuthenticationLevel();
    this.companyId = authPrincipal.getCompanyId();
    this.issuerId = authPrincipal.getIssuerId();
    // The realms list is kept as the same reference the principal returns, not copied.
    this.realms = authPrincipal.getRealms();
    this.kid = authPrincipal.getKid();
    this.issuer = authPrincipal.getIssuer();
    this.clientDn = authPrincipal.getClientDn();
    // Membership comes from the caller rather than the principal. It is stored by reference, so
    // later changes to that list show through the getter.
    this.membership = membership;
    // The access type is stored as the enum constant name. A null access type throws
    // NullPointerException here.
    this.accessType = authPrincipal.getAccessType().name();
  }

}
