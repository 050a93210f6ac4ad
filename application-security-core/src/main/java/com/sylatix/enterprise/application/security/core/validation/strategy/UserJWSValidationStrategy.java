/*
 * Validates PROTECTED requests that carry access tokens. It runs the base sync checks, then six
 * validators in order through processValidators. The first failure decides the returned status.
 */
package com.sylatix.enterprise.application.security.core.validation.strategy;

import com.sylatix.enterprise.application.security.core.exception.SecurityContextException;
import com.sylatix.enterprise.application.security.core.policy.model.OriginAccess;
import com.sylatix.enterprise.application.security.core.sync.ValidationContextSynchronizer;
import com.sylatix.enterprise.application.security.core.validation.SecurityValidationStatus;
import com.sylatix.enterprise.application.security.core.validation.SecurityValidationStatusCode;
import com.sylatix.enterprise.application.security.core.validation.context.InterceptorSecurityContext;
import com.sylatix.enterprise.application.security.core.validation.validator.ConsumerIdentityValidator;
import com.sylatix.enterprise.application.security.core.validation.validator.SecurityChainValidator;
import com.sylatix.enterprise.application.security.core.validation.validator.SignatureValidator;
import com.sylatix.enterprise.application.security.core.validation.validator.ThumbprintValidator;
import com.sylatix.enterprise.application.security.core.validation.validator.TokenExpiryValidator;
import com.sylatix.enterprise.application.security.core.validation.validator.TokenNotBeforeValidator;

import lombok.extern.slf4j.Slf4j;

/**
 * Handles the validation of requests with access tokens.
 *
 */
@Slf4j
public class UserJWSValidationStrategy extends AccessValidationStrategy {
    /**
     * Creates a new instance of the user JWS validation strategy.
     *
     * @param synchronizer         The synchronizer to use.
     * @param applicationNamespace The namespace of the application.
     * @param applicationName      The name of the application.
     */
    public UserJWSValidationStrategy(ValidationContextSynchronizer synchronizer, String applicationNamespace, String applicationName) {
        // The certificate context is null because none of the registered validators takes one. The
        // namespace and name are stored and reachable through the getters, but the validators
        // registered below are built without them.
        super(synchronizer, applicationNamespace, applicationName, null);
    }

    @Override
    protected void registerValidators() {
        // Order decides which failure is reported. For example, an expired token with a bad
        // signature returns TokenExpiryValidator's status, because expiry and not-before are
        // checked before thumbprint and signature.
        this.validators.add(new SecurityChainValidator());
        this.validators.add(new TokenExpiryValidator());
        this.validators.add(new TokenNotBeforeValidator());
        this.validators.add(new ThumbprintValidator());
        this.validators.add(new SignatureValidator());
        this.validators.add(new ConsumerIdentityValidator());
    }

    @Override
    public SecurityValidationStatus validate(InterceptorSecurityContext interceptorSecurityContext) throws SecurityContextException {
        // A non-VALID sync result is returned before the origin access is examined.
        SecurityValidationStatus superValidationStatus = super.validate(interceptorSecurityContext);
        if (superValidationStatus.getStatusCode() != SecurityValidationStatusCode.VALID) {
            return superValidationStatus;
        }
        log.debug("Processing: {}", interceptorSecurityContext.getOriginAccess());
        // Only PROTECTED is accepted; any other origin access throws.
        if (interceptorSecurityContext.getOriginAccess() == OriginAccess.PROTECTED) {
            return processValidators(interceptorSecurityContext);
        }
        throw new SecurityContextException("Invalid strategy defined");
    }
}
