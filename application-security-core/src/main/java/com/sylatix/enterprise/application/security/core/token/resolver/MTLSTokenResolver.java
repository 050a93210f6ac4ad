package com.sylatix.enterprise.application.security.core.token.resolver;

import com.sylatix.enterprise.application.security.core.common.request.RequestDetails;
import com.sylatix.enterprise.application.security.core.common.request.TokenDetails;
import com.sylatix.enterprise.application.security.core.validation.access.AccessType;

import lombok.extern.slf4j.Slf4j;

/**
 * <p>
 * This class implements the TokenResolver interface and returns null for the MTLS access type case.
 */
@Slf4j 
public class MTLSTokenResolver implements TokenResolver {

	/**
	 * {@inheritDoc} <br>
	 * Will return null since there is no token.
	 */
	@Override
	public TokenDetails getToken(final RequestDetails request) {
		
		log.debug("MTLS request detected");
		// Returns null rather than an empty TokenDetails, so any code calling getToken through
		// TokenResolver must handle a null result before using it.
		return null;
	}

	/**
	 * {@inheritDoc} <br>
	 * Getter for the MTLS access type.
	 */
	@Override
	public AccessType getAccessType() {
		
		return AccessType.MTLS;
	}

}
