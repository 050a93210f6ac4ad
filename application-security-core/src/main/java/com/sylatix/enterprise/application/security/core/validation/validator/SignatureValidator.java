/*
 * Verifies a token's signature with the key named by the key ID in its decoded JWT header. The key
 * ID selects an entry in the validation context's key map, and that entry's TokenBuilder runs
 * verifyClaim on the raw token string. It relies on auth JWT attributes already being set on the
 * context by an earlier decoding step; without them, or without their header, the result is
 * PROCESSING_EXCEPTION. An unknown key ID gives UNKNOWN_VALIDATION_KEY, a failed check gives
 * INVALID_SIGNATURE, and exceptions are rethrown as one of two wrapper types.
 */
package com.sylatix.enterprise.application.security.core.validation.validator;

import com.sylatix.enterprise.application.security.core.exception.InvalidSignatureException;
import com.sylatix.enterprise.application.security.core.exception.SecurityContextException;
import com.sylatix.enterprise.application.security.core.exception.TokenVerificationException;
import com.sylatix.enterprise.application.security.core.sync.ValidationContext;
import com.sylatix.enterprise.application.security.core.token.TokenBuilder;
import com.sylatix.enterprise.application.security.core.validation.SecurityValidationStatus;
import com.sylatix.enterprise.application.security.core.validation.SecurityValidationStatusCode;
import com.sylatix.enterprise.application.security.core.validation.context.InterceptorSecurityContext;

import lombok.extern.slf4j.Slf4j;

/**
 * Holds no fields, so no state carries over between isValid calls.
 */
@Slf4j
public class SignatureValidator implements ContextValidator {

  @Override
  public SecurityValidationStatus isValid(
      final InterceptorSecurityContext interceptorSecurityContext,
      final ValidationContext validationContext)
      throws SecurityContextException {

    String tokenSignatureMessage = "AF-ASF-0001: The token signature was invalid.";
    String interceptorException = "AF-ASF-0002: An issue occurred while reading context. "
        + "The token is invalid and has null value.";
    // Starts as INVALID_SIGNATURE and is replaced only when verifyClaim returns true, so a false
    // result needs no separate branch.
    SecurityValidationStatus statusCode = new SecurityValidationStatus(
        SecurityValidationStatusCode.INVALID_SIGNATURE,
        tokenSignatureMessage);
    try {
      // The checks short-circuit left to right, so each later getter runs only after the earlier
      // value is known to be non-null.
      if (interceptorSecurityContext != null
          && interceptorSecurityContext.getAuthJwtAttributes() != null &&
          interceptorSecurityContext.getAuthJwtAttributes().getHeader() != null) {

        // Check if correct key exists in the application public keys
        final String keyId =  interceptorSecurityContext.getAuthJwtAttributes().getHeader().getKeyID();
        // An unknown key ID is reported with its own status before any verification is tried, and
        // the ID is included in the message.
        if (!validationContext.getValidationKeysMap().containsKey(keyId)) {
          final String validationKeyException = "AF-ASF-0002: An issue occurred while verifying "
              + "token signature. Validation context doesn't contain a mapping for "
              + "key " + keyId + '.';
          log.error(validationKeyException);
          return new SecurityValidationStatus(
              SecurityValidationStatusCode.UNKNOWN_VALIDATION_KEY,
              validationKeyException);
        } else {
          // The same key ID selects which TokenBuilder verifies the token; containsKey above
          // ensures a mapping exists for it.
          final TokenBuilder tokenBuilder = validationContext.getValidationKeysMap()
              .get(keyId).getTokenBuilder();
          // Verification runs on the context's raw token string, not on the decoded attributes.
          final boolean isTokenValid = tokenBuilder.verifyClaim(interceptorSecurityContext.getToken());
          if (isTokenValid) {
            statusCode = SecurityValidationStatus.VALID_STATUS;
          }
        }
      } else {
        // Reached when the context, its JWT attributes or their header is null.
        statusCode = new SecurityValidationStatus(SecurityValidationStatusCode.PROCESSING_EXCEPTION,
            interceptorException);
      }
      return statusCode;
    } catch (final TokenVerificationException e) {
      // This catch must come before the general Exception catch, otherwise Java rejects it as
      // unreachable; verification failures thus get their own exception type.
      throw new InvalidSignatureException("An exception occurred while validating the "
          + "token signature.", e);
    } catch (final Exception e) {
      // Any other Exception raised in the try block, runtime ones included, is wrapped as
      // SecurityContextException.
      throw new SecurityContextException("An exception occurred while getting token from "
          + "Security Context.", e);
    }
  }
}
