package com.sylatix.enterprise.application.security.core.token;

import com.nimbusds.jose.JWSAlgorithm;

/**
 * The JWS algorithms supported to verify tokens, named as in the "alg" of a JWK, with the hash algorithm used to
 * compute the thumbprint of their keys.
 */
public enum JWTSupportedAlgorithm {

    /**
     * Each hash follows the digest size of its algorithm. For example, RS384 pairs with SHA-384.
     */
    RS1("RS1", "SHA-1"),
    RS256("RS256", "SHA-256"),
    RS384("RS384", "SHA-384"),
    RS512("RS512", "SHA-512"),
    ES256("ES256", "SHA-256"),
    ES512("ES512", "SHA-512");

    /** The JWS algorithm name. */
    private final String algorithmName;

    /** The hash algorithm name. */
    private final String hashAlgorithmName;

    JWTSupportedAlgorithm(String algorithmName, String hashAlgorithmName) {
        this.algorithmName = algorithmName;
        this.hashAlgorithmName = hashAlgorithmName;
    }

    public String getAlgorithmName() {
        return algorithmName;
    }

    public String getHashAlgorithmName() {
        return hashAlgorithmName;
    }

    /**
     * Parses a JWS algorithm name.
     *
     * @param algorithmName the JWS algorithm name
     * @return the JWS algorithm
     */
    public static JWSAlgorithm parseJWSAlgorithm(String algorithmName) {
        // The name is not checked against the constants of this enum.
        return JWSAlgorithm.parse(algorithmName);
    }
}
