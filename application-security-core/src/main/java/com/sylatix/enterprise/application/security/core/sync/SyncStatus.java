package com.sylatix.enterprise.application.security.core.sync;

/**
 *  An enum type containing states that can track the synchronization state of
 *  {@link com.sylatix.enterprise.application.security.core.sync.ValidationContextSynchronizer}
 *  and also denote the current status of the {@link ValidationContext#apiPolicy} and {@link ValidationContext#validationKeysMap} values.
 *
 */
public enum SyncStatus {

    /**
     * Both the policy status and the key status given to SynchronizerListener#update come from
     * this one set.
     */
    VALID_NO_CHANGE,
    VALID,
    INVALID_POLICY,
    INVALID_KEY,
    UNKNOWN
}
