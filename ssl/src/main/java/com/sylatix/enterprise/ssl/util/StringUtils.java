package com.sylatix.enterprise.ssl.util;

/**
 * String helpers of the SSL framework.
 */
public final class StringUtils {

	private StringUtils() {}

	/**
	 * Check whether a string is null or has no characters.
	 *
	 * @param value the string to check
	 * @return true if the string is null or empty
	 */
	public static boolean isEmpty(String value) {
		// A string of only whitespace counts as not empty.
		return value == null || value.isEmpty();
	}
}
