package com.sylatix.enterprise.application.security.core.token.saml;

import com.sylatix.enterprise.application.security.core.token.ClaimsSetWrapper;
import com.sylatix.enterprise.application.security.core.token.CompressionUtils;
import com.sylatix.enterprise.application.security.core.token.TokenSpecification;
import com.sylatix.enterprise.application.security.core.validation.context.InterceptorSecurityContext;
import com.sylatix.enterprise.application.security.core.validation.reader.TokenReader;
import com.nimbusds.jwt.JWTClaimsSet;

import java.util.Optional;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class SAMLProcessor {

    private SAMLProcessor() {
        // SAMLProcessor is just a data processing class.
    }


    /**
     * A helper function to get a Base64/Gzip SAML token from an interceptor context.
     *
     * @param interceptorSecurityContext - The security context to extract the SAML token from.
     * @return - The Base64/Gzip SAML token.
     */
    public static Optional<String> getEncodedSamlToken(final InterceptorSecurityContext interceptorSecurityContext) {
        Optional<String> encodedSamlToken;
        // SAML contexts already hold the Base64/Gzip form and are read as they are; a null read
        // gives empty. WEBSEAL contexts hold plain XML, which is compressed and encoded here so
        // both cases return the same format.
        if (TokenSpecification.SAML == interceptorSecurityContext.getTokenSpecification()) {

            // The Token reader reads the token from the context
            encodedSamlToken = Optional.ofNullable(TokenReader.readToken(interceptorSecurityContext.getToken()));
        } else if (TokenSpecification.WEBSEAL == interceptorSecurityContext.getTokenSpecification()) {
            // Get the plain token, then encode/compress it.
            String plainToken = CompressionUtils.getPlainToken(interceptorSecurityContext.getToken());

            // Compress and encode the SAML XML.
            encodedSamlToken = Optional.of(CompressionUtils.encodeCompress(plainToken));
        } else {
            // Any other specification carries no SAML token.
            encodedSamlToken = Optional.empty();
        }

        return encodedSamlToken;
    }

    public static ClaimsSetWrapper buildClaimSet(SAMLHeaderToken tokenHeader) {

        // Only subject, tenant and groups become claims. The auth level is not included.
        JWTClaimsSet claimsSet = new JWTClaimsSet.Builder()
                .claim("sub", tokenHeader.getPrincipal())
                .claim("tid", tokenHeader.getTenant())
                .claim("grp", tokenHeader.getMemberships())
                .build();
        return new ClaimsSetWrapper(null, claimsSet);
    }

    /**
     * The auth level is not carried over. The wrapper copies the memberships instead of sharing
     * the token's list.
     */
    public static SAMLAttributeWrapper buildAttributeWrapper(SAMLHeaderToken tokenHeader) {
        return new SAMLAttributeWrapper(
                tokenHeader.getPrincipal(), tokenHeader.getTenant(), tokenHeader.getMemberships());
    }
}
