/*
 * Builds an AuthPrincipal from a token that has already been validated. Each method copies fixed
 * JWT claims or SAML attributes onto the principal builder, together with the caller's access
 * type, consumer identities and identity attributes. The two JWT methods cover different claims:
 * one maps a small set, the other adds personal, company and key claims. They also read the tenant
 * from different claim names. The SAML overload maps only the user and the tenant, and it cannot
 * throw ParseException.
 */
package com.sylatix.enterprise.application.security.core.authentication;

import com.sylatix.enterprise.application.security.core.identity.IdentityTypes;
import com.sylatix.enterprise.application.security.core.token.ClaimsSetWrapper;
import com.sylatix.enterprise.application.security.core.token.saml.SAMLAttributeWrapper;
import com.sylatix.enterprise.application.security.core.validation.access.AccessType;

import java.text.ParseException;
import java.util.Map;

public class AuthPrincipalFactory {

    /**
     * Reads the tenant from the "tid" claim, whereas getAuthPrincipalWithIdentity reads it from
     * "tenant", so a token must carry the name expected by the method chosen. ParseException is
     * declared so that a failed claim read propagates to the caller unchanged.
     */
    public static AuthPrincipal getAuthPrincipal(
            AccessType accessType, ClaimsSetWrapper claimsSetWrapper, Map<IdentityTypes, String> consumerIdentities,
            Map<String, String> identityAttributes) throws ParseException {
        return AuthPrincipal.builder()
                .subject(claimsSetWrapper.getClaimsSet().getSubject())
                .tenantId(claimsSetWrapper.getClaimAsString("tid"))
                .consumerIdentities(consumerIdentities)
                .tokenId(claimsSetWrapper.getClaimsSet().getJWTID())
                .realms(claimsSetWrapper.getClaimsSet().getAudience())
                .issuer(claimsSetWrapper.getClaimsSet().getIssuer())
                .clientDn(claimsSetWrapper.getClaimAsString("cdn"))
                .accessType(accessType)
                .identityAttributes(identityAttributes)
                .build();
    }

    /**
     * Sets every field getAuthPrincipal sets, plus alias, given and family name, email,
     * authentication level, company id, issuer id and kid. The tenant comes from the "tenant"
     * claim rather than "tid".
     */
    public static AuthPrincipal getAuthPrincipalWithIdentity(
            AccessType accessType, ClaimsSetWrapper claimsSetWrapper, Map<IdentityTypes, String> consumerIdentities,
            Map<String, String> identityAttributes) throws ParseException {
        return AuthPrincipal.builder()
                .subject(claimsSetWrapper.getClaimsSet().getSubject())
                .tenantId(claimsSetWrapper.getClaimAsString("tenant"))
                .consumerIdentities(consumerIdentities)
                .tokenId(claimsSetWrapper.getClaimsSet().getJWTID())
                .alias(claimsSetWrapper.getClaimAsString("alias"))
                .firstName(claimsSetWrapper.getClaimAsString("given_name"))
                .lastName(claimsSetWrapper.getClaimAsString("family_name"))
                .email(claimsSetWrapper.getClaimAsString("email"))
                .authenticationLevel(claimsSetWrapper.getClaimAsString("auth_level"))
                .companyId(claimsSetWrapper.getClaimAsString("company_id"))
                .issuerId(claimsSetWrapper.getClaimAsString("issuer_id"))
                .realms(claimsSetWrapper.getClaimsSet().getAudience())
                .kid(claimsSetWrapper.getClaimAsString("kid"))
                .issuer(claimsSetWrapper.getClaimsSet().getIssuer())
                .clientDn(claimsSetWrapper.getClaimAsString("cdn"))
                .accessType(accessType)
                .identityAttributes(identityAttributes)
                .build();
    }

    /**
     * Only the subject and tenant come from the SAML attributes. Token id, realms, issuer, client
     * DN, kid and the name and email fields are never set on the builder, so they keep whatever
     * the builder leaves unset.
     */
    public static AuthPrincipal getAuthPrincipalWithIdentity(
            AccessType accessType, SAMLAttributeWrapper samlAttributeWrapper,
            Map<IdentityTypes, String> consumerIdentities, Map<String, String> identityAttributes) {
        return AuthPrincipal.builder()
                .subject(samlAttributeWrapper.getUserId())
                .tenantId(samlAttributeWrapper.getTenantId())
                .consumerIdentities(consumerIdentities)
                .accessType(accessType)
                .identityAttributes(identityAttributes)
                .build();
    }

    /***
     * This class is not allowed to be instantiated
     */
    private AuthPrincipalFactory() {
    }
}
