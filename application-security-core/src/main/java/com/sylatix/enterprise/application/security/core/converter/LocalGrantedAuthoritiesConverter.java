/*
 * Turns the comma-separated MEMBERSHIP_LIST request header into authorities, each named with the
 * shared authority prefix plus one trimmed membership. A missing or empty header gives an empty
 * collection.
 */
package com.sylatix.enterprise.application.security.core.converter;

import com.sylatix.enterprise.application.security.core.common.request.RequestDetails;
import com.sylatix.enterprise.application.security.core.constants.ConverterConstants;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.authority.SimpleGrantedAuthority;

/**
 * The local granted authorities converter class.
 */
@Slf4j
public class LocalGrantedAuthoritiesConverter implements Converter<RequestDetails, Collection<GrantedAuthority>> {

    public static final String MEMBERSHIP_HEADER_NAME = "MEMBERSHIP_LIST";

    @Override
    public Collection<GrantedAuthority> convert(final RequestDetails requestDetails) {
        // The order of header entries is kept and duplicates are not removed.
        final Collection<GrantedAuthority> grantedAuthorities = new ArrayList<>();
        for (final String authority : getMembershipsFromRequest(requestDetails)) {
            grantedAuthorities.add(new SimpleGrantedAuthority(ConverterConstants.AUTHORITY_PREFIX + authority));
        }
        return grantedAuthorities;
    }

    private List<String> getMembershipsFromRequest(final RequestDetails request) {
        final List<String> membershipList = new ArrayList<>();
        final String roles = request.getHeader(MEMBERSHIP_HEADER_NAME);
        // Both the raw header value and the resulting list are logged at info level.
        if (roles != null && !roles.isEmpty()) {
            log.info("Getting roles using header name: {} and header value: {}", MEMBERSHIP_HEADER_NAME, roles);
            // Example: " admin , ops " is trimmed to "admin , ops", split on commas to ["admin ",
            // " ops"], and each part is trimmed to give ["admin", "ops"].
            Collections.addAll(membershipList, Arrays.stream(roles.trim().split("[,]")).map(String::trim).toArray(String[]::new));
        }
        log.info("membershipList: {}", membershipList);
        return membershipList;
    }
}
