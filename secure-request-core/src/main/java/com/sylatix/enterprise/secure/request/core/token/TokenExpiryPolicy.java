/*
 * Tells the cache when each token response expires, using the JWT's exp claim less one minute.
 * Responses with no token or an unparsable one get zero, which cache2k treats as immediate expiry,
 * so they are not kept.
 */
package com.sylatix.enterprise.secure.request.core.token;

import com.nimbusds.jwt.SignedJWT;

import java.text.ParseException;

import org.cache2k.CacheEntry;
import org.cache2k.annotation.Nullable;
import org.cache2k.expiry.ExpiryPolicy;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Expiry {@link ExpiryPolicy} implementation for Cache.
 */
public class TokenExpiryPolicy implements ExpiryPolicy<TokenRequest, TokenResponse> {

    private static final Logger LOGGER = LoggerFactory.getLogger(TokenExpiryPolicy.class);

    @Override
    public long calculateExpiryTime(TokenRequest tokenRequest, TokenResponse tokenResponse,
        long loadTime, @Nullable CacheEntry<TokenRequest, TokenResponse> cacheEntry) {
        if (tokenResponse.getToken() != null) {
            try {
                // Only parses the JWT and reads its claims; the signature is not verified here.
                var signedJWT = SignedJWT.parse(tokenResponse.getToken());
                var claimsSet = signedJWT.getJWTClaimsSet();
                // The exp claim must be present because only ParseException is caught; an exp of
                // 1,700,000,000,000 ms gives a cache expiry of 1,699,999,940,000.
                LOGGER.debug("Expiration time of token for target:{}, action:{} and " +
                        "resource:{} is {}.",
                    tokenRequest.getService(), tokenRequest.getAction(),
                    tokenRequest.getResource(),
                    claimsSet.getExpirationTime().getTime());
                // Expire the cached token one minute before the token itself expires
                return claimsSet.getExpirationTime().getTime() - 60 * 1000;
            } catch (ParseException e) {
                LOGGER.error("AF-ASR-0004: Error in parsing the expiry time from token.", e);
            }
        }
        // Reached when the token is null or cannot be parsed.
        return 0;
    }
}
