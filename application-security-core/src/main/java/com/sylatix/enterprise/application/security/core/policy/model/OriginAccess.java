package com.sylatix.enterprise.application.security.core.policy.model;

import lombok.Getter;

/**
 * Enum that represents the different security level access of the service providers.
 * <p>
 * <ul>
 * <li><b>Public: </b>  Service provider only needs to declare the service consumer as a dependency listed in its own
 * policy in order to grant access to the consumer to the service provider.</li>
 * <li><b>Protected: </b>Both service provider and service consumer need to have the other 
 * declared in their security policies.</li>
 * </ul>
 */
@Getter
public enum OriginAccess {
	
	/** Public policies allow other services to consume endpoints without having to add each consumer to the security polices of the provider. */
	PUBLIC(1, "PUBLIC"),
	
	/** Protected policies require that the provider and consumer policies contain valid access controllers. */
	PROTECTED(2, "PROTECTED");

	/** The access code. */
	private final int accessCode;
	
	/** The description. */
	private final String description;

	/**
	 * Instantiates a new origin access.
	 *
	 * @param accessCode the access code
	 * @param description the description
	 */
	OriginAccess(final int accessCode, final String description) {
		// The codes are 1 for PUBLIC and 2 for PROTECTED. Each description repeats its constant's
		// name, and "PUBLIC" is the same text as AccessController.PUBLIC_GDN.
		this.accessCode = accessCode;
		this.description = description;
	}

}
