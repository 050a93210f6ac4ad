/*
 * Supplies the security policy and validation key for one application by handing both downloads to
 * a PolicyAdminService. The base synchronizer calls these hooks and treats a null policy or key as
 * a failed download.
 */
package com.sylatix.enterprise.application.security.core.sync;

import com.sylatix.enterprise.application.security.core.policy.PolicyAdminService;
import com.sylatix.enterprise.application.security.core.policy.model.SpmAPIPolicy;

import lombok.extern.slf4j.Slf4j;

/**
 * An implementation of {@link com.sylatix.enterprise.application.security.core.sync.ValidationContextSynchronizer} to download validation keys and security policy
 * through {@link PolicyAdminService}
 */
@Slf4j
public class RemoteSynchronizer  extends ValidationContextSynchronizer {

    /**
     * Namespace and name are fixed at construction and select which application's policy is
     * requested.
     */
    private final String applicationNamespace;
    private final String applicationName;
    private final PolicyAdminService policyAdminService;

    public RemoteSynchronizer(final PolicyAdminService policyAdminService, String applicationNamespace, String applicationName) {
        this.policyAdminService = policyAdminService;
        this.applicationNamespace = applicationNamespace;
        this.applicationName = applicationName;
    }

    @Override
    protected SpmAPIPolicy downloadPolicy() {
        // The "{{}}{}" pattern puts the namespace in braces before the name, e.g. "{billing}api".
        log.debug("Downloading security policy for {{}}{}.", applicationNamespace, applicationName);
        return policyAdminService.downloadPolicy(applicationNamespace, applicationName);
    }

    @Override
    protected String downloadValidationKey() {
        log.debug("Downloading validation key for: {{}}{}.", applicationNamespace, applicationName);
        // Only the log uses the application coordinates; the key request itself takes no
        // arguments.
        return policyAdminService.downloadValidationKey();
    }
}
