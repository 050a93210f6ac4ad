package com.sylatix.enterprise.application.security.core.validation.strategy;

import com.sylatix.enterprise.application.security.core.exception.SecurityContextException;
import com.sylatix.enterprise.application.security.core.validation.SecurityValidationStatus;
import com.sylatix.enterprise.application.security.core.validation.context.InterceptorSecurityContext;

/**
 * Defines the core functionality to be provided by the processor.
 */
public interface ValidationStrategy {

    /**
     * Validates the security context of the request.
     *
     * @param interceptorSecurityContext The security context information.
     * @return The status of the validation.
     * @throws SecurityContextException Thrown whenever the processing of request fails
     */
    SecurityValidationStatus validate(InterceptorSecurityContext interceptorSecurityContext) throws SecurityContextException;
}
