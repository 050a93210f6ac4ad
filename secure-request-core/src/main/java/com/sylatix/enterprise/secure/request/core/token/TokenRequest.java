/*
 * Serializable request body for the token service that also serves as the cache key, with equality
 * over every field except resource.
 */
package com.sylatix.enterprise.secure.request.core.token;

import java.io.Serializable;

import javax.xml.namespace.QName;

import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Request Body encapsulating the request to generate token.
 */
@Getter
@Setter
@Builder
@ToString
@EqualsAndHashCode
public final class TokenRequest implements Serializable {

  private static final long serialVersionUID = 5026520583052038961L;

  private QName service;

  /**
   * Left out of equality, so requests that differ only in path share a cache entry.
   */
  @EqualsAndHashCode.Exclude
  private String resource;
  private String uriExpression;
  private String action;
  private String consumerNamespace;
  private String consumerName;

  /**
   * Kept in equality, so a refresh request never hits an entry stored for a non-refresh one.
   */
  private boolean refresh;

}
