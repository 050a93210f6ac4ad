/*
 * Static helpers that compare certificate identities given as strings. Distinguished names are
 * parsed with LdapName into "type=value" RDN entries and compared as sets, so order does not
 * matter. SAN strings are split on commas and match when they share any entry. Null, empty or
 * unparsable input gives false; parse errors are logged and never thrown to the caller.
 */
package com.sylatix.enterprise.application.security.core.certificate;

import static java.util.Objects.nonNull;
import static java.util.stream.Collectors.toList;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import javax.naming.InvalidNameException;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class CertificateParser {

    /**
     * Private constructor, so the class is used only through its static methods.
     */
    private CertificateParser() {
        // Empty Constructor
    }

    /**
     * Only null and "" fail; a whitespace-only string passes and is left to the parser.
     */
    private static boolean isValid(final String clientDn) {
        return (nonNull(clientDn) && !clientDn.isEmpty());
    }


    private static boolean rdnsMatch(final List<String> rightDn, final List<String> leftDn) {
        // The size check stops a DN from matching one that has an extra RDN. The two containsAll
        // calls make order irrelevant, so "CN=a,O=b" equals "O=b,CN=a".
        return
                rightDn.size() == leftDn.size()
                && rightDn.containsAll(leftDn)
                && leftDn.containsAll(rightDn);
    }

    public static Map<String, String> buildRdnMap(final String clientDn) throws InvalidNameException {
        final Map<String, String> rdnMap = new HashMap<>();

        final LdapName rightLdap = new LdapName(clientDn);
        for (final Rdn rdn : rightLdap.getRdns()) {
            // If a type appears twice, the later RDN overwrites the earlier one in the map.
            rdnMap.put(rdn.getType(), (String) rdn.getValue());
        }

        return rdnMap;
    }

    public static List<String> buildRdnList(final String clientDn) throws InvalidNameException {
        // A null DN is reported as InvalidNameException, the same checked error as a malformed DN.
        if (clientDn == null) {
            throw new InvalidNameException("Provided client dn is null");
        }
        final List<String> rdnList = new ArrayList<>();

        final LdapName rightLdap = new LdapName(clientDn);
        for (final Rdn rdn : rightLdap.getRdns()) {
            rdnList.add(rdn.getType() + "=" + rdn.getValue());
        }

        return rdnList;
    }

    public static List<String> buildSanList(final String san) {
        // Splits the comma-joined form built by CertificateExtractor, so "a.com, b.com" gives
        // ["a.com","b.com"]. Empty pieces stay, so "a,,b" gives ["a","","b"].
        return Stream.of(san.split(","))
                .map(String::trim).collect(toList());
    }

    public static boolean compareCertificatesClientDn(final String leftClientDn, final String rightClientDn) {
        if (!isValid(leftClientDn) || !isValid(rightClientDn)) {
            return false;
        }

        boolean match = false;
        try {
            match = rdnsMatch(buildRdnList(leftClientDn), buildRdnList(rightClientDn));
        } catch (final InvalidNameException exp) {
            log.error("Failure during parsing certificate: ", exp);
        }

        return match;
    }

    public static boolean compareCertificatesSAN(final String leftSan, final String rightSan) {
        if (!isValid(leftSan) || !isValid(rightSan)) {
            return false;
        }

        boolean match = false;
        try {
            match = sanMatch(buildSanList(leftSan), buildSanList(rightSan));
        } catch (final Exception exp) {
            log.error("Failure during parsing certificate: ", exp);
        }

        return match;
    }
    private static boolean sanMatch(final List<String> rightSan, final List<String> leftSan) {

        // One shared entry is enough: "a.com,b.com" against "b.com" is true.
        return rightSan.stream().anyMatch(leftSan::contains);
    }

}
