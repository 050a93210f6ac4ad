package com.sylatix.enterprise.application.security.core.token;

import com.nimbusds.jose.JWSHeader;
import com.nimbusds.jwt.JWTClaimsSet;

import java.text.ParseException;
import java.util.Collections;
import java.util.List;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

/**
 * Wraps two objects: a JWT Header and a JWT Claims set. These two objects often are present together and need to be
 * passed around as a pair. This wrapper object helps with that.
 */
@Getter
@RequiredArgsConstructor
public final class ClaimsSetWrapper implements TokenAttributeWrapper {

    private final JWSHeader header;
    private final JWTClaimsSet claimsSet;

    public String getX509CertSHA256Thumbprint() {
        return header.getX509CertSHA256Thumbprint().toString();
    }

    public Object getClaim(String claim) {
        return claimsSet.getClaim(claim);
    }

    /**
     * Returns null when the claim is absent. Throws ParseException when the claim exists but is
     * not a string.
     */
    public String getClaimAsString(String claim) throws ParseException {
        return claimsSet.getStringClaim(claim);
    }

    /**
     * An absent claim yields an empty list, so callers need no null check. A claim that is not a
     * string list throws ParseException.
     */
    public List<String> getClaimAsList(String claim) throws ParseException {
        List<String> claims =  claimsSet.getStringListClaim(claim);

        if (claims == null) {
            return Collections.emptyList();
        }

        return claims;
    }
}
