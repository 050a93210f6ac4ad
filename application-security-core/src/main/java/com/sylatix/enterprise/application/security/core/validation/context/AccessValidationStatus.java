package com.sylatix.enterprise.application.security.core.validation.context;

import com.sylatix.enterprise.application.security.core.validation.SecurityValidationStatus;
import com.sylatix.enterprise.secure.request.core.token.Decision;

import lombok.Getter;
import lombok.RequiredArgsConstructor;
import lombok.ToString;

/**
 * The status of the validation of a request and the decision taken on it.
 */
@Getter
@ToString
@RequiredArgsConstructor
public class AccessValidationStatus {

    /**
     * Lombok builds the constructor in field order (status, decision), so reordering these fields
     * changes its signature.
     */
    private final SecurityValidationStatus status;

    private final Decision decision;
}
