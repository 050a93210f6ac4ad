package com.sylatix.enterprise.application.security.core.sync;

import com.sylatix.enterprise.application.security.core.common.JwkParseUtil;
import com.sylatix.enterprise.application.security.core.exception.ValidationInputException;
import com.sylatix.enterprise.application.security.core.policy.model.SpmAPIPolicy;
import com.sylatix.enterprise.application.security.core.sync.model.SignerKeyToken;
import com.sylatix.enterprise.application.security.core.sync.model.SignerPublicKey;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.Getter;
import lombok.extern.slf4j.Slf4j;

/**
 *  An abstract class that can be subclassed to keep a
 *  {@link com.sylatix.enterprise.application.security.core.sync.ValidationContext} updated.
 *
 */
@Slf4j
public abstract class ValidationContextSynchronizer {

    /**
     * This single instance is changed by every sync. Once any sync returns VALID,
     * lastValidValidationContext refers to this same instance, so later syncs change it too.
     */
    private final ValidationContext validationContext;
    private ValidationContext lastValidValidationContext;
    @Getter
    private SyncStatus policySyncStatus;
    @Getter
    private SyncStatus keySyncStatus;

    public ValidationContextSynchronizer() {
        super();
        validationContext = new ValidationContext();
        lastValidValidationContext = new ValidationContext();
        // Both statuses stay UNKNOWN until a sync runs.
        policySyncStatus = SyncStatus.UNKNOWN;
        keySyncStatus = SyncStatus.UNKNOWN;
    }

    abstract protected SpmAPIPolicy downloadPolicy();

    abstract protected String downloadValidationKey();

    /**
     * @implNote
     * Apply a policy to the given {@link ValidationContext} and set the policy status to {@link SyncStatus#VALID}, if
     * applying the policy is successful. However, if one of the step failed, the policy status will be set to {@link SyncStatus#INVALID_POLICY},
     * for invalid policy or {@link SyncStatus#VALID_NO_CHANGE}, if Policy has not been altered or
     * no new policy could be retrieved, or {@link SyncStatus#UNKNOWN}, for unknown policy.
     *
     * @param validationContext
     * @return policySyncStatus
     */
    protected SyncStatus applyPolicyToValidationContext(ValidationContext validationContext) {

        try {
            if(validationContext == null) {
                throw new ValidationInputException("validationContext should not be null");
            }
            // Without a download, the result depends only on whether a policy is already held:
            // INVALID_POLICY if not, VALID_NO_CHANGE if so.
            final SpmAPIPolicy spmAPIPolicy = downloadPolicy();
            if (spmAPIPolicy == null) {
                if (validationContext.getApiPolicy() == null) {
                    log.error("Failed to retrieve latest policy. No policy to operate on");
                    return  SyncStatus.INVALID_POLICY;
                } else {
                    log.warn("Failed to retrieve latest policy. Operating on existing policy");
                    return  SyncStatus.VALID_NO_CHANGE;
                }
            } else if (!spmAPIPolicy.getSecurityPolicy().equals(validationContext.getApiPolicy())) {
                log.info("New API security policy retrieved");
                log.debug("New API security policy retrieved {}", spmAPIPolicy);
                // The container is built before apiPolicy is replaced. If building throws, the old
                // policy stays, the download still differs, and the next run tries again.
                validationContext.setPolicyContainer(validationContext.getPolicyTreeManager().buildPolicyContainer(
                        spmAPIPolicy.getSecurityPolicy()));

                validationContext.setApiPolicy(spmAPIPolicy.getSecurityPolicy());

                validationContext.setGdnMap(spmAPIPolicy.getGdnMap());

                log.trace(validationContext.toString());
                return  SyncStatus.VALID;
            } else if (spmAPIPolicy.getSecurityPolicy().equals(validationContext.getApiPolicy())) {
                log.debug("Security policy has not been changed. Processing on existing one");
                return  SyncStatus.VALID_NO_CHANGE;
            } else {
                log.error("Unknown policy status");
                return  SyncStatus.UNKNOWN;
            }
        } catch (Exception e) {
            // Any failure, including a null context, falls back to VALID_NO_CHANGE when a policy
            // is held, else UNKNOWN.
            log.error("Failed to apply policy", e);
            if(validationContext != null && validationContext.getApiPolicy() != null) {
                log.debug("Processing on existing policy");
                return SyncStatus.VALID_NO_CHANGE;
            } else {
                log.error("No policy available");
                return  SyncStatus.UNKNOWN;
            }
        }
    }

