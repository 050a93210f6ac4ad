/*
 * Validates requests to PUBLIC endpoints by running the base sync checks and then a single
 * public-endpoint validator. It is the mirror of the protected strategies: it accepts only PUBLIC
 * origin access and rejects anything else with an exception.
 */
package com.sylatix.enterprise.application.security.core.validation.strategy;

import com.sylatix.enterprise.application.security.core.exception.SecurityContextException;
import com.sylatix.enterprise.application.security.core.policy.model.OriginAccess;
import com.sylatix.enterprise.application.security.core.sync.ValidationContextSynchronizer;
import com.sylatix.enterprise.application.security.core.validation.SecurityValidationStatus;
import com.sylatix.enterprise.application.security.core.validation.SecurityValidationStatusCode;
import com.sylatix.enterprise.application.security.core.validation.context.InterceptorSecurityContext;
import com.sylatix.enterprise.application.security.core.validation.validator.PublicEndpointValidator;

import lombok.extern.slf4j.Slf4j;

/**
 * Strategy for validation of public endpoints
 */
@Slf4j
public class PublicValidationStrategy extends AccessValidationStrategy {
    /**
     * Creates a new instance of the public validation strategy.
     *
     * @param synchronizer The synchronizer to use.
     */
    public PublicValidationStrategy(ValidationContextSynchronizer synchronizer) {
        // Passes null namespace, name and certificate context; the registered validator takes no
        // arguments.
        super(synchronizer, null, null, null);
    }

    @Override
    protected void registerValidators() {
        // The only validator, so its status is the overall result once the sync checks pass.
        this.validators.add(new PublicEndpointValidator());
    }

    @Override
    public SecurityValidationStatus validate(InterceptorSecurityContext interceptorSecurityContext) throws SecurityContextException {
        // The sync checks still apply, so a PUBLIC request is refused when the policy or key is
        // unavailable.
        SecurityValidationStatus superValidationStatus = super.validate(interceptorSecurityContext);
        if (superValidationStatus.getStatusCode() != SecurityValidationStatusCode.VALID) {
            return superValidationStatus;
        }
        log.debug("Processing: {}", interceptorSecurityContext.getOriginAccess());
        // Only PUBLIC passes this check; PROTECTED throws.
        if (interceptorSecurityContext.getOriginAccess() == OriginAccess.PUBLIC) {
            return processValidators(interceptorSecurityContext);
        }
        throw new SecurityContextException("Invalid strategy defined");
    }
}
