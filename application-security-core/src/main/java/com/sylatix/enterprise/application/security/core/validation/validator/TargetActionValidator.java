package com.sylatix.enterprise.application.security.core.validation.validator;

import com.sylatix.enterprise.application.security.core.sync.ValidationContext;
import com.sylatix.enterprise.application.security.core.validation.SecurityValidationStatus;
import com.sylatix.enterprise.application.security.core.validation.SecurityValidationStatusCode;
import com.sylatix.enterprise.application.security.core.validation.context.InterceptorSecurityContext;

import lombok.extern.slf4j.Slf4j;

/**
 * Target action claim validator for validating the target action claim on JWT or WebSeal token.
 */
@Slf4j
public class TargetActionValidator implements ContextValidator {
  /**
   * Target action claim validation.
   *
   * @param interceptorSecurityContext - @see {@link InterceptorSecurityContext}
   * @param validationContext          - @see {@link ValidationContext}
   * @return SecurityValidationStatus - {@link SecurityValidationStatus}
   */
  @Override
  public SecurityValidationStatus isValid(InterceptorSecurityContext interceptorSecurityContext,
                                          ValidationContext validationContext) {
    final String action = interceptorSecurityContext.getAction();
    // This expects authJwtAttributes to be populated already, as SecurityChainValidator does. If
    // they are null, this line throws.
    final Object claim = interceptorSecurityContext.getAuthJwtAttributes().getClaim("act");

    // This is an exact, case-sensitive match, so "GET" against "get" is rejected. A missing or
    // non-String "act" claim never matches, and a null action throws.
    if (action.equals(claim)) {
      return SecurityValidationStatus.VALID_STATUS;
    }
    final String invalidActionMessage = "AF-ASF-0001: The provided HTTP method '" + action
        + "' did not match the claim's HTTP method '" + claim + "'.";
    log.error(invalidActionMessage);
    return new SecurityValidationStatus(
        SecurityValidationStatusCode.INVALID_ACTION,
        invalidActionMessage);
  }
}
