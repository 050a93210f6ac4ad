package com.sylatix.enterprise.application.security.core.sync;

import com.sylatix.enterprise.application.security.core.policy.manager.PolicyTreeManager;
import com.sylatix.enterprise.application.security.core.policy.manager.process.PolicyTreeContainer;
import com.sylatix.enterprise.application.security.core.policy.model.APIPolicy;
import com.sylatix.enterprise.application.security.core.sync.model.SignerKeyToken;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import lombok.Data;

/**
 *  A POJO that contains a set of values needed to validate a token. Typically, this
 *  consists of a cache of validated policies and a definition of how claims in the
 *  token should be interpreted.
 *
 */
@Data
public class ValidationContext {
    /**
     * Each context owns its own PolicyTreeManager. apiPolicy and policyContainer stay null until a
     * policy is first applied, and validationKeysMap until keys are first applied.
     */
    private PolicyTreeManager policyTreeManager = new PolicyTreeManager();
    private APIPolicy apiPolicy = null;
    private PolicyTreeContainer policyContainer = null;
    private Map<String, SignerKeyToken> validationKeysMap = null;
    private Map<String, Set<String>> gdnMap = new HashMap<>();
}
