package com.sylatix.enterprise.application.security.core.token.resolver;

import com.sylatix.enterprise.application.security.core.common.request.RequestDetails;
import com.sylatix.enterprise.application.security.core.common.request.TokenDetails;
import com.sylatix.enterprise.application.security.core.constants.HeaderConstants;
import com.sylatix.enterprise.application.security.core.exception.InvalidAuthorizationHeaderException;
import com.sylatix.enterprise.application.security.core.token.TokenSpecification;
import com.sylatix.enterprise.application.security.core.validation.access.AccessType;

import lombok.extern.slf4j.Slf4j;

/**
 * <p>
 * This class implements the TokenResolver interface and provides the
 * implementation of getToken method for JWS access types.
 */
@Slf4j 
public class JWSTokenResolver implements TokenResolver {

	/**
	 * {@inheritDoc}
	 * <br>
	 * If `Authorization` header of the request start with
	 * Bearer, return the JWS token. An exception is thrown when the
	 * `Authorization` header of the JWS request does not start with Bearer.
	 */
	@Override
	public TokenDetails getToken(final RequestDetails requestDetails) {

		// A missing header yields null and falls through to the exception.
		final String authHeader = requestDetails.getHeader(HeaderConstants.AUTHORIZATION);

		// The prefix match is case-sensitive.
		if (authHeader != null && authHeader.startsWith(TokenSpecification.JWS.toString())) {
			// Bearer token detected in Authorization HTTP header
			log.debug("JWS token detected");
			// Strips the scheme prefix and trims, so "<prefix> abc.def.ghi" yields "abc.def.ghi".
			return new TokenDetails(TokenSpecification.JWS, authHeader.replace(TokenSpecification.JWS.toString(), "").trim());
		}

		// Reached when the header is absent or uses any other scheme.
		final String message = "Invalid authorization header protocol on JWS path";
		log.error(message);
		throw new InvalidAuthorizationHeaderException(message);
	}

	/**
	 * {@inheritDoc}
	 * <br>
	 * Getter for the JWS access type.
	 */
	@Override
	public AccessType getAccessType() {
		return AccessType.JWS;
	}
}
