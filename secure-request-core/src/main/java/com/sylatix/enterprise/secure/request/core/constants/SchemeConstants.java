package com.sylatix.enterprise.secure.request.core.constants;

import java.util.List;

/**
 * The URI schemes (lower case) supported for secure requests
 */
public final class SchemeConstants {

    /**
     * Schemes accepted on a request URI.
     */
    public static final List<String> VALID_REQUEST_SCHEMES = List.of("mc", "http", "https");

    /**
     * Schemes accepted on a resolved route.
     */
    public static final List<String> VALID_RESOLVED_SCHEMES = List.of("mc", "http", "https");

    /**
     * Both lists are immutable, and callers compare them against a scheme already lower-cased.
     */
    private SchemeConstants() {
        // constants only
    }
}
