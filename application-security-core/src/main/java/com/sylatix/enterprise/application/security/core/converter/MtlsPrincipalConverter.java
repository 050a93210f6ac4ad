/*
 * Builds the principal for mutual-TLS requests, where the only real identity is the client
 * certificate's distinguished name taken from the request details. Subject, tenant and both the
 * USER and SYSTEM consumer identities are filled with a fixed placeholder, and identityAttributes
 * is not used.
 */
package com.sylatix.enterprise.application.security.core.converter;

import com.sylatix.enterprise.application.security.core.authentication.AuthPrincipal;
import com.sylatix.enterprise.application.security.core.identity.IdentityTypes;
import com.sylatix.enterprise.application.security.core.validation.access.AccessType;
import com.sylatix.enterprise.application.security.core.validation.context.AuthenticationContext;

import java.text.ParseException;
import java.util.EnumMap;
import java.util.Map;

/**
 * The MTLS Principal converter class.
 */
public class MtlsPrincipalConverter implements PrincipalConverter {

    /**
     * This placeholder differs from the not_available value used for public access, so the two
     * cases can be told apart.
     */
    private static final String NOT_AVAILABLE = "not_available_mtls";

    @Override
    public AuthPrincipal convert(final AuthenticationContext authenticationContext, final Map<String, String> identityAttributes)
            throws ParseException {
        final Map<IdentityTypes, String> consumerIdentities = new EnumMap<>(IdentityTypes.class);
        consumerIdentities.put(IdentityTypes.USER, NOT_AVAILABLE);
        consumerIdentities.put(IdentityTypes.SYSTEM, NOT_AVAILABLE);

        // The access type is always MTLS, whatever the request details hold.
        return AuthPrincipal.builder()
                .subject(NOT_AVAILABLE)
                .tenantId(NOT_AVAILABLE)
                .clientDn(authenticationContext.getRequestDetails().getClientDn())
                .consumerIdentities(consumerIdentities)
                .accessType(AccessType.MTLS)
                .build();
    }
}
