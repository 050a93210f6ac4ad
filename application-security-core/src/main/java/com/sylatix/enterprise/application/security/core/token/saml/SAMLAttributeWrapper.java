/*
 * Holds the user id, tenant id and group memberships read from a token, exposed through generated
 * getters as a TokenAttributeWrapper.
 */
package com.sylatix.enterprise.application.security.core.token.saml;

import com.sylatix.enterprise.application.security.core.token.TokenAttributeWrapper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import lombok.Getter;

/**
 * SAMLAttributeWrapper has full access to the attributes defined in the SAML token.
 */
@Getter
public final class SAMLAttributeWrapper implements TokenAttributeWrapper {

    private final String userId;
    private final String tenantId;
    private final List<String> membership;

    public SAMLAttributeWrapper(String userId, String tenantId, List<String> membership) {
        this.userId = userId;
        this.tenantId = tenantId;
        // Copies the list and then wraps it read-only, so later changes to the caller's list don't
        // show here; a null list fails with NullPointerException from the ArrayList copy.
        this.membership = Collections.unmodifiableList(new ArrayList<>(membership));
    }
}
