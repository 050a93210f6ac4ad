package com.sylatix.enterprise.application.security.core.sync;

/**
 * Listener to keep track of status change of synchronizer
 */
public interface SynchronizerListener {

    /**
     * The policy status comes first and the key status second, so each is reported separately.
     */
    void update(SyncStatus policySyncStatus, SyncStatus keyUpdateStatus);

}
