package com.sylatix.enterprise.secure.request.core.exceptions;

/**
 * Exception to denote a failure to fetch a token.
 */
public class TokenCacheException extends RuntimeException {

    /**
     * Unchecked; the cause keeps the underlying failure for the caller.
     */
    public TokenCacheException(String message, Throwable cause) {
        super(message, cause);
    }
}
