/*
 * Compares the X.509 certificate SHA-256 thumbprint carried in the token's decoded attributes with
 * one computed from the validation key selected by the JWT header's key ID. The key lookup and
 * null guards mirror the signature check: missing context, attributes or header give
 * PROCESSING_EXCEPTION, an unknown key ID gives UNKNOWN_VALIDATION_KEY, and a mismatch gives
 * INVALID_THUMBPRINT. A JOSEException is rethrown as InvalidThumbprintException, and any other
 * exception as SecurityContextException.
 */
package com.sylatix.enterprise.application.security.core.validation.validator;

import com.sylatix.enterprise.application.security.core.exception.InvalidThumbprintException;
import com.sylatix.enterprise.application.security.core.exception.SecurityContextException;
import com.sylatix.enterprise.application.security.core.sync.ValidationContext;
import com.sylatix.enterprise.application.security.core.token.TokenBuilder;
import com.sylatix.enterprise.application.security.core.validation.SecurityValidationStatus;
import com.sylatix.enterprise.application.security.core.validation.SecurityValidationStatusCode;
import com.sylatix.enterprise.application.security.core.validation.context.InterceptorSecurityContext;
import com.nimbusds.jose.JOSEException;

import lombok.extern.slf4j.Slf4j;

/**
 * Verify thumbprint returned in the header as part of the ID token.
 */
@Slf4j
public class ThumbprintValidator implements ContextValidator {

  /**
   * Expects auth JWT attributes to have been set on the context by an earlier decoding step.
   */
  @Override
  public SecurityValidationStatus isValid(
      final InterceptorSecurityContext interceptorSecurityContext,
      final ValidationContext validationContext)
      throws SecurityContextException {
    String thumbprintValidateMessage = "AF-ASF-0001: The token's thumbprint did not match, "
        + "and may have been tampered with.";
    // Starts as INVALID_THUMBPRINT and becomes valid only on an exact match, so a mismatch needs
    // no separate branch.
    SecurityValidationStatus statusCode = new SecurityValidationStatus(SecurityValidationStatusCode.INVALID_THUMBPRINT,
        thumbprintValidateMessage);
    String interceptorException = "AF-ASF-0002: An issue occurred while reading context. "
        + "The token is invalid and has null value.";

    try {
      // Short-circuit evaluation means each getter runs only after the value before it is known to
      // be non-null.
      if (interceptorSecurityContext != null
          && interceptorSecurityContext.getAuthJwtAttributes() != null &&
          interceptorSecurityContext.getAuthJwtAttributes().getHeader() != null) {

        // Check if correct key exists in the application public keys
        final String keyId = interceptorSecurityContext.getAuthJwtAttributes().getHeader().getKeyID();
        // An unknown key ID is reported before any thumbprint is computed, and the ID is included
        // in the message.
        if (!validationContext.getValidationKeysMap().containsKey(keyId)) {
          final String validationKeyException = "AF-ASF-0002: An issue occurred while computing token's "
              + "thumbprint. Validation context doesn't contain a mapping for "
              + "key " + keyId + '.';
          log.error(validationKeyException);
          return new SecurityValidationStatus(
              SecurityValidationStatusCode.UNKNOWN_VALIDATION_KEY,
              validationKeyException);
        } else {
          // The key ID picks which TokenBuilder computes the expected thumbprint; containsKey
          // above ensures a mapping exists.
          final TokenBuilder tokenBuilder = validationContext.getValidationKeysMap()
              .get(keyId).getTokenBuilder();
          final String thumbprint = interceptorSecurityContext.getAuthJwtAttributes().
                  getX509CertSHA256Thumbprint();
          // The computed value is turned into a String with toString so it can be compared to the
          // thumbprint string taken from the token.
          final String computedThumbprint = tokenBuilder.computeThumbprint().toString();

          // String equals is exact and case-sensitive, so both values must share the same encoding
          // and letter case to match.
          if (thumbprint.equals(computedThumbprint)) {
            statusCode = SecurityValidationStatus.VALID_STATUS;
          }
        }
      } else {
        // Reached when the context, its JWT attributes or their header is null.
        statusCode = new SecurityValidationStatus(SecurityValidationStatusCode.PROCESSING_EXCEPTION,
            interceptorException);
      }
      return statusCode;
    } catch (final JOSEException e) {
      // This catch must precede the general Exception catch to be reachable, which gives JOSE
      // failures their own exception type.
      throw new InvalidThumbprintException("An exception occurred while validating the token "
          + "thumbprint", e);
    } catch (final Exception e) {
      // Any other Exception raised in the try block, runtime ones included, is wrapped as
      // SecurityContextException.
      throw new SecurityContextException("An exception occurred while getting token from "
          + "Security Context.", e);
    }
  }
}
