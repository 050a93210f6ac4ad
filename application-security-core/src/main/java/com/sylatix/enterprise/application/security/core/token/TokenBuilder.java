package com.sylatix.enterprise.application.security.core.token;

import com.sylatix.enterprise.application.security.core.exception.TokenVerificationException;
import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.util.Base64URL;

/**
 * <p>
 * TokenBuilder interface.
 */
public interface TokenBuilder {

	/**
	 * Verify the signature of a JWS token.
	 *
	 * @param token the JWS token
	 * @return true or false
	 * @throws TokenVerificationException the token verification exception
	 */
	boolean verifyClaim(String token) throws TokenVerificationException;

	/**
	 * This method computes the thumbprint of the JSON Web key.
	 *
	 * @return the base64 url encoded thumbprint
	 * @throws JOSEException the JOSE exception
	 */
	Base64URL computeThumbprint() throws JOSEException;

}
