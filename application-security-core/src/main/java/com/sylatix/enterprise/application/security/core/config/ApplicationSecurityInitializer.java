/*
 * Makes startup wait for one synchronous download of the security policy and validation keys, and
 * fails the application context if either cannot be obtained. Spring calls initialize once after
 * construction; it runs the synchronizer and then reads the two statuses that run left behind, so
 * the run must come first.
 */
package com.sylatix.enterprise.application.security.core.config;

import com.sylatix.enterprise.application.security.core.exception.ApplicationSecurityInitializationException;
import com.sylatix.enterprise.application.security.core.sync.RemoteSynchronizer;
import com.sylatix.enterprise.application.security.core.sync.SyncStatus;

import javax.annotation.PostConstruct;

import lombok.RequiredArgsConstructor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@RequiredArgsConstructor
public class ApplicationSecurityInitializer
{
    private static final Logger log = LoggerFactory.getLogger(ApplicationSecurityInitializer.class);

    /**
     * Shared suffix appended to both failure messages, naming the property and environment
     * variable to check.
     */
    private static final String INITIALIZATION_ERROR_MESSAGE = "Make sure you are using correct values for application.frameworks."
        + "security.policy.endpoint property or APPLICATION_FRAMEWORKS_SECURITY_POLICY_ENDPOINT environment variable.";

    private final RemoteSynchronizer remoteSynchronizer;

    @PostConstruct
    public void initialize()
    {
        log.info("Attempting to download security policy and validation keys.");
        // Must run before the statuses are read; reading them first would report whatever state
        // the synchronizer held before any download.
        remoteSynchronizer.run();

        SyncStatus policySyncStatus = remoteSynchronizer.getPolicySyncStatus();
        SyncStatus keySyncStatus = remoteSynchronizer.getKeySyncStatus();

        // Only UNKNOWN and INVALID_POLICY abort startup; any other policy status is accepted.
        // Throwing from a @PostConstruct method fails bean creation and so stops the context from
        // starting.
        if (policySyncStatus == SyncStatus.UNKNOWN || policySyncStatus == SyncStatus.INVALID_POLICY)
        {
            throw new ApplicationSecurityInitializationException("AF-ASF-0007: Failed to retrieve the security "
                + "policy on startup. " + INITIALIZATION_ERROR_MESSAGE);
        }

        // Checked after the policy, so when both downloads fail only the policy error is reported.
        if (keySyncStatus == SyncStatus.UNKNOWN || keySyncStatus == SyncStatus.INVALID_KEY)
        {
            throw new ApplicationSecurityInitializationException("AF-ASF-0007: Failed to retrieve the validation keys on startup. "
                + INITIALIZATION_ERROR_MESSAGE);
        }
    }
}
