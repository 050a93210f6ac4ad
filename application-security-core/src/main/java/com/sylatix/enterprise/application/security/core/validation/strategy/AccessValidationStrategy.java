/*
 * Defines the shared skeleton for the sync-aware validation strategies. The constructor stores the
 * namespace, name, synchronizer and certificate context, then calls the abstract
 * registerValidators so each subclass can fill the validators list. validate only checks the
 * synchronizer's policy and key sync status and returns the shared valid status; it never runs the
 * validators. Subclasses call super.validate first and, if it returns VALID, call
 * processValidators, which runs the registered validators in order against the synchronizer's last
 * valid context.
 */
package com.sylatix.enterprise.application.security.core.validation.strategy;

import com.sylatix.enterprise.application.security.core.exception.SecurityContextException;
import com.sylatix.enterprise.application.security.core.sync.SyncStatus;
import com.sylatix.enterprise.application.security.core.sync.ValidationContext;
import com.sylatix.enterprise.application.security.core.sync.ValidationContextSynchronizer;
import com.sylatix.enterprise.application.security.core.validation.SecurityValidationStatus;
import com.sylatix.enterprise.application.security.core.validation.SecurityValidationStatusCode;
import com.sylatix.enterprise.application.security.core.validation.context.CertificatePropertyContext;
import com.sylatix.enterprise.application.security.core.validation.context.InterceptorSecurityContext;
import com.sylatix.enterprise.application.security.core.validation.validator.ContextValidator;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;
import lombok.extern.slf4j.Slf4j;

/**
 * The base validation strategy for definition ready strategy.
 */
@Slf4j
@Data
public abstract class AccessValidationStrategy implements ValidationStrategy {
    /**
     * Final fields are set before registerValidators runs, so subclasses can read them through the
     * Lombok getters while registering.
     */
    private final String applicationNamespace;
    private final String applicationName;
    /**
     * Private here, so subclasses reach it only through the Lombok getter or by keeping their own
     * copy.
     */
    private ValidationContextSynchronizer synchronizer;
    private CertificatePropertyContext certificatePropertyContext;

    /**
     * Filled only by registerValidators; processValidators relies on its insertion order.
     */
    protected List<ContextValidator> validators;

    AccessValidationStrategy(ValidationContextSynchronizer synchronizer, String applicationNamespace, String applicationName, CertificatePropertyContext certificatePropertyContext) {
        // The list must exist before registerValidators is called, or subclasses adding to it
        // would hit a null reference.
        this.validators = new ArrayList<>();
        this.synchronizer = synchronizer;
        this.applicationNamespace = applicationNamespace;
        this.applicationName = applicationName;
        this.certificatePropertyContext = certificatePropertyContext;
        // Runs while the subclass is still being constructed, so fields declared in the subclass
        // are not yet assigned here; subclasses can use only the values set above.
        registerValidators();
    }

    /**
     * Registers the strategy-specific validator(s).
     */
    protected abstract void registerValidators();

    /**
     * Getter.
     *
     * @return The certificatePropertyContext.
     */
    public CertificatePropertyContext getCertificatePropertyContext() {
        return certificatePropertyContext;
    }

    @Override
    public SecurityValidationStatus validate(InterceptorSecurityContext interceptorSecurityContext) throws SecurityContextException {
        // Both statuses are read once, so every check below sees the same pair of values.
        SyncStatus policySyncStatus = synchronizer.getPolicySyncStatus();
        SyncStatus keySyncStatus = synchronizer.getKeySyncStatus();

        // The policy check comes before the key check, so when both are unavailable the caller
        // gets POLICY_NOT_AVAILABLE.
        if (policySyncStatus == SyncStatus.INVALID_POLICY) {
            String policyNotAvailableMessage = "AF-ASF-0001: The security policy for this application is not available.";
            log.error(policyNotAvailableMessage);
            return new SecurityValidationStatus(SecurityValidationStatusCode.POLICY_NOT_AVAILABLE, policyNotAvailableMessage);
        }
        if (keySyncStatus == SyncStatus.INVALID_KEY) {
            String invalidKeyMessage = "AF-ASF-0001: The validation key for this application is not available.";
            log.error(invalidKeyMessage);
            return new SecurityValidationStatus(SecurityValidationStatusCode.VALIDATION_KEY_NOT_AVAILABLE, invalidKeyMessage);
        }
        // Reached only when neither status is INVALID_POLICY or INVALID_KEY. Any remaining status
        // other than VALID or VALID_NO_CHANGE throws instead of returning a status.
        if (isSyncStatusInvalid(keySyncStatus) || isSyncStatusInvalid(policySyncStatus)) {
            log.error("Can not initiate validation. Policy sync status: {}, Key sync status: {}", policySyncStatus, keySyncStatus);
            throw new SecurityContextException("Can not initiate validation. Policy sync status: " + policySyncStatus + ", Key sync status: " + keySyncStatus);
        }
        // A VALID result here means only that both sync statuses are usable; no request data has
        // been checked yet.
        return SecurityValidationStatus.VALID_STATUS;
    }

    /**
     * Processes all available validators sequentially. If any fails, the result of the validation will be invalid.
     *
     * @param interceptorSecurityContext The interceptorSecurityContext
     * @return The overall status of the process.
     * @throws SecurityContextException Throws when execution of the method fails to complete properly.
     */
    protected SecurityValidationStatus processValidators(InterceptorSecurityContext interceptorSecurityContext) throws SecurityContextException {
        // The context is fetched once, so every validator in this run sees the same snapshot.
        ValidationContext validationContext = synchronizer.getLastValidValidationContext();
        for (ContextValidator validator : validators) {
            SecurityValidationStatus validationStatus = validator.isValid(interceptorSecurityContext, validationContext);
            // Stops at the first non-VALID result. If two validators would both fail, the caller
            // sees only the earlier one's status. With an empty list, the loop is skipped and
            // VALID is returned.
            if (validationStatus.getStatusCode() != SecurityValidationStatusCode.VALID) {
                return validationStatus;
            }
        }
        return SecurityValidationStatus.VALID_STATUS;
    }

    /**
     * Checks whether the sync status is neither VALID nor VALID_NO_CHANGE.
     *
     * @param syncStatus The status to check
     * @return true if the status is invalid.
     */
    private boolean isSyncStatusInvalid(SyncStatus syncStatus) {
        // For example, policy VALID_NO_CHANGE with key VALID yields false for both, while any
        // other status on either side yields true.
        return syncStatus != SyncStatus.VALID && syncStatus != SyncStatus.VALID_NO_CHANGE;
    }
}
