package com.sylatix.enterprise.application.security.core.policy.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.Data;

/**
 * The security policy model is used to expose service providers and consumers to other applications.
 * 
 * <p>The purpose of service provider security policies is to define how the services published by service providers can be invoked (using a HTTP request) by other service providers or service consumers.</p>
 * <p>The purpose of a service consumer security policy is to declare what other service provider servers and the endpoints the service consumer service needs to consume in order to do it's own job.</p>
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
@Data
public class APIPolicy implements Serializable
{
	
	/** The Constant serialVersionUID. */
	private static final long serialVersionUID = 3961403942199096675L;
	
	/** Namespace of the policy */
	private final String namespace;
	
	/** The (unique) service name of the application */
	private final String serviceName;
	
	/** Set of client DNs the requests can come from */
	private final Set<String> clientDnSet;
	
	/** Access Control List - List of resources to access to the service */
	private final Set<AccessController> sacl;
	
	/** List of the dependencies of the service consuming other APIs */
	private final Map<String,List<String>> dependencies;
	
	/**
	 * Jackson builds the policy through this constructor by property name. Unknown JSON fields are
	 * ignored, and absent ones arrive as null, which NON_NULL then leaves out when the policy is
	 * written back.
	 */
	@JsonCreator(mode = JsonCreator.Mode.PROPERTIES)
	public APIPolicy(@JsonProperty("namespace") String namespace,
					 @JsonProperty("serviceName") String serviceName,
					 @JsonProperty("clientDnSet") Set<String> clientDnSet,
					 @JsonProperty("sacl") Set<AccessController> sacl,
					 @JsonProperty("dependencies") Map<String,List<String>> dependencies) {
		super();
		this.namespace = namespace;
		this.serviceName = serviceName;
		// The collections are stored as passed in, not copied, so the caller's sets and map stay
		// shared with this policy.
		this.clientDnSet = clientDnSet;
		this.sacl = sacl;
		this.dependencies = dependencies;
	}
	
	
	/**
	 * Adds the sacl.
	 *
	 * @param accessController the access controller
	 */
	public void addSacl(AccessController accessController) {
		// Requires sacl to be non-null and mutable. With a hash-based set, a controller equal to
		// one already held is not added again.
		sacl.add(accessController);
	}
	
}
