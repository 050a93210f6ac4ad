/*
 * Maps each JWTSupportedAlgorithm to Nimbus JOSE key and verifier types: RS1 to RS512 use RSA
 * classes, ES256 the P-256 curve and ES512 P-521. Public keys can be turned into JWK objects or
 * JWK text and parsed back, and a verifier can be built from a public key. The other methods
 * return null for constants outside these six, so isAlgorithmSupported can be checked first, and
 * callers must pass a key of the matching type since each branch casts it.
 */
package com.sylatix.enterprise.application.security.core.token;

import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.JWSVerifier;
import com.nimbusds.jose.crypto.ECDSAVerifier;
import com.nimbusds.jose.crypto.RSASSAVerifier;
import com.nimbusds.jose.jwk.Curve;
import com.nimbusds.jose.jwk.ECKey;
import com.nimbusds.jose.jwk.JWK;
import com.nimbusds.jose.jwk.RSAKey;

import java.security.PublicKey;
import java.security.interfaces.ECPublicKey;
import java.security.interfaces.RSAPublicKey;
import java.text.ParseException;

/**
 * A factory to generate keys for various JSON Object Signing and Encryption(JOSE) algorithms {@link JWTSupportedAlgorithm}.
 */
public class JOSEFactory {

    private JOSEFactory() {
    }

    /**
     * Checks to see if the algorithm is supported.
     *
     * @param algorithm the algorithm
     * @return true if it is supported, false otherwise
     */
    public static boolean isAlgorithmSupported(JWTSupportedAlgorithm algorithm) {
        boolean isSupported;

        // Must list the same six constants that the other switches handle, or a supported
        // algorithm would get a null key or verifier.
        switch (algorithm) {
            case RS1:
            case RS256:
            case RS384:
            case RS512:
            case ES256:
            case ES512:
                isSupported = true;
                break;

            default:
                isSupported = false;
                break;
        }

        return isSupported;
    }

    public static JWK getJWK(JWTSupportedAlgorithm algorithm, PublicKey publicKey) {
        JWK jwk;
        switch (algorithm) {
            case RS1:
            case RS256:
            case RS384:
            case RS512:
                // Sets the JWK alg parameter from the algorithm name, parsed back through
                // JWTSupportedAlgorithm.parseJWSAlgorithm; a key that is not an RSAPublicKey fails
                // the cast with ClassCastException.
                jwk = new RSAKey.Builder((RSAPublicKey) publicKey)
                        .algorithm(JWTSupportedAlgorithm.parseJWSAlgorithm(algorithm.getAlgorithmName())).build();
                break;

            case ES256:
                jwk = new ECKey.Builder(Curve.P_256, (ECPublicKey) publicKey)
                        .algorithm(JWTSupportedAlgorithm.parseJWSAlgorithm(algorithm.getAlgorithmName())).build();
                break;

            case ES512:
                // ES512 pairs with curve P-521, not a 512-bit curve; the builder is given this
                // curve explicitly rather than reading it from the key.
                jwk = new ECKey.Builder(Curve.P_521, (ECPublicKey) publicKey)
                        .algorithm(JWTSupportedAlgorithm.parseJWSAlgorithm(algorithm.getAlgorithmName())).build();
                break;

            default:
                jwk = null;

                break;
        }

        return jwk;
    }

    /**
     * Builds the same JWK as getJWK for the given algorithm and key and returns it as text, or
     * null for an unsupported algorithm.
     */
    public static String getJWKString(JWTSupportedAlgorithm algorithm, PublicKey publicKey) {
        String keyString;
        switch (algorithm) {
            case RS1:
            case RS256:
            case RS384:
            case RS512:
                keyString = new RSAKey.Builder((RSAPublicKey) publicKey)
                        .algorithm(JWTSupportedAlgorithm.parseJWSAlgorithm(algorithm.getAlgorithmName())).build()
                        .toJSONString();
                break;

            case ES256:
                keyString = new ECKey.Builder(Curve.P_256, (ECPublicKey) publicKey)
                        .algorithm(JWTSupportedAlgorithm.parseJWSAlgorithm(algorithm.getAlgorithmName())).build()
                        .toString();
                break;

            case ES512:
                keyString = new ECKey.Builder(Curve.P_521, (ECPublicKey) publicKey)
                        .algorithm(JWTSupportedAlgorithm.parseJWSAlgorithm(algorithm.getAlgorithmName())).build()
                        .toString();
                break;

            default:
                keyString = null;
                break;
        }

        return keyString;
    }

    public static PublicKey getPublicKeyFromString(JWTSupportedAlgorithm algorithm, String jwk) throws JOSEException {
        try {
            PublicKey publicKey;
            switch (algorithm) {
                case RS1:
                case RS256:
                case RS384:
                case RS512:
                    // The key type comes from the algorithm, not from the JWK text: RSA algorithms
                    // parse an RSA JWK and both EC algorithms parse an EC JWK, whose curve is
                    // taken from the text.
                    publicKey = RSAKey.parse(jwk).toPublicKey();
                    break;

                case ES256:
                case ES512:
                    publicKey = ECKey.parse(jwk).toPublicKey();
                    break;

                default:
                    publicKey = null;
                    break;
            }
            return publicKey;
        } catch (ParseException e) {
            // Malformed JWK text is reported as JOSEException, so callers handle one checked
            // exception type.
            throw new JOSEException("Exception while parsing public key.", e);
        }
    }

    public static JWSVerifier getJWSVerifier(JWTSupportedAlgorithm algorithm, PublicKey publicKey) throws JOSEException {
        JWSVerifier verifier;
        switch (algorithm) {
            case RS1:
            case RS256:
            case RS384:
            case RS512:
                verifier = new RSASSAVerifier((RSAPublicKey) publicKey);
                break;

            case ES256:
            case ES512:
                // Both EC algorithms share one verifier type; the key's curve decides the check,
                // and this constructor is where the declared JOSEException can arise.
                verifier = new ECDSAVerifier((ECPublicKey) publicKey);
                break;

            default:
                verifier = null;
                break;

        }
        return verifier;
    }
}
