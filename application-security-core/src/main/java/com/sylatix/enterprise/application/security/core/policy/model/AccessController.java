package com.sylatix.enterprise.application.security.core.policy.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.Set;

import lombok.Data;

import org.springframework.util.StringUtils;

/**
 * Defines the relationship between a Group Distinguished Name (GDN) with the access it holds to the different Access Control Entities (see {@link AccessEntity AccessEntity}) of the
 * SACL.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
@Data
public class AccessController implements Serializable{

	/** The Constant serialVersionUID. */
	private static final long serialVersionUID = -4345718166866954521L;
	
	/** Id used in order to define that the GDN is the public one */
	public static final String PUBLIC_GDN = "PUBLIC";
	
	/** The Group Distinguished Name. *PUBLIC* if the controller is public*/
	protected final String gdn;
	
	/** List of all the access to the resources that this controller is giving access to */
	private final Set<AccessEntity> ace;
	


	/**
	 * Instantiates a new access controller.
	 *
	 * @param gdn the Group Distinguished Name
	 * @param accessEntity the access entity
	 */
	@JsonCreator(mode = JsonCreator.Mode.PROPERTIES)
	public AccessController(@JsonProperty("gdn") String gdn,
							@JsonProperty("ace")  Set<AccessEntity> accessEntity) {
		super();

		// Any casing of "public" becomes PUBLIC_GDN, so "Public" and "pUBLIC" both become
		// "PUBLIC". Later checks can then compare with equals. A null or blank gdn is kept
		// unchanged.
		if (StringUtils.hasText(gdn) && gdn.equalsIgnoreCase("public")) {
			this.gdn = PUBLIC_GDN;
		} else {
			this.gdn = gdn;
		}
		ace = accessEntity;
	}

	
	/**
	 * Adds the ace.
	 *
	 * @param accessEntity the access entity
	 */
	public void addAce(AccessEntity accessEntity) {
		// The hashCode generated by @Data includes ace, so adding changes it. Add entries before
		// this controller is placed in a hash-based set such as the policy's sacl.
		ace.add(accessEntity);
	}
	
	
	/**
	 * Gets the ace that matches the resource passed for method.
	 *
	 * @param endPoint the end point
	 * @return Access Control Entity that matches the resource requested or null if there isn't any matching resource
	 */
	@JsonIgnore
	public AccessEntity getAce(String endPoint) {
		// The match is exact and case-sensitive, and the first hit in the set's iteration order is
		// returned. An empty set, or no matching resource, gives null.
		for (AccessEntity accessEntity : ace) {
			if (accessEntity.getResource().equals(endPoint)) {
				return accessEntity;
			}
		}
		return null;
	}
	
}
