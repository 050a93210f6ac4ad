/*
 * Checks that CryptoVault.readLabel returns "secret" for label ssl-test through the given program
 * file, and null both for an unknown label and for a program file that does not exist.
 */
package com.sylatix.enterprise.ssl.vault;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.File;

import org.junit.jupiter.api.Test;

class CryptoVaultTest {

    @Test
    void labelIsReadThroughTheVaultProgram() {
        // stubs/mcgetpw stands in for /usr/local/bin/mcgetpw; surefire points it at src/test/resources/mcgetpw.secrets
        assertEquals("secret", CryptoVault.getInstance().readLabel("ssl-test", new File("../stubs/mcgetpw")));
        assertNull(CryptoVault.getInstance().readLabel("no-such-label", new File("../stubs/mcgetpw")));
        assertNull(CryptoVault.getInstance().readLabel("ssl-test", new File("no-such-program")));
    }
}
