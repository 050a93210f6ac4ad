package com.sylatix.enterprise.application.security.core.validation.access;

import com.sylatix.enterprise.application.security.core.exception.SecurityContextException;
import com.sylatix.enterprise.application.security.core.validation.SecurityValidationStatus;
import com.sylatix.enterprise.application.security.core.validation.SecurityValidationStatusCode;
import com.sylatix.enterprise.application.security.core.validation.context.AccessValidationStatus;
import com.sylatix.enterprise.application.security.core.validation.context.InterceptorSecurityContext;
import com.sylatix.enterprise.application.security.core.validation.strategy.ValidationStrategy;
import com.sylatix.enterprise.secure.request.core.token.Decision;

import lombok.extern.slf4j.Slf4j;

/**
 * Validates requests with a validation strategy and gives the decision on them.
 */
@Slf4j
public class AccessValidator {

    private final ValidationStrategy validationStrategy;

    public AccessValidator(ValidationStrategy validationStrategy) {
        this.validationStrategy = validationStrategy;
    }

    /**
     * Validates the request.
     *
     * @param interceptorSecurityContext the security context of the request
     * @return the status of the validation, with the decision APPROVED when valid, else DECLINED
     */
    public AccessValidationStatus validateRequest(InterceptorSecurityContext interceptorSecurityContext) {
        // Any strategy result other than VALID leads to DECLINED.
        SecurityValidationStatus status;
        try {
            status = validationStrategy.validate(interceptorSecurityContext);
        } catch (SecurityContextException e) {
            log.error("AF-ASF-0001: An exception occurred while validating the request.", e);
            // The exception message becomes the status description and may be null.
            status = new SecurityValidationStatus(SecurityValidationStatusCode.PROCESSING_EXCEPTION, e.getMessage());
        }
        // APPROVED only for VALID; PROCESSING_EXCEPTION and every other code decline.
        final Decision decision = status.getStatusCode() == SecurityValidationStatusCode.VALID
                ? Decision.APPROVED : Decision.DECLINED;
        return new AccessValidationStatus(status, decision);
    }
}
