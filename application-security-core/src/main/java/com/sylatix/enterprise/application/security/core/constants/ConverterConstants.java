/*
 * Holds the prefix Spring Security expects on role authority names; the class cannot be
 * instantiated.
 */
package com.sylatix.enterprise.application.security.core.constants;

import lombok.AccessLevel;
import lombok.NoArgsConstructor;

@NoArgsConstructor(access = AccessLevel.PRIVATE)
public class ConverterConstants {
	
	public static final String AUTHORITY_PREFIX = "ROLE_";
}
