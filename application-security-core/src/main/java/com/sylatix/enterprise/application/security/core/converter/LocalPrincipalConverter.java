/*
 * Builds a principal entirely from plain request headers, with no token parsing or validation in
 * this class. Each principal field is read from the header whose name equals the matching
 * LocalPrincipalHeader constant name. The consumer id is stored as the SYSTEM identity, and the
 * access type is worked out from the whole header map.
 */
package com.sylatix.enterprise.application.security.core.converter;

import com.sylatix.enterprise.application.security.core.authentication.AuthPrincipal;
import com.sylatix.enterprise.application.security.core.common.LocalAccessTypeConverter;
import com.sylatix.enterprise.application.security.core.common.request.RequestDetails;
import com.sylatix.enterprise.application.security.core.constants.LocalPrincipalHeader;
import com.sylatix.enterprise.application.security.core.identity.IdentityTypes;
import com.sylatix.enterprise.application.security.core.validation.context.AuthenticationContext;

import java.util.EnumMap;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

/**
 * The Local principal converter class.
 */
@Slf4j
public class LocalPrincipalConverter implements PrincipalConverter {

    @Override
    public AuthPrincipal convert(final AuthenticationContext authenticationContext,
                                 final Map<String, String> identityAttributes) {
        final RequestDetails requestDetails = authenticationContext.getRequestDetails();
        final Map<IdentityTypes, String> consumerIdentities = new EnumMap<>(IdentityTypes.class);
        // The header name is the enum constant's name, so CONSUMER_ID is read from a header
        // literally called CONSUMER_ID; whatever getHeader returns for an absent header is stored
        // unchanged.
        consumerIdentities.put(IdentityTypes.SYSTEM, requestDetails.getHeader(LocalPrincipalHeader.CONSUMER_ID.name()));
        // Header values are copied without checks, and the caller's identityAttributes map is
        // attached as given.
        return AuthPrincipal.builder()
                .subject(requestDetails.getHeader(LocalPrincipalHeader.SUBJECT.name()))
                .tenantId(requestDetails.getHeader(LocalPrincipalHeader.TENANT_ID.name()))
                .consumerIdentities(consumerIdentities)
                .alias(requestDetails.getHeader(LocalPrincipalHeader.ALIAS.name()))
                .firstName(requestDetails.getHeader(LocalPrincipalHeader.FIRST_NAME.name()))
                .lastName(requestDetails.getHeader(LocalPrincipalHeader.LAST_NAME.name()))
                .email(requestDetails.getHeader(LocalPrincipalHeader.EMAIL.name()))
                .companyId(requestDetails.getHeader(LocalPrincipalHeader.COMPANY_ID.name()))
                .issuerId(requestDetails.getHeader(LocalPrincipalHeader.ISSUER_ID.name()))
                .accessType(LocalAccessTypeConverter.getAccessType(requestDetails.getHeaders()))
                .identityAttributes(identityAttributes)
                .build();
    }

}
