package com.sylatix.enterprise.application.security.core.token;

import com.sylatix.enterprise.application.security.core.exception.TokenEngineInitializationException;

/**
 * <p>
 * TokenVerifierFactory class. If an algorithm is supported,
 * the generic TokenVerifier is returned to handle verification
 */
public class TokenVerifierFactory {

	/**
	 * Instantiates a new token verifier factory.
	 */
	private TokenVerifierFactory() {	}

	/**
	 * Gets a generic token verifier.
	 *
	 * @param jwkString            the JSON Web Key
	 * @param algorithmName		   the JWT algorithm
	 * @return the token verifier
	 */
	public static TokenBuilder getTokenVerifier(String jwkString, JWTSupportedAlgorithm algorithmName) {

		// The exception is not declared on this method, so it is unchecked; an unsupported
		// algorithm fails here instead of when a token is verified.
		if (JOSEFactory.isAlgorithmSupported(algorithmName)) {
			// A new verifier is built on every call; nothing is cached per key or algorithm.
			return new GenericTokenVerifier(jwkString, algorithmName);
		} else {
			throw new TokenEngineInitializationException("Provided algorithm is not supported");
		}

	}

}
