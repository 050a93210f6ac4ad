/*
 * Logs warnings that application security is disabled and that the local testing configuration
 * bypasses it; the class only holds a static method and cannot be instantiated.
 */
package com.sylatix.enterprise.application.security.core.common;

import lombok.AccessLevel;
import lombok.NoArgsConstructor;
import lombok.extern.slf4j.Slf4j;

@Slf4j
@NoArgsConstructor(access = AccessLevel.PRIVATE)
public class LocalTestingLogMessageUtil {

    /**
     * Prints out usage warning for local testing config.
     */
    public static void printUsageWarning() {

        log.warn("application.frameworks.security.enabled = false");

        // The banner goes out in a single warn call, so it prints as one block surrounded by blank
        // lines.
        log.warn("\n\n\n!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!\n    Using Local Testing Configuration to bypass the application security!!! This should NOT be set in higher environments up to and including PROD\n!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!\n\n");
    }
}
