/*
 * Turns Spring MVC, Jackson and Bean Validation exceptions into Error entries for HTTP error
 * bodies, each stamped with the source string the caller passes in. Most handlers build a single
 * entry through buildSingleError, which leaves details as an empty string. The not-found-handler
 * case instead puts the request URL in details. The two validation handlers map each field error
 * or violation to an entry and order the list with the injected comparator. Exceptions that
 * already carry entries have their source overwritten in place and are returned unchanged
 * otherwise. Every entry this class builds is marked non-recoverable.
 */
package com.sylatix.enterprise.error.handling.core.http.errors;

import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.exc.InvalidFormatException;
import com.sylatix.enterprise.error.handling.core.http.exceptions.ResourceNotFoundException;
import com.sylatix.enterprise.error.handling.core.http.exceptions.StateConflictException;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import javax.validation.ConstraintViolation;
import javax.validation.ConstraintViolationException;

import lombok.RequiredArgsConstructor;

import org.springframework.beans.TypeMismatchException;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.converter.HttpMessageNotReadableException;
import org.springframework.web.bind.MethodArgumentNotValidException;
import org.springframework.web.bind.MissingRequestHeaderException;
import org.springframework.web.bind.MissingServletRequestParameterException;
import org.springframework.web.bind.ServletRequestBindingException;
import org.springframework.web.context.request.WebRequest;
import org.springframework.web.method.annotation.MethodArgumentTypeMismatchException;
import org.springframework.web.servlet.NoHandlerFoundException;

/**
 * Default implementation to create Error objects based on expected type of exceptions
 */
@RequiredArgsConstructor
public class DefaultErrorConverter implements ErrorConverter {

    /**
     * Prefix joined to the failing property name to form the reason code; for example, field
     * "email" gives "invalid data: email".
     */
    public static final String INVALID_DATA_CODE_STR = "invalid data: ";

    /**
     * Set through the Lombok-generated constructor, since it is the only final field. Only the two
     * validation handlers use it, to give their lists a fixed order.
     */
    protected final Comparator<Error> errorComparator;

