/*
 * Lets a request through only when its JWT's "nbf" claim is absent or already in the past;
 * otherwise it logs and returns an INVALID_USAGE_TIME status that names that time.
 */
package com.sylatix.enterprise.application.security.core.validation.validator;

import com.sylatix.enterprise.application.security.core.sync.ValidationContext;
import com.sylatix.enterprise.application.security.core.validation.SecurityValidationStatus;
import com.sylatix.enterprise.application.security.core.validation.SecurityValidationStatusCode;
import com.sylatix.enterprise.application.security.core.validation.context.InterceptorSecurityContext;

import java.util.Date;

import lombok.extern.slf4j.Slf4j;

/**
 * Implementation of {@link ContextValidator} to validate the "nbf" field of the JWT (if the token is being used too early).
 */
@Slf4j
public class TokenNotBeforeValidator implements ContextValidator {

    @Override
    public SecurityValidationStatus isValid(InterceptorSecurityContext interceptorSecurityContext, ValidationContext validationContext) {

        // Only the claim itself may be missing, because the auth attributes and claims set are
        // read without checks and must already be set on the context.
        final Date notBeforeTime = interceptorSecurityContext.getAuthJwtAttributes().getClaimsSet().getNotBeforeTime();
        // Date.before is strict, so an nbf equal to the current millisecond fails; for example, an
        // nbf of 10:00:05 checked at 10:00:00 is rejected.
        if (notBeforeTime == null || notBeforeTime.before(new Date())) {
            return SecurityValidationStatus.VALID_STATUS;
        }
        final String notBeforeMessage = "AF-ASF-0001: The token supplied with the request cannot be used before '" + notBeforeTime + "'.";
        log.error(notBeforeMessage);
        return new SecurityValidationStatus(SecurityValidationStatusCode.INVALID_USAGE_TIME, notBeforeMessage);
    }
}
