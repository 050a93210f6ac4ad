package com.sylatix.enterprise.application.security.core.validation.validator;

import com.sylatix.enterprise.application.security.core.exception.InvalidTokenException;
import com.sylatix.enterprise.application.security.core.sync.ValidationContext;
import com.sylatix.enterprise.application.security.core.token.BaseTokenEngine;
import com.sylatix.enterprise.application.security.core.token.CompressionUtils;
import com.sylatix.enterprise.application.security.core.validation.SecurityValidationStatus;
import com.sylatix.enterprise.application.security.core.validation.SecurityValidationStatusCode;
import com.sylatix.enterprise.application.security.core.validation.access.AccessType;
import com.sylatix.enterprise.application.security.core.validation.context.InterceptorSecurityContext;

import java.text.ParseException;

import lombok.extern.slf4j.Slf4j;

/**
 * Security chain validator that decodes and verifies the user or system token.
 */
@Slf4j
public class SecurityChainValidator implements ContextValidator {
  /**
   * Validator to validate the signature and body of the JWT token.
   * Populates the Authentication JWT Attributes that can be used either
   * to populate the authority or validate the custom claims.
   *
   * @param interceptorSecurityContext - @see {@link InterceptorSecurityContext}
   * @param validationContext          - @see {@link ValidationContext}
   * @return SecurityValidationStatus - @see {@link SecurityValidationStatus}
   */
  @Override
  public SecurityValidationStatus isValid(
      final InterceptorSecurityContext interceptorSecurityContext,
      final ValidationContext validationContext) {

    // The caller always receives this generic text for either failure; the specific reason is
    // written only to the log.
    String tokenProcessingMessage = "AF-ASF-0001: There was an exception while processing the token.";
    // Defaults to the system wording and is replaced only on the user branch, so the logged
    // message names the token type that failed.
    String invalidTokenMessage = "System token is invalid.";
    try {
      // Only USER_JWS takes the user path. Every other access type, including a null one, is
      // verified as a system token.
      if (interceptorSecurityContext.getRequestDetails().getAccessType() == AccessType.USER_JWS) {
        log.debug("Decoding and verifying user token.");
        invalidTokenMessage = "User token is invalid.";
        // The user token goes through CompressionUtils.getPlainToken before verification, while
        // the system token is passed as received. Attributes are set only when verification
        // succeeds, and the action and endpoint validators read them.
        interceptorSecurityContext.setAuthJwtAttributes(
            BaseTokenEngine.decodeAndVerifyUserToken(
                CompressionUtils.getPlainToken(
                    interceptorSecurityContext.getToken()
                )));
      } else {
        log.debug("Decoding and verifying system token.");
        interceptorSecurityContext.setAuthJwtAttributes(
            BaseTokenEngine.decodeAndVerifySystemToken(interceptorSecurityContext.getToken()));
      }
    } catch (InvalidTokenException ite) {
      log.error(invalidTokenMessage + ite.getLocalizedMessage());
      return new SecurityValidationStatus(SecurityValidationStatusCode.INVALID_TOKEN,
          tokenProcessingMessage);
    } catch (ParseException e) {
      // A parse failure maps to PROCESSING_EXCEPTION rather than INVALID_TOKEN, so a malformed
      // token can be told apart from one that failed verification.
      log.error("Failed initial parsing of token.", e);
      log.error(tokenProcessingMessage);
      return new SecurityValidationStatus(SecurityValidationStatusCode.PROCESSING_EXCEPTION,
          tokenProcessingMessage);
    }
    // Reaching here means authJwtAttributes were set by one of the two branches.
    return SecurityValidationStatus.VALID_STATUS;
  }
}