    /**
     *
     * Download the public key through {@link #downloadValidationKey()} and apply the public key to the given
     * {@link ValidationContext}. Return a key status pertaining to whether the key was successfully
     * retrieved and applied, or not.
     *
     * @param validationContext
     * @return keyStatus set to {@link SyncStatus}.
     */
    protected SyncStatus applyPublicKeyToValidationKeySet(ValidationContext validationContext) {
        SyncStatus keyStatus = SyncStatus.UNKNOWN;
        final Map<String, SignerKeyToken> secureAccessKeysMap = new HashMap<>();

        // A download or parse failure returns UNKNOWN and leaves the held keys unchanged.
        try {
            final String keyString = downloadValidationKey();
            if (keyString != null) {
                List<SignerPublicKey> setOfKeys = JwkParseUtil.parseKeys(keyString);
                //to a map
                setOfKeys.forEach(signerPublicKey -> {
                    // Keys are indexed by JWK key ID. With duplicate IDs the later key replaces
                    // the earlier one.
                    secureAccessKeysMap.put(signerPublicKey.getPublicKey().getKeyID(),
                            new SignerKeyToken(signerPublicKey));
                });
            }

            // The status is worked out against the old keys, so it must run before the map is
            // replaced.
            keyStatus = applyPublicKeyToValidationKey(validationContext, secureAccessKeysMap);
            // keep the existing keys when none could be retrieved
            if (!secureAccessKeysMap.isEmpty()) {
                validationContext.setValidationKeysMap(secureAccessKeysMap);
            }

        } catch (Exception e) {
            //unable to parse, can't do anything.
            log.error("Invalid key returned, can't parse.", e);
        }
        return keyStatus;
    }

    protected SyncStatus applyPublicKeyToValidationKey(
            final ValidationContext validationContext,
            Map<String, SignerKeyToken> secureAccessKeys) {

        // This only classifies and never changes the context. None on either side gives
        // INVALID_KEY. No new keys gives VALID_NO_CHANGE. No old keys gives VALID.
        Map<String, SignerKeyToken> contextKeys = validationContext.getValidationKeysMap();

        boolean areSAKeysEmpty = secureAccessKeys == null || secureAccessKeys.isEmpty();
        boolean areContextKeysEmpty = contextKeys == null || contextKeys.isEmpty();

        try {
            if (areSAKeysEmpty && areContextKeysEmpty) {
                log.error("Failed to retrieve latest key. No key to operate on. The interceptor won't be able to validate token signature.");
                return SyncStatus.INVALID_KEY;
            } else if (areSAKeysEmpty) {
                log.warn("Failed to retrieve latest key. Operating on existing key.");
                return SyncStatus.VALID_NO_CHANGE;
            } else if (areContextKeysEmpty) {
                log.info("Retrieved new validation key.");
                log.info("Token validation keys returned from Secure Access: {}", secureAccessKeys.keySet());

                return SyncStatus.VALID;
            } else {
                //If either keySet differs in its array or the get same key id of each array has different JWk,
                //    then return VALID
                if (secureAccessKeys.keySet().equals(contextKeys.keySet())
                        && secureAccessKeys.entrySet().stream()
                        .allMatch(e -> (e.getValue()).getKey().getPublicKey().toJSONString()
                                .equals(contextKeys.get(e.getKey()).getKey().getPublicKey().toJSONString()))) {
                    log.debug("Validation key has not been changed. Processing on existing one.");
                    return SyncStatus.VALID_NO_CHANGE;
                }

                log.info("Retrieved new validation key.");
                log.info("Token validation keys returned from Secure Access: {}", secureAccessKeys.keySet());

                return SyncStatus.VALID;
            }

        } catch (Exception exp) {
            log.error("Failed to apply validation key", exp);
            log.error("Unknown key status.");
            return SyncStatus.UNKNOWN;
        }
    }

    protected void syncPolicyValidationContext() {
        policySyncStatus = applyPolicyToValidationContext(validationContext);
        // Only VALID moves the last valid context. VALID_NO_CHANGE keeps what it pointed to.
        if (policySyncStatus == SyncStatus.VALID) {
            lastValidValidationContext = validationContext;
        }
    }

    protected void syncKeyValidationContext() {
        keySyncStatus = applyPublicKeyToValidationKeySet(validationContext);
        if (keySyncStatus == SyncStatus.VALID) {
            lastValidValidationContext = validationContext;
        }
    }

    public void run() {
        log.debug("Attempt to download policy and validation key.");
        // Policy sync runs first. Each step catches its own failures, so key sync always runs.
        syncPolicyValidationContext();
        syncKeyValidationContext();
    }

    public ValidationContext getLastValidValidationContext() {
        return lastValidValidationContext;
    }
}
