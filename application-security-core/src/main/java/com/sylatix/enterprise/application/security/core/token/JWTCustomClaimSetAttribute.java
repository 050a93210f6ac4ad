/*
 * Defines the claim-name strings used in JWT claim sets and exposes the subset treated as custom
 * claims as a read-only set built once in the static initializer.
 */
package com.sylatix.enterprise.application.security.core.token;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Contains names of the custom attributes of a JWT Claim set as constants.
 */
public final class JWTCustomClaimSetAttribute {

    /**
     * The first seven names are the standard registered JWT claims and are absent from the custom
     * set below.
     */
    public static final String ISSUER_CLAIM = "iss";
    public static final String SUBJECT_CLAIM = "sub";
    public static final String AUDIENCE_CLAIM = "aud";
    public static final String EXPIRATION_TIME_CLAIM = "exp";
    public static final String NOT_BEFORE_CLAIM = "nbf";
    public static final String ISSUED_AT_CLAIM = "iat";
    public static final String JWT_ID_CLAIM = "jti";
    public static final String ENDPOINT_CLAIM = "ept";
    public static final String ACTION_CLAIM = "act";
    public static final String CONSUMER_ID_CLAIM = "cid";
    public static final String CLIENT_DN_CLAIM = "cdn";
    public static final String GROUP_DN_CLAIM = "gdn";
    public static final String TENANT_ID_CLAIM = "tid";
    public static final String SCOPE_CLAIM = "scp";
    /**
     * DATE_CLAIM and DIGEST_CLAIM are constants only and are not added to the custom set.
     */
    public static final String DATE_CLAIM = "date";
    public static final String DIGEST_CLAIM = "digest";
    public static final String GROUP_CLAIM = "grp";
    public static final String SUBJECT_ALTERNATE_NAME_CLAIM = "san";

    private static final Set<String> CUSTOM_CLAIM_NAMES;

    static {
        Set<String> names = new HashSet<String>();
        names.add(JWTCustomClaimSetAttribute.CONSUMER_ID_CLAIM);
        names.add(JWTCustomClaimSetAttribute.ENDPOINT_CLAIM);
        names.add(JWTCustomClaimSetAttribute.ACTION_CLAIM);
        names.add(JWTCustomClaimSetAttribute.CLIENT_DN_CLAIM);
        names.add(JWTCustomClaimSetAttribute.GROUP_DN_CLAIM);
        names.add(JWTCustomClaimSetAttribute.TENANT_ID_CLAIM);
        names.add(JWTCustomClaimSetAttribute.SCOPE_CLAIM);
        names.add(JWTCustomClaimSetAttribute.GROUP_CLAIM);
        names.add(JWTCustomClaimSetAttribute.SUBJECT_ALTERNATE_NAME_CLAIM);
        // Wrapping makes the shared set read-only, so callers that try to add or remove names get
        // UnsupportedOperationException; it holds nine names.
        CUSTOM_CLAIM_NAMES = Collections.unmodifiableSet(names);
    }

    private JWTCustomClaimSetAttribute() {
    }

    /**
     * Returns the same shared instance on every call.
     */
    public static Set<String> getCustomClaimNames() {
        return CUSTOM_CLAIM_NAMES;
    }
}
