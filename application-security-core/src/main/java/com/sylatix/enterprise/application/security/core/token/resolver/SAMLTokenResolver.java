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
 * implementation of getToken method for SAML access types.
 */
@Slf4j 
public class SAMLTokenResolver implements TokenResolver {

	/**
	 * {@inheritDoc} <br>
	 * If `Authorization` header of the request start with SAML, return the SAML
	 * token. Otherwise a WebSEAL SAML header is returned if present. An exception
	 * is thrown when neither is found.
	 */
	@Override
	public TokenDetails getToken(final RequestDetails requestDetails) {

		// Both headers are read up front; the Authorization header is checked first.
		final String authHeader = requestDetails.getHeader(HeaderConstants.AUTHORIZATION);
		// Accommodate WebSEAL SAML support
		final String websealHeader = requestDetails.getHeader(HeaderConstants.MCWSSAML);

		// An Authorization header with the SAML prefix wins even when a WebSEAL header is also
		// present.
		if (authHeader != null && authHeader.startsWith(TokenSpecification.SAML.toString())) {

			log.debug("SAML token detected");
			// Unlike the JWS resolvers, the whole header, prefix included, is passed on as the
			// token.
			return new TokenDetails(TokenSpecification.SAML, authHeader);

		}

		// Any Authorization header with another scheme still falls through to this WebSEAL check.
		if (websealHeader != null) {

			log.debug("WebSEAL token detected");
			// The WebSEAL header is passed on as-is, with no prefix check.
			return new TokenDetails(TokenSpecification.WEBSEAL, websealHeader);

		}

		// Reached only when neither header supplies a token.
		final String message = "Invalid authorization header protocol on SAML path";
		log.error(message);
		throw new InvalidAuthorizationHeaderException(message);

	}

	/**
	 * {@inheritDoc} <br>
	 * Getter for the SAML access type.
	 */
	@Override
	public AccessType getAccessType() {
		return AccessType.SAML;
	}

}
