package com.sylatix.enterprise.application.security.core.policy.model;

import lombok.Getter;

/**
 * This enum represents the different status that can be given as a result of an access decision.
 */
@Getter
public enum AuthStatus {
	
	/** Security policy is valid. */
	VALID(0, "Valid"),
	
	/** Unknown status. */
	UNKNOWN(1, "Unknown status"),
	
	/** There is no Policy object with the given namespace. */
	NO_CONTAINER(2, "No security policy exists."),
	
	/** The pattern does not match with any nodes. */
	NO_NODE(3, "Resource mismatch - Policy does not include a definition for the resource requested"),
	
	/** The method does not exist as an action for the pattern requested. */
	NO_CONTEXT(4, "Policy context does not exist"),
	
	/** No consumer context in the policy has been defined.  Therefore access cannot be evaluated. */
	NO_CONSUMER_CONTEXT(5, "Consumer context does not exist"),
	
	/** The groupDn is not defined. */
	NO_GROUP(6, "Group not available"),
	
	/** Dependency listed does not exist in the consumer's security policy. */
	NO_DEPENDENCIES(7, "No dependencies found. In order to call a service provider, it must be defined in the consumer's security policy"),
	
	/** The consumer is not a member of the group required to access the resource. */
	NOT_MEMBER(8, "Consumer is not a member of the required group to be permitted access to the resource"),
	
	/** Security policy of the service provider is not active. */
	NOT_ACTIVE(9, "Security policy is not active"),
	
	/** Security policy of the service provider is expired. */
	EXPIRED(10, "Security policy has expired"),
	
	/** The origin group DN used to make the request is not defined in the security policy of the service consumer */
	NO_CONSUMER_DN(11, "Consumer certificate DN used is not defined in consumer's security policy"),
	
	/** No url was found to match the path, method and consumer DN values. */
	NO_URL_MATCH(12, "No matching url"),
	
	/** The consumer security policy is expired. */
	CONSUMER_EXPIRED(13, "Consumer security policy has expired"),
	
	/** The consumer security policy is not active. */
	CONSUMER_NOT_ACTIVE(13, "Consumer security policy is not active"),

	/** Invalid schema. */
	INVALID_SCHEMA(14, "Invalid schema"),
	
	/** Invalid policy. */
	INVALID_POLICY(15, "Invalid policy"),
	
	/** The GDN is PUBLIC so it doesn't matter which is the GDN being consumer. */
	VALID_PUBLIC(16, "Valid PUBLIC access"),
	
	/** Policy context does not exist for the requested method */
	NO_CONTEXT_NO_METHOD(17, "Policy context does not exist - Wrong method. It's possible that you're calling an endpoint using a HTTP method that is not defined for that endpoint");
	

	/** The decision id. */
	private final int decisionId;

	/** The description. */
	private final String description;

	/**
	 * Instantiates a new auth status.
	 *
	 * @param decisionId the decision id
	 * @param description the description
	 */
	AuthStatus(final int decisionId, final String description) {
		// decisionId is given explicitly rather than taken from ordinal(), so reordering the
		// constants does not change any code. Of the constants, only VALID and VALID_PUBLIC report
		// access as valid. Every other one names a missing or failing part of the provider or
		// consumer policy, or an unknown outcome. description is fixed text for messages, and
		// Lombok exposes both values through getDecisionId() and getDescription().
		this.decisionId = decisionId;
		this.description = description;
	}

}
