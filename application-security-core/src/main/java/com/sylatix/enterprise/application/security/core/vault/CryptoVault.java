package com.sylatix.enterprise.application.security.core.vault;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import lombok.extern.slf4j.Slf4j;

/**
 * Utility that can be used to read secrets from the
 * CryptoVault service on the host.
 * <p>
 * This utility is a simple wrapper around the mcgetpw OS utility. In order
 * for this utility to function, the vault service must be running on the
 * host and have the following file present: /usr/local/bin/mcgetpw.
 *
 */
@Slf4j
public class CryptoVault {

    /**
     * Created eagerly at class load; all callers share this one instance.
     */
    private static final CryptoVault INSTANCE = new CryptoVault();

    private static final String MC_GET_PW_COMMAND = "/usr/local/bin/mcgetpw";
    private static final String LABEL_ARG = "-label";

    /**
     * Available only privately to enforce singleton.
     */
    private CryptoVault() {
    }

    /**
     * Returns singleton of CryptoVault.
     * @return the CryptoVault instance.
     */
    public static CryptoVault getInstance() {
        return INSTANCE;
    }

    /**
     * Read a CryptoVault label using the mcgetpw executable.
     * @param label The label to read.
     * @return the secret stored in the vault under the label passed in, or null if it cannot be read.
     */
    public String readLabel(final String label) {

        final File getPasswordCommand = new File(MC_GET_PW_COMMAND);
        // Returns null without starting a process when the binary is absent or cannot be executed.
        if (!getPasswordCommand.canExecute()) {
            log.error("Unable to execute CryptoVault binary: {}", MC_GET_PW_COMMAND);
            return null;
        }

        ProcessBuilder processBuilder;
        Process process = null;
        try {
            log.info("Accessing CryptoVault label: '{}'", label);
            final StringBuilder result = new StringBuilder();

            // Create process builder.
            processBuilder = new ProcessBuilder(MC_GET_PW_COMMAND, LABEL_ARG, label);
            // Error output is merged into the stream read below, so a failing run can put error
            // text into the result; the exit-status check keeps that from being returned.
            processBuilder.redirectErrorStream(true);

            // Start process.
            process = processBuilder.start();

            // Read output of command
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
                String line;
                // Output lines are joined with no separator, so a secret spanning several lines
                // comes back as one string.
                while ((line = reader.readLine()) != null) {
                    result.append(line);
                }
            }
            // The output is read to its end before waiting, so the child cannot block on a full
            // output pipe.
            if (process.waitFor() != 0) {
                log.error("CryptoVault binary exited with status {} for label: '{}'", process.exitValue(), label);
                return null;
            }
            return result.toString();
        } catch (IOException e) {
            log.error("Error accessing CryptoVault.", e);
            return null;
        } catch (InterruptedException e) {
            // The interrupt flag is restored so callers can still see the interruption.
            Thread.currentThread().interrupt();
            return null;
        } finally {
            if (process != null) {
                // Runs on every path, including error returns, so no child process is left
                // running.
                process.destroy();
            }
        }
    }
}
