package com.sylatix.enterprise.application.security.core.policy.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.Set;

import lombok.Data;

/**
 * Access Control Entities (ACEs) are RESTful traffic permissions, which then define the SACL for the service.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@Data
public class AccessEntity implements Serializable{

	/** The Constant serialVersionUID. */
	private static final long serialVersionUID = -5020076038250771186L;
	
	/** The resource endpoint of the service. */
	private final String resource;
	
	/** The capabilities granted on the resource. */
	private final Set<String> capabilities;

	
	@JsonCreator(mode = JsonCreator.Mode.PROPERTIES)
	public AccessEntity(@JsonProperty("resource") String resource,
						@JsonProperty("capabilities") Set<String> capabilities) {
		this.resource = resource;
		this.capabilities = capabilities;
	}

}
