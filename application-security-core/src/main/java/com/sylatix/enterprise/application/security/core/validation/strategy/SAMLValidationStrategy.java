/*
 * Validates requests carrying SAML assertions by running the base sync checks and then a single
 * SAML validator built with the certificate context. Unlike the other strategies, it does not
 * check the origin access, so it never throws for a wrong origin.
 */
package com.sylatix.enterprise.application.security.core.validation.strategy;

import com.sylatix.enterprise.application.security.core.exception.SecurityContextException;
import com.sylatix.enterprise.application.security.core.sync.ValidationContextSynchronizer;
import com.sylatix.enterprise.application.security.core.validation.SecurityValidationStatus;
import com.sylatix.enterprise.application.security.core.validation.SecurityValidationStatusCode;
import com.sylatix.enterprise.application.security.core.validation.context.CertificatePropertyContext;
import com.sylatix.enterprise.application.security.core.validation.context.InterceptorSecurityContext;
import com.sylatix.enterprise.application.security.core.validation.validator.SAMLValidator;

import lombok.extern.slf4j.Slf4j;

/**
 * Handles the validation of request with SAML assertions.
 */
@Slf4j
public class SAMLValidationStrategy extends AccessValidationStrategy {

    /**
     * Creates a new instance of the SAML validation strategy.
     *
     * @param synchronizer               The synchronizer to use.
     * @param certificatePropertyContext The context to retrieve the certificates from.
     */
    public SAMLValidationStrategy(ValidationContextSynchronizer synchronizer, CertificatePropertyContext certificatePropertyContext) {
        // The namespace and name are null and are not used by the registration below. The
        // certificate context is stored before registerValidators runs, so SAMLValidator receives
        // it.
        super(synchronizer, null, null, certificatePropertyContext);
    }

    @Override
    protected void registerValidators() {
        // The getter returns the constructor argument because the base class assigns it before
        // calling this method.
        this.validators.add(new SAMLValidator(getCertificatePropertyContext()));
    }

    @Override
    public SecurityValidationStatus validate(InterceptorSecurityContext interceptorSecurityContext) throws SecurityContextException {
        // The only gate before the validator runs is the sync status; origin access is not
        // examined.
        SecurityValidationStatus superValidationStatus = super.validate(interceptorSecurityContext);
        if (superValidationStatus.getStatusCode() != SecurityValidationStatusCode.VALID) {
            return superValidationStatus;
        }
        // A single validator, so the result is either its non-VALID status or VALID.
        return processValidators(interceptorSecurityContext);
    }

}
