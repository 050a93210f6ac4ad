/*
 * Fixed security flags: CSRF protection off and frame options on. The class is not instantiable.
 */
package com.sylatix.enterprise.application.security.core.constants;

public class SecurityConstants {

	private SecurityConstants() {

	}

	public static final boolean CSRF_ENABLED = false;
	public static final boolean FRAME_OPTIONS_ENABLED = true;
}
