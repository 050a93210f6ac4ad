package com.sylatix.enterprise.application.security.core.validation.reader;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Used to read tokens that are enclosed in double quotes inside a container value.
 */
public final class TokenReader {

    /**
     * The match is lazy, so for `say "a" and "b"` it captures a, not a" and "b. A quoted value
     * that spans a line break is not matched.
     */
    private static final Pattern PATTERN = Pattern.compile("\\\"(.*?)\\\"");

    private TokenReader() {
    }

    /**
     * Returns the first value found between double quotes in the container, or null if there is none.
     *
     * @param tokenContainer The value to process.
     * @return Parsed value, or null.
     */
    public static String readToken(String tokenContainer) {
        // A null container throws. An empty quoted pair returns an empty string rather than null.
        final Matcher matcher = PATTERN.matcher(tokenContainer);
        return (matcher.find()) ? matcher.group(1) : null;
    }
}
