package com.sylatix.enterprise.application.security.core.token.resolver;

import com.sylatix.enterprise.application.security.core.common.request.RequestDetails;
import com.sylatix.enterprise.application.security.core.common.request.TokenDetails;
import com.sylatix.enterprise.application.security.core.validation.access.AccessType;

/**
 * <p>
 * This interface provides methods to retrieve the token from the given
 * requests depending on the end point access type.
 *
 */
public interface TokenResolver {

	/**
	 * Extracts the token from the given request.
	 * 
	 * @param requestDetails the request details, may contain one or multiple headers (i.e. SAML, JWT, etc.)
	 * @return wrapper object for the specific TokenSpecification, will get the token from the given request and parse
	 * it, in the case of J2S retrieve the actual JSON Web Signature from the String representation of Json Signed
	 * Signature formatted headers
	 */
	TokenDetails getToken(RequestDetails requestDetails);
	
	/**
	 * Gets the access type of the current implementation.
	 * 
	 * @return AccessType object
	 */
	AccessType getAccessType();
}
