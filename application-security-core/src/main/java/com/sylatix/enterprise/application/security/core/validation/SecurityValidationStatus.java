package com.sylatix.enterprise.application.security.core.validation;

import lombok.EqualsAndHashCode;
import lombok.Getter;

/**
 * The outcome of a validation: a status code and its description.
 */
@Getter
@EqualsAndHashCode
public class SecurityValidationStatus {

    /** The status of a successful validation. */
    public static final SecurityValidationStatus VALID_STATUS =
            new SecurityValidationStatus(SecurityValidationStatusCode.VALID, "Valid");

    private final SecurityValidationStatusCode statusCode;

    private final String description;

    public SecurityValidationStatus(SecurityValidationStatusCode statusCode, String description) {
        this.statusCode = statusCode;
        this.description = description;
    }

    /**
     * toString gives only the code name, for example EXPIRED. Equality compares both the code and
     * the description.
     */
    @Override
    public String toString() {
        return statusCode.name();
    }
}
