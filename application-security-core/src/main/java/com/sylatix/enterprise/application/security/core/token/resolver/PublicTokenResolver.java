package com.sylatix.enterprise.application.security.core.token.resolver;

import com.sylatix.enterprise.application.security.core.common.request.RequestDetails;
import com.sylatix.enterprise.application.security.core.common.request.TokenDetails;
import com.sylatix.enterprise.application.security.core.constants.HeaderConstants;
import com.sylatix.enterprise.application.security.core.validation.access.AccessType;

import lombok.extern.slf4j.Slf4j;

/**
 * <p>
 * This class implements the TokenResolver interface and returns null for the Public access type case.
 */
@Slf4j 
public class PublicTokenResolver implements TokenResolver {

	/**
	 * {@inheritDoc} <br>
	 * Will return null since there is no token.
	 */
	@Override
	public TokenDetails getToken(final RequestDetails requestDetails) {

		// Read only for logging; the header's value never changes the result.
		String authHeader = requestDetails.getHeader(HeaderConstants.AUTHORIZATION);
		
		if (authHeader == null) {
			log.debug("Public request detected");
		} else {
			// A header on a public path is logged, not rejected.
			log.debug("Unknown authorization header on PUBLIC path");
		}

		// Null is the no-token result for public requests; this method never throws.
		return null;
	}

	/**
	 * {@inheritDoc} <br>
	 * Getter for the Public access type.
	 */
	@Override
	public AccessType getAccessType() {
		return AccessType.PUBLIC;
	}
}
