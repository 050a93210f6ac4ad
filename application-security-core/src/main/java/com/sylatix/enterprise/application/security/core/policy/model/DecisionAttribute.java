package com.sylatix.enterprise.application.security.core.policy.model;

import lombok.Getter;
import lombok.ToString;

/**
 * Keys to be used to read specific attributes from the security policy.
 */
@ToString
public enum DecisionAttribute {

	/** The attribute key to deal with the comment of the security policy. */
	COMMENT("comment"), 
	
	/** The attribute key to deal with the group DN of the policy context object. */
	GROUP("group");

	/** The attribute name. */
	@Getter
	private final String attributeName;

	/**
	 * Instantiates a new decision attribute.
	 *
	 * @param attributeName the attribute name
	 */
	DecisionAttribute(String attributeName) {
		// Because of Lombok's @ToString, toString() includes the attributeName field rather than
		// giving just the constant name. Use getAttributeName() when the lowercase key itself is
		// needed.
		this.attributeName = attributeName;
	}
}
