/*
 * Accepts every request with the shared valid status, without reading the context or consulting
 * any synchronizer.
 */
package com.sylatix.enterprise.application.security.core.validation.strategy;

import com.sylatix.enterprise.application.security.core.validation.SecurityValidationStatus;
import com.sylatix.enterprise.application.security.core.validation.context.InterceptorSecurityContext;

import lombok.extern.slf4j.Slf4j;

/**
 * Handles the validation of local requests only
 */
@Slf4j
public class LocalValidationStrategy implements ValidationStrategy {

    @Override
    public SecurityValidationStatus validate(InterceptorSecurityContext interceptorSecurityContext) {
        return SecurityValidationStatus.VALID_STATUS;
    }
}
