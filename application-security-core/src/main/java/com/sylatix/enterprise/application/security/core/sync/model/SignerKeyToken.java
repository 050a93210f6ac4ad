/*
 * Builds a token builder from a signer public key once, in the constructor, and keeps both
 * together; a null key or a key without a JWK fails with TokenEngineInitializationException
 * instead.
 */
package com.sylatix.enterprise.application.security.core.sync.model;

import com.sylatix.enterprise.application.security.core.exception.TokenEngineInitializationException;
import com.sylatix.enterprise.application.security.core.token.JWTSupportedAlgorithm;
import com.sylatix.enterprise.application.security.core.token.TokenBuilder;
import com.sylatix.enterprise.application.security.core.token.TokenVerifierFactory;

import lombok.Getter;

/**
 * Holds a key and a token builder object.
 */
public class SignerKeyToken {

    @Getter
    private final SignerPublicKey key;
    @Getter
    private final TokenBuilder tokenBuilder;

    public SignerKeyToken(final SignerPublicKey key) {
        this.key = key;
        if (key != null && key.getPublicKey() != null) {
            // The algorithm name stored in the JWK must exactly match a JWTSupportedAlgorithm
            // constant, otherwise the enum valueOf throws IllegalArgumentException.
            tokenBuilder = TokenVerifierFactory.getTokenVerifier(key.getPublicKey().toJSONString(),
                    JWTSupportedAlgorithm.valueOf(key.getPublicKey().getAlgorithm().getName()));
        } else {
            throw new TokenEngineInitializationException("Failed to create token builder. Invalid key.");
        }
    }
}
