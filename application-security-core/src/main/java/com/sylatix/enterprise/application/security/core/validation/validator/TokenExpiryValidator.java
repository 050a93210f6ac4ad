package com.sylatix.enterprise.application.security.core.validation.validator;

import com.sylatix.enterprise.application.security.core.sync.ValidationContext;
import com.sylatix.enterprise.application.security.core.validation.SecurityValidationStatus;
import com.sylatix.enterprise.application.security.core.validation.SecurityValidationStatusCode;
import com.sylatix.enterprise.application.security.core.validation.context.InterceptorSecurityContext;

import java.util.Date;

import lombok.extern.slf4j.Slf4j;

/**
 * Validator to ensure that the token is not yet expired using the expiry claim.
 */
@Slf4j
public class TokenExpiryValidator implements ContextValidator {
  /**
   * Validator to ensure that the token is not yet expired using the expiry claim. Custom validation
   * rules are generally implemented around Authentication JWT Attributes.
   *
   * @param interceptorSecurityContext - @see {@link InterceptorSecurityContext}
   * @param validationContext          - @see {@link ValidationContext}
   * @return SecurityValidationStatus - {@link SecurityValidationStatus}
   */
  @Override
  public SecurityValidationStatus isValid(InterceptorSecurityContext interceptorSecurityContext,
                                          ValidationContext validationContext) {

    // A token with no exp claim is treated as expired, and its message shows the time as null.
    final Date expirationTime = interceptorSecurityContext.getAuthJwtAttributes().getClaimsSet().getExpirationTime();
    // after() is strict, so a token whose exp equals the current instant is already expired.
    if (expirationTime != null && expirationTime.after(new Date())) {
      return SecurityValidationStatus.VALID_STATUS;
    }
    final String tokenExpiryMessage = "AF-ASF-0001: The provided token expired on '" + expirationTime + "' and can no "
        + "longer be used.";
    log.error(tokenExpiryMessage);
    return new SecurityValidationStatus(SecurityValidationStatusCode.EXPIRED, tokenExpiryMessage);
  }
}
