/*
 * Validates requests on PROTECTED endpoints. It first applies the base sync checks, then runs the
 * eleven request validators in order. Only when those pass does it run a second list of
 * identity-token validators. The identity pass never changes the returned status. A failure there
 * only clears the propagated JWT attributes on the context and stops the pass, so the request can
 * still be accepted without them.
 */
package com.sylatix.enterprise.application.security.core.validation.strategy;

import com.sylatix.enterprise.application.security.core.exception.SecurityContextException;
import com.sylatix.enterprise.application.security.core.policy.model.OriginAccess;
import com.sylatix.enterprise.application.security.core.sync.ValidationContext;
import com.sylatix.enterprise.application.security.core.sync.ValidationContextSynchronizer;
import com.sylatix.enterprise.application.security.core.validation.SecurityValidationStatus;
import com.sylatix.enterprise.application.security.core.validation.SecurityValidationStatusCode;
import com.sylatix.enterprise.application.security.core.validation.context.CertificatePropertyContext;
import com.sylatix.enterprise.application.security.core.validation.context.InterceptorSecurityContext;
import com.sylatix.enterprise.application.security.core.validation.validator.AudienceValidator;
import com.sylatix.enterprise.application.security.core.validation.validator.ConsumerIdentityValidator;
import com.sylatix.enterprise.application.security.core.validation.validator.ContextValidator;
import com.sylatix.enterprise.application.security.core.validation.validator.GroupMembershipValidator;
import com.sylatix.enterprise.application.security.core.validation.validator.IdentityTokenExpiryValidator;
import com.sylatix.enterprise.application.security.core.validation.validator.IdentityTokenSecurityChainValidator;
import com.sylatix.enterprise.application.security.core.validation.validator.IdentityTokenSignatureValidator;
import com.sylatix.enterprise.application.security.core.validation.validator.IssuerValidator;
import com.sylatix.enterprise.application.security.core.validation.validator.SAMLIdentityTokenValidator;
import com.sylatix.enterprise.application.security.core.validation.validator.SecurityChainValidator;
import com.sylatix.enterprise.application.security.core.validation.validator.SignatureValidator;
import com.sylatix.enterprise.application.security.core.validation.validator.TargetActionValidator;
import com.sylatix.enterprise.application.security.core.validation.validator.TargetEndpointValidator;
import com.sylatix.enterprise.application.security.core.validation.validator.ThumbprintValidator;
import com.sylatix.enterprise.application.security.core.validation.validator.TokenExpiryValidator;
import com.sylatix.enterprise.application.security.core.validation.validator.TokenSchemaValidator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import lombok.extern.slf4j.Slf4j;

/**
 * Handles the validation of request with JWS tokens.
 */
@Slf4j
public class JWSValidationStrategy extends AccessValidationStrategy {
    /**
     * Filled by registerIdentityValidators and read only by processIdentityValidators.
     */
    protected List<ContextValidator> identityValidators;
    /**
     * The synchronizer used for synchronizing the validation context.
     */
    private final ValidationContextSynchronizer synchronizer;

    /**
     * Creates a new instance of the JWS validation strategy.
     *
     * @param synchronizer                   The synchronizer to use.
     * @param applicationNamespace           The namespace of the application.
     * @param applicationName                The name of the application.
     * @param certificatePropertyContext     The context to retrieve the certificates from.
     */
    public JWSValidationStrategy(ValidationContextSynchronizer synchronizer, String applicationNamespace, String applicationName, CertificatePropertyContext certificatePropertyContext) {
        super(synchronizer, applicationNamespace, applicationName, certificatePropertyContext);
        // Created only after super returns. The base constructor has already called
        // registerValidators, but this list is created and filled only here.
        this.identityValidators = new ArrayList<>();
        this.synchronizer = synchronizer;
        // Called here, not from the base constructor, because the identityValidators list does not
        // exist until the line above.
        registerIdentityValidators();
    }

    @Override
    protected void registerValidators() {
        // Runs inside the base constructor. Order matters because processValidators reports only
        // the first failure. For example, a request that fails both the signature and expiry
        // checks is reported with SignatureValidator's status.
        this.validators.add(new SecurityChainValidator());
        this.validators.add(new SignatureValidator());
        this.validators.add(new TokenSchemaValidator());
        this.validators.add(new ThumbprintValidator());
        // The namespace and name are already set by the base constructor before this method runs,
        // so the getters return the constructor arguments.
        this.validators.add(new AudienceValidator(getApplicationNamespace(), getApplicationName()));
        this.validators.add(new TokenExpiryValidator());
        this.validators.add(new TargetActionValidator());
        this.validators.add(new ConsumerIdentityValidator());
        this.validators.add(new IssuerValidator());
        this.validators.add(new TargetEndpointValidator());
        this.validators.add(new GroupMembershipValidator());
    }

    protected void registerIdentityValidators() {
        // The certificate context comes from the base field set at construction.
        this.identityValidators.add(new SAMLIdentityTokenValidator(getCertificatePropertyContext()));
        this.identityValidators.add(new IdentityTokenSecurityChainValidator());
        this.identityValidators.add(new IdentityTokenExpiryValidator());
        this.identityValidators.add(new IdentityTokenSignatureValidator());
    }

    @Override
    public SecurityValidationStatus validate(InterceptorSecurityContext interceptorSecurityContext) throws SecurityContextException {
        // A sync-status failure is returned as is, and neither validator list runs.
        SecurityValidationStatus superValidationStatus = super.validate(interceptorSecurityContext);
        if (superValidationStatus.getStatusCode() != SecurityValidationStatusCode.VALID) {
            return superValidationStatus;
        }
        log.debug("Processing: {}.", interceptorSecurityContext.getOriginAccess());
        // Any origin access other than PROTECTED skips both lists and throws below.
        if (interceptorSecurityContext.getOriginAccess() == OriginAccess.PROTECTED) {
            SecurityValidationStatus validationStatus = processValidators(interceptorSecurityContext);
            if (validationStatus.getStatusCode() == SecurityValidationStatusCode.VALID) {
                // Its outcome is not used. validationStatus is returned unchanged whether or not
                // identity validation succeeds.
                processIdentityValidators(interceptorSecurityContext);
            }
            return validationStatus;
        }
        throw new SecurityContextException("Invalid strategy defined.");
    }

    protected void processIdentityValidators(InterceptorSecurityContext interceptorSecurityContext) throws SecurityContextException {
        // The context is read again here, so the identity pass may see a different snapshot than
        // the earlier processValidators call.
        ValidationContext validationContext = synchronizer.getLastValidValidationContext();
        log.debug("Processing identity validators.");
        for (ContextValidator validator : identityValidators) {
            SecurityValidationStatus validationStatus = validator.isValid(interceptorSecurityContext, validationContext);
            // IDENTITY_TOKEN_NOT_PRESENT counts as passing, so a request without an identity token
            // goes through every identity validator and keeps its propagated attributes.
            if (!Arrays.asList(SecurityValidationStatusCode.VALID, SecurityValidationStatusCode.IDENTITY_TOKEN_NOT_PRESENT).contains(validationStatus.getStatusCode())) {
                log.warn("Identity validation failed for {}.", validator.getClass());
                // This is the only effect of a failure. Clearing the attributes drops the
                // propagated JWT data, and the break skips the remaining identity validators.
                interceptorSecurityContext.setPropagatedJwtAttributes(null);
                break;
            }
        }
    }


}
