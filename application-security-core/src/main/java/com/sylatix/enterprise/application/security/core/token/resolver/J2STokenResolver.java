package com.sylatix.enterprise.application.security.core.token.resolver;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sylatix.enterprise.application.security.core.common.request.RequestDetails;
import com.sylatix.enterprise.application.security.core.common.request.TokenDetails;
import com.sylatix.enterprise.application.security.core.constants.HeaderConstants;
import com.sylatix.enterprise.application.security.core.exception.InvalidAuthorizationHeaderException;
import com.sylatix.enterprise.application.security.core.token.TokenSpecification;
import com.sylatix.enterprise.application.security.core.token.signature.J2S;
import com.sylatix.enterprise.application.security.core.validation.access.AccessType;

import lombok.extern.slf4j.Slf4j;

/**
 * <p>
 * This class implements the TokenResolver interface and provides the
 * implementation of getToken method for the J2S access type.
 * <p>
 * This class is deprecated since Message Signing is no longer required. It
 * transforms J2S tokens into JWS tokens.
 */

@Deprecated
@Slf4j
public class J2STokenResolver implements TokenResolver {

  /**
   * {@inheritDoc} <br>
   * If `Authorization` header of the request is J2S, call the getAccessToken
   * method to retrieve the JWS token. An exception is thrown
   * when the `Authorization` header of the J2S request does not start with J2S.
   */
  @Override
  public TokenDetails getToken(final RequestDetails requestDetails) {

    // A missing header yields null here and fails the prefix check below.
    final String authHeader = requestDetails.getHeader(HeaderConstants.AUTHORIZATION);

    // The prefix match is case-sensitive, so a header whose scheme differs only in letter case is
    // rejected.
    if (authHeader != null && authHeader.startsWith(TokenSpecification.J2S.toString())) {

      log.info("J2S token detected. This request has message signing enabled, however message signing is no longer needed.");
      // Drops the scheme prefix and surrounding whitespace, so "<prefix>  {json}" becomes
      // "{json}", which must be a J2S JSON object.
      final String tokenValue = authHeader.substring(TokenSpecification.J2S.toString().length()).trim();
      return new TokenDetails(TokenSpecification.J2S, getAccessToken(tokenValue));

    }

    // Reached when the header is absent or uses another scheme.
    log.error("AF-ASF-0008: Invalid authorization header protocol on J2S path.");
    throw new InvalidAuthorizationHeaderException("Invalid authorization header protocol on J2S path.");

  }

  /**
   * <p>
   * Converts J2S token payload to form a JWS string that can be used by the application programming interface.
   *
   * @param tokenValue token value
   * @return JWS string
   */
  private String getAccessToken(String tokenValue) {

    try {
      // Only JSON errors are turned into InvalidAuthorizationHeaderException; other failures
      // propagate unchanged.
      J2S j2S = OBJECT_MAPPER.readValue(tokenValue, J2S.class);
      // Rebuilds the compact JWS form protectedHeader.payload.signature, the order a JWS verifier
      // expects.
      return j2S.getAccessSignature().getProtectedHeader() + '.' + j2S.getPayload() + '.' + j2S.getAccessSignature().getSignature();
    } catch (JsonProcessingException exception) {
      log.error("AF-ASF-0008: Exception occurred while transforming J2S token.", exception);
      throw new InvalidAuthorizationHeaderException("Exception occurred while transforming J2S token.", exception);
    }
  }

  /**
   * {@inheritDoc} <br>
   * Getter for the J2S access type.
   */
  @Override
  public AccessType getAccessType() {
  	
  	// Ties this resolver to the J2S access path.
  	return AccessType.J2S;
  }
  
  /** A Json to Object mapper. **/
  private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();

}
