/*
 * Checks the signature of a compact JWS token against the key and algorithm held by the base
 * engine, wrapping parse and crypto failures as TokenVerificationException.
 */
package com.sylatix.enterprise.application.security.core.token;

import com.sylatix.enterprise.application.security.core.exception.TokenVerificationException;
import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.JWSObject;

import java.text.ParseException;

import lombok.extern.slf4j.Slf4j;

/**
 * Verifies the token using the public key and algorithm.
 */
@Slf4j
public class GenericTokenVerifier extends BaseTokenEngine {

    public GenericTokenVerifier(String jwkString, JWTSupportedAlgorithm algorithm) {
        super(algorithm, jwkString);
    }

    @Override
    public boolean verifyClaim(String token) throws TokenVerificationException {
        log.debug("Validating token.");
        try {
            // Returns false for a well-formed token whose signature does not match; malformed
            // tokens or verifier errors end in the exception below.
            return JWSObject.parse(token).verify(JOSEFactory.getJWSVerifier(algorithm, keyToValidate));
        } catch (JOSEException | ParseException e) {
            log.error("Exception while parsing token.", e);
            throw new TokenVerificationException(e);
        }
    }
}
