package com.sylatix.enterprise.secure.request.core.exceptions;

/**
 * Exception to denote a request URI that can't be resolved or has an unsupported scheme.
 */
public class InvalidURIException extends RuntimeException {

    /**
     * Unchecked, so callers of route resolution need not declare it.
     */
    public InvalidURIException(String message) {
        super(message);
    }
}
