package com.sylatix.enterprise.application.security.core.authentication;

import com.sylatix.enterprise.application.security.core.identity.IdentityTypes;
import com.sylatix.enterprise.application.security.core.validation.access.AccessType;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

/**
 * The principal of an authenticated request, built from the token (or headers) that the request carried.
 */
@Getter
@Builder
@ToString
@EqualsAndHashCode
public class AuthPrincipal implements Serializable {

    /**
     * Changing this value makes previously serialized principals fail to deserialize. Keep it when
     * fields change in a compatible way.
     */
    private static final long serialVersionUID = -2383349711842145287L;

    /**
     * The subject of the token.
     */
    private final String subject;

    /**
     * The tenant ID of the subject.
     */
    private final String tenantId;

    /**
     * The consumer identities of the request, by identity type.
     */
    private final Map<IdentityTypes, String> consumerIdentities;

    /**
     * The ID of the token.
     */
    private final String tokenId;

    /**
     * The audience of the token.
     */
    private final List<String> realms;

    /**
     * The issuer of the token.
     */
    private final String issuer;

    /**
     * The client DN of the consumer.
     */
    private final String clientDn;

    /**
     * The access type of the request.
     */
    private final AccessType accessType;

    /**
     * The attributes provided by a UserIdentityDetailsService.
     */
    private final Map<String, String> identityAttributes;

    private final String alias;

    private final String firstName;

    private final String lastName;

    private final String email;

    private final String authenticationLevel;

    private final String companyId;

    private final String issuerId;

    /**
     * The kid used to sign the user token.
     */
    private final String kid;

    /**
     * @return the system identity of the consumer, or null if there is none.
     */
    public String getSystemIdentity() {
        // A null map and a map without a SYSTEM entry both give null, so callers cannot tell the
        // two cases apart.
        return consumerIdentities != null ? consumerIdentities.get(IdentityTypes.SYSTEM) : null;
    }

    /**
     * @return the user identity of the consumer, or null if there is none.
     */
    public String getUserIdentity() {
        // This follows the same null rule as getSystemIdentity, but reads the USER entry.
        return consumerIdentities != null ? consumerIdentities.get(IdentityTypes.USER) : null;
    }
}
