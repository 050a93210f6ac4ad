/*
 * Turns the service's own exceptions into HTTP error responses. Spring routes every
 * ServiceException thrown by a controller to one handler, which picks the status from the
 * exception's type. A shared converter builds both the error list and the response headers, with
 * the application name as the error source.
 */
package com.sylatix.enterprise.example;

import com.sylatix.enterprise.error.handling.core.http.errors.DefaultErrorConverter;
import com.sylatix.enterprise.error.handling.core.http.errors.ErrorResponse;
import com.sylatix.enterprise.error.handling.core.http.errors.OrderByDescriptionReasonCodeErrorComparator;
import com.sylatix.enterprise.error.handling.core.http.exceptions.ResourceNotFoundException;
import com.sylatix.enterprise.error.handling.core.http.exceptions.ServiceException;
import com.sylatix.enterprise.error.handling.core.http.exceptions.StateConflictException;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.RestControllerAdvice;
import org.springframework.web.context.request.WebRequest;

/** Answers the service's errors as the JSON {@link ErrorResponse}. */
@RestControllerAdvice
public class ErrorAdvice {

    /**
     * One converter instance serves both branches and every request.
     */
    private final DefaultErrorConverter converter = new DefaultErrorConverter(new OrderByDescriptionReasonCodeErrorComparator());

    /**
     * The error source comes from the application.name property, and Spring fails at startup if
     * that property is missing.
     */
    @Value("${application.name}")
    private String source;

    @ExceptionHandler(ServiceException.class)
    public ResponseEntity<ErrorResponse> serviceException(ServiceException ex, WebRequest request) {
        // A missing resource is answered with 404 Not Found.
        if (ex instanceof ResourceNotFoundException) {
            return new ResponseEntity<>(ErrorResponse.of(converter.getErrorsFromResourceNotFoundException(
                (ResourceNotFoundException) ex, request, source)), converter.buildHttpHeaders(), HttpStatus.NOT_FOUND);
        }
        // Every other ServiceException is converted as a StateConflictException and answered with
        // 409 Conflict.
        return new ResponseEntity<>(ErrorResponse.of(converter.getErrorsFromStateConflictException(
            (StateConflictException) ex, request, source)), converter.buildHttpHeaders(), HttpStatus.CONFLICT);
    }
}
