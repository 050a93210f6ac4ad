package com.sylatix.enterprise.application.security.core.policy.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Set;

/**
 * Public Access Controllers (PACs) work similarly to Access Controllers (see {@link AccessController AccessController}), except their GDN is always "PUBLIC". PAC defines "PUBLIC" controllers
 * to access a service, regardless of the origin. PAC entities include ACES (see {@link AccessEntity AccessEntity}), just as an access controller would. The benefit of using a PAC
 * object is that, if a certain RESTful pattern is Public, allowing this type of access control prevents it to having to be incorporated individually in all the GDNs that wish to
 * have access to the service.
 */
public class PublicAccessController extends AccessController{
	
	/** The Constant PUBLIC_GDN. */
	public static final String PUBLIC_GDN = "PUBLIC";

	/** The Constant serialVersionUID. */
	private static final long serialVersionUID = -2251396109975458465L;
	
	
	/**
	 * Instantiates a new public access controller. The passed gdn is ignored.
	 *
	 * @param gdn the gdn
	 * @param accessEntity the access entity
	 */
	@JsonCreator(mode = JsonCreator.Mode.PROPERTIES)
	public PublicAccessController(@JsonProperty("gdn") String gdn,
							@JsonProperty("ace")  Set<AccessEntity> accessEntity) {
		// The gdn argument is always discarded, so every instance carries "PUBLIC" whatever the
		// JSON says. This class's PUBLIC_GDN hides the parent constant but holds the same text.
		super(PUBLIC_GDN, accessEntity);
	}

}
