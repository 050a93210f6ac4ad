/*
 * Reports a state conflict, passing its Error list unchanged to ServiceException, which rejects a
 * null or empty list.
 */
package com.sylatix.enterprise.error.handling.core.http.exceptions;

import java.util.List;

import com.sylatix.enterprise.error.handling.core.http.errors.Error;

public class StateConflictException extends ServiceException {
    public StateConflictException(List<Error> errors) {
        super(errors);
    }
}
