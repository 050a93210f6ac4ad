package com.sylatix.enterprise.application.security.core.token.saml;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The SAML business model defines the structure of the SAML assertion identifier, tenant, membership, etc.
 *
 */
@Data
@NoArgsConstructor
public class SAMLBusinessModel {

  /**
   * The name of the business model
   */
  private String model;
  /**
   * The identifiers matched against the SAML model
   */
  private List<String> identifiers = new ArrayList<>();
  /**
   * The tenant attribute name
   */
  private String tenant;
  /**
   * The user membership attribute name
   */
  private String membership;

  /**
   * The assertion's security authorization level attribute name. This may not be present.
   */
  private String authLevel;

  /**
   * Appends to the current identifiers instead of replacing them, so repeated calls accumulate.
   */
  public void setIdentifier(List<String> ids) {
    this.identifiers.addAll(ids);
  }

  public void addIdentifier(String id) {
    this.identifiers.add(id);
  }

  /**
   * Identifiers and authLevel are optional. Only the model, tenant and membership names must be
   * set.
   */
  public boolean isValid() {
    return this.model != null && this.tenant != null && this.membership != null;
  }

  @Override
  public String toString() {
    return new StringBuilder()
        .append("SAMLBusinessModel [model=").append(model)
        .append(", identifiers=").append(identifiers)
        .append(", tenant=").append(tenant)
        .append(", membership=").append(membership)
        .append("]").toString();
  }
}