    @Override
    public HttpHeaders buildHttpHeaders() {
        // A new instance is built on every call, so a caller can add headers without affecting
        // later responses.
        final HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON);
        return headers;
    }

    @Override
    public Error getErrorFormJsonMappingException(final JsonMappingException.Reference ref, final WebRequest request, String source) {
        // The reason code is fixed and the referenced JSON field name becomes the description;
        // request is not used.
        return buildSingleError("format.invalid", ref.getFieldName(), false, source);
    }

    @Override
    public List<Error> getErrorsFromResourceNotFoundException(final ResourceNotFoundException ex, final WebRequest request, String source) {
        // Mutates the exception's own entries, overwriting any source they held, and returns that
        // same list rather than a copy.
        ex.getErrors().forEach(e -> e.setSource(source));
        return ex.getErrors();
    }

    @Override
    public Error getErrorFromRuntimeException(final RuntimeException ex, final WebRequest request, String source) {
        // The exception's message is not exposed; the description is always the reason phrase
        // "Internal Server Error".
        return buildSingleError("server.error", HttpStatus.INTERNAL_SERVER_ERROR.getReasonPhrase(), false, source);
    }

    @Override
    public List<Error> getErrorsFromStateConflictException(final StateConflictException ex, final WebRequest request, String source) {
        ex.getErrors().forEach(e -> e.setSource(source));
        return ex.getErrors();
    }

    @Override
    public Error getErrorFromMissingRequestHeaderException(final MissingRequestHeaderException ex, final WebRequest request, String source) {
        return buildSingleError("missing required header", ex.getHeaderName(), false, source);
    }

    @Override
    public Error getErrorFromServletRequestBindingException(final ServletRequestBindingException ex, final WebRequest request, String source) {
        // Only the missing-header subtype is handled; any other binding exception yields null,
        // which the caller must check for.
        if (ex instanceof MissingRequestHeaderException) {
            return getErrorFromMissingRequestHeaderException((MissingRequestHeaderException) ex, request, source);
        } else {
            return null;
        }
    }

    @Override
    public Error getErrorFromMissingServletRequestParameterException(final MissingServletRequestParameterException ex, final WebRequest request, String source) {
        // For a missing parameter "page", this gives the code "querystring.page.missing" and the
        // description "The page querystring parameter is required but was not provided".
        return buildSingleError(
                new MessageFormat("querystring.{0}.missing").format(new Object[]{ex.getParameterName()}),
                new MessageFormat("The {0} querystring parameter is required but was not provided").format(new Object[]{ex.getParameterName()})
                , false, source);
    }

    @Override
    public Error getErrorFromTypeMismatchException(final TypeMismatchException ex, final WebRequest request, String source) {
        if (ex instanceof MethodArgumentTypeMismatchException) {
            MethodArgumentTypeMismatchException methodEx = (MethodArgumentTypeMismatchException) ex;

            // For a bad path or query argument "id", the code is "parameter.id.invalid". The
            // description is null, so it is left out of the JSON.
            return buildSingleError(new MessageFormat("parameter.{0}.invalid").format(new Object[]{methodEx.getParameter().getParameterName()})
                    , null, false, source);
        } else {
            // A TypeMismatchException that was not raised for a handler-method argument yields
            // null.
            return null;
        }
    }

    @Override
    public List<Error> getErrorFromHttpMessageNotReadableException(final HttpMessageNotReadableException ex, final WebRequest request, String source) {
        // Only the direct cause is inspected, not deeper links of the cause chain.
        Throwable rootCause = ex.getCause();
        List<Error> errors = new ArrayList<>();

        if (rootCause instanceof InvalidFormatException) {
            InvalidFormatException formatException = (InvalidFormatException) rootCause;

            // The path runs from the root down to the failing value. For example,
            // {"order":{"qty":"x"}} with a numeric qty yields two "format.invalid" entries,
            // described "order" and "qty".
            for (JsonMappingException.Reference ref : formatException.getPath()) {
                Error error = getErrorFormJsonMappingException(ref, request, source);
                errors.add(error);
            }
        } else {
            // Covers any other unreadable body, such as malformed JSON. The description is empty,
            // so it is dropped from the JSON.
            errors.add(buildSingleError("invalid.parameter.set", "", false, source));
        }

        return errors;
    }

    @Override
    public Error getErrorFromNoHandlerFoundException(final NoHandlerFoundException ex, final WebRequest request, String source) {
        // This is the only entry built here with non-empty details, which carry the requested URL;
        // the description is "Not Found".
        return Error.of(
                source,
                "resource.not.found",
                HttpStatus.NOT_FOUND.getReasonPhrase(),
                false,
                ex.getRequestURL()
        );
    }

    @Override
    public List<Error> getErrorsFromMethodArgumentNotValidException(final MethodArgumentNotValidException ex, final WebRequest request, String source) {
        // Only field errors are mapped, so object-level errors in the binding result produce no
        // entry. The message comes from each error's default message.
        return ex.getBindingResult().getFieldErrors().stream().map(
                fieldError -> Error.of(
                        source,
                        INVALID_DATA_CODE_STR + fieldError.getField(),
                        fieldError.getDefaultMessage(),
                        false,
                        ""
                )
        ).sorted(errorComparator).collect(Collectors.toList());
    }

    @Override
    public List<Error> getErrorsFromConstraintViolationException(final ConstraintViolationException ex, String source) {
        // Violations come from a set with no fixed order, so sorting makes the output repeatable
        // across requests.
        return ex.getConstraintViolations().stream().map(
                constraintViolation -> Error.of(
                        source,
                        INVALID_DATA_CODE_STR + getLastNodeName(constraintViolation),
                        constraintViolation.getMessage(),
                        false,
                        null
                )
        ).sorted(errorComparator).collect(Collectors.toList());
    }

    /**
     * Takes the last node of the property path; for example, a path ending in "email" gives
     * "email". An empty path makes the reduce empty, so requireNonNull throws a
     * NullPointerException.
     */
    protected String getLastNodeName(ConstraintViolation constraintViolation) {
        return Objects.requireNonNull(StreamSupport.stream(constraintViolation.getPropertyPath().spliterator(), false)
                .reduce((f, s) -> s)
                .orElse(null)).getName();
    }

    /**
     * Details is always an empty string here, which NON_EMPTY inclusion on Error leaves out of the
     * serialized JSON.
     */
    protected Error buildSingleError(final String code, final String description, final boolean recoverable, String source) {
        return Error.of(
                source,
                code,
                description,
                recoverable,
                ""
        );
    }
}
