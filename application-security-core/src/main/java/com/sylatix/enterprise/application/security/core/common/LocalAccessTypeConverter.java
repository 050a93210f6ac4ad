/*
 * Maps request headers to an AccessType. The first value of the ACCESS_TYPE header, if present, is
 * upper-cased and matched against the enum. A request with no local principal header at all is
 * PUBLIC, and a missing or unrecognised value falls back to JWS.
 */
package com.sylatix.enterprise.application.security.core.common;

import com.sylatix.enterprise.application.security.core.common.request.RequestHeaderValues;
import com.sylatix.enterprise.application.security.core.constants.LocalPrincipalHeader;
import com.sylatix.enterprise.application.security.core.validation.access.AccessType;

import java.util.Arrays;
import java.util.Map;

import lombok.AccessLevel;
import lombok.NoArgsConstructor;
import lombok.extern.slf4j.Slf4j;

@Slf4j
@NoArgsConstructor(access = AccessLevel.PRIVATE)
public class LocalAccessTypeConverter {

    public static final AccessType DEFAULT_ACCESS_TYPE = AccessType.JWS;

    public static AccessType getAccessType(Map<String, RequestHeaderValues> headers) {

        // Headers are looked up by the exact enum constant name, and only the first value of
        // ACCESS_TYPE is used.
        String accessType = headers.containsKey(LocalPrincipalHeader.ACCESS_TYPE.name()) ? headers.get(LocalPrincipalHeader.ACCESS_TYPE.name()).getValues().get(0) : null;

        // If no local principal headers were provided, the request is treated as public.
        if (isPublic(headers, accessType)) {
            return AccessType.PUBLIC;
        }

        //If there are other headers sent but accessType was not provided use JWS as the default
        if (accessType == null) {
            return DEFAULT_ACCESS_TYPE;
        }

        try {
            // Case is ignored through upper-casing, so "jws" yields JWS, while an unknown value
            // such as "other" throws and drops to the default below.
            return AccessType.valueOf(accessType.toUpperCase());
        } catch (IllegalArgumentException ex) {
            log.warn("Error parsing accessType enum: {}. Returning default accessType: {}. " +
                    "Possible value of AccessType are {}", accessType, DEFAULT_ACCESS_TYPE, AccessType.values());
            return DEFAULT_ACCESS_TYPE;
        }
    }

    private static boolean isPublic(Map<String, RequestHeaderValues> headers, String accessType) {

        // PUBLIC needs both conditions: no ACCESS_TYPE value, and none of the LocalPrincipalHeader
        // names present as keys. Any single such header therefore makes the request non-public.
        boolean containsLocalPrincipalHeader = Arrays.stream(LocalPrincipalHeader.values())
                .anyMatch(localPrincipalHeader -> headers.containsKey(localPrincipalHeader.name()));

        return accessType == null && !containsLocalPrincipalHeader;

    }

}
