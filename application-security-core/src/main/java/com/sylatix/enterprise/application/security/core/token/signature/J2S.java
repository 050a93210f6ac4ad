package com.sylatix.enterprise.application.security.core.token.signature;

import lombok.Data;

/**
 * The JSON of a J2S (Json Signed Signature) token: the payload of a JWS, with its protected header and
 * signature in the access signature.
 */
@Deprecated
@Data
public class J2S {

    private String payload;

    private AccessSignature accessSignature;

    /**
     * The protected header and signature of the JWS.
     */
    @Data
    public static class AccessSignature {

        private String protectedHeader;

        private String signature;
    }
}
