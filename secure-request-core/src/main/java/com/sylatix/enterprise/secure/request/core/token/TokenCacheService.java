/*
 * Supplies token responses either by reading the injected cache or by running a new
 * SecureTokenCallable, which posts to the token service with retries. The HTTP path wraps every
 * failure, including checksum mismatches, in TokenCacheException. Callers therefore see one
 * unchecked exception type and never a checked IOException.
 */
package com.sylatix.enterprise.secure.request.core.token;

import com.sylatix.enterprise.secure.request.core.exceptions.TokenCacheException;
import com.sylatix.enterprise.secure.request.core.properties.TokenProperties;

import java.util.concurrent.Callable;

import lombok.extern.slf4j.Slf4j;

import org.apache.http.impl.client.CloseableHttpClient;
import org.cache2k.Cache;
import org.springframework.retry.support.RetryTemplate;

/**
 * Token Cache Service that fetches the token either from the cache or over HTTP.
 */
@Slf4j
public class TokenCacheService {

    private final Cache<TokenRequest, TokenResponse> tokenCache;
    private final RetryTemplate retryTemplate;
    private final CloseableHttpClient closeableHttpClient;
    private final TokenProperties tokenProperties;

    /**
     * Create a new CacheService.
     *
     * @param tokenCache          Token Cache
     * @param retryTemplate       Retry Template
     * @param closeableHttpClient Http Client
     * @param tokenProperties     Token properties
     */
    public TokenCacheService(
        Cache<TokenRequest, TokenResponse> tokenCache,
        RetryTemplate retryTemplate,
        CloseableHttpClient closeableHttpClient,
        TokenProperties tokenProperties) {
        this.tokenCache = tokenCache;
        this.retryTemplate = retryTemplate;
        this.closeableHttpClient = closeableHttpClient;
        this.tokenProperties = tokenProperties;
    }

    /**
     * A plain read: the cache's own configuration decides what happens on a miss, and its result
     * is returned unchanged.
     */
    public TokenResponse getTokenFromCache(TokenRequest tokenRequest) {
        log.info("Fetching token from cache for {}", tokenRequest);
        return tokenCache.get(tokenRequest);
    }

    public TokenResponse getTokenFromHttp(TokenRequest tokenRequest) {
        log.info("Fetching token for {}", tokenRequest);
        // A new callable for every call, because each one is bound to a single request.
        Callable<TokenResponse> tokenCallable =
            new SecureTokenCallable(tokenRequest, tokenProperties, closeableHttpClient,
                retryTemplate);
        try {
            return tokenCallable.call();
        } catch (Exception e) {
            var errorMessage = "Error fetching token for " + tokenRequest +
                '.';
            log.error(errorMessage, tokenRequest, e);
            throw new TokenCacheException(errorMessage, e);
        }
    }
}
