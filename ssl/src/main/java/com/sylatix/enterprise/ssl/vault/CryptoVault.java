/*
 * Returns the secret for a CryptoVault label by running an external executable with "-label
 * <label>" and returning its output. It returns null if the executable cannot run, exits non-zero,
 * fails with an I/O error or is interrupted. The instance is a singleton with no state. The
 * protected overload accepts a different executable.
 */
package com.sylatix.enterprise.ssl.vault;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CryptoVault {
	
	private static final Logger log = LoggerFactory.getLogger(CryptoVault.class);
	private static final CryptoVault INSTANCE = new CryptoVault();
	private static final String MC_GET_PW_COMMAND = "/usr/local/bin/mcgetpw";
	private static final String LABEL_ARG = "-label";
	
	private CryptoVault() {}
	
	public static CryptoVault getInstance() {
		return INSTANCE;
	}
	
	public String readLabel(String label) {
		File getPasswordCommand = new File(MC_GET_PW_COMMAND);
		return readLabel(label, getPasswordCommand);
	}
	
	protected String readLabel(String label, File getPasswordCommand) {
		if (!getPasswordCommand.canExecute()) {
			log.error("Unable to execute CryptoVault binary: {}", getPasswordCommand.getName());
			return null;
		}
		
		Process process = null;
		
		try {
			log.info("Accessing CryptoVault label: '{}'", label);
			StringBuilder result = new StringBuilder();
			ProcessBuilder processBuilder = new ProcessBuilder(getPasswordCommand.getPath(), LABEL_ARG, label);
			// Merging stderr into stdout lets one reader drain both streams, so a full stderr pipe
			// cannot block the child. Error text does end up in the result.
			processBuilder.redirectErrorStream(true);
			process = processBuilder.start();
			
			try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
				String line;
				while ((line = reader.readLine()) != null) {
					// Lines are joined with no separator, so output of "ab\ncd\n" becomes "abcd".
					result.append(line);
				}
			}
			
			// Output is read to the end before waiting, so the child never stalls on a full pipe.
			if (process.waitFor() != 0) {
				log.error("CryptoVault binary exited with status {} for label: '{}'", process.exitValue(), label);
				return null;
			}
			return result.toString();
		} catch (IOException e) {
			log.error("Error accessing CryptoVault.", e);
		} catch (InterruptedException e) {
			// Restores the interrupt flag; the method then returns null.
			Thread.currentThread().interrupt();
		} finally {
			if (process != null) {
				// Ensures the child is terminated on every path, including when an exception is
				// thrown.
				process.destroy();
			}
		}
		
		return null;
	}
}
