/*
 * Runs one AccessValidationTest.TestSynchronizer four times, changing its policy and key between
 * runs, and checks the policy and key status each refresh reports. A first run gives VALID and an
 * unchanged rerun gives VALID_NO_CHANGE. A null policy together with a new key updates only the
 * keys. A policy that cannot be built leaves the earlier one in place.
 */
package com.sylatix.enterprise.application.security.core.validation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.jwk.gen.RSAKeyGenerator;
import com.sylatix.enterprise.application.security.core.common.PolicyUtil;
import com.sylatix.enterprise.application.security.core.sync.SyncStatus;
import com.sylatix.enterprise.application.security.core.sync.ValidationContext;

import java.util.Set;

import org.junit.jupiter.api.Test;

/**
 * Refreshes of the policy and the validation keys, as the scheduled task runs them.
 */
class SynchronizerRefreshTest {

    @Test
    void refreshTakesNewKeysAndKeepsPolicyWhenItCannotBeHadOrBuilt() throws Exception {
        AccessValidationTest.setUp();
        AccessValidationTest.TestSynchronizer synchronizer = new AccessValidationTest.TestSynchronizer(
                AccessValidationTest.POLICY);
        // Nothing was loaded before, so both parts report VALID.
        synchronizer.run();
        assertEquals(SyncStatus.VALID, synchronizer.getPolicySyncStatus());
        assertEquals(SyncStatus.VALID, synchronizer.getKeySyncStatus());

        // The same inputs again produce no change on either side.
        synchronizer.run();
        assertEquals(SyncStatus.VALID_NO_CHANGE, synchronizer.getPolicySyncStatus());
        assertEquals(SyncStatus.VALID_NO_CHANGE, synchronizer.getKeySyncStatus());

        // The policy is set to null while the key is replaced by a newly generated key "k2", so
        // the two parts diverge.
        synchronizer.policy = null;
        synchronizer.validationKey = new RSAKeyGenerator(2048).keyID("k2").algorithm(JWSAlgorithm.RS256).generate();
        synchronizer.run();
        assertEquals(SyncStatus.VALID_NO_CHANGE, synchronizer.getPolicySyncStatus());
        assertEquals(SyncStatus.VALID, synchronizer.getKeySyncStatus());
        // Only "k2" is left in the keys, yet the route from the earlier policy still resolves.
        ValidationContext context = synchronizer.getLastValidValidationContext();
        assertEquals(Set.of("k2"), context.getValidationKeysMap().keySet());
        assertNotNull(context.getPolicyContainer().getPathNode("/orders/42", "GET"));

        // Drops the capabilities list from the /health entry, which makes the policy impossible to
        // build.
        synchronizer.policy = AccessValidationTest.POLICY.replace("\"/health\",\"capabilities\":[\"GET\"]", "\"/health\"");
        synchronizer.run();
        assertEquals(SyncStatus.VALID_NO_CHANGE, synchronizer.getPolicySyncStatus());
        // The context fetched before this run still holds the original policy.
        assertEquals(PolicyUtil.convertJSONStringToSpmAPIPolicy(AccessValidationTest.POLICY).getSecurityPolicy(),
                context.getApiPolicy());
    }
}
