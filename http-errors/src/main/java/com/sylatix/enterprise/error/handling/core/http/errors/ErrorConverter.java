/*
 * The contract for turning each supported exception type into Error entries, plus the headers sent
 * with them. Every method takes the exception and a source string to stamp on the entries, and all
 * but the constraint-violation method also receive the current WebRequest. Exception types that
 * can describe several problems at once, such as validation failures, unreadable bodies and
 * exceptions carrying their own entries, map to lists, while the rest map to one entry. An
 * exception handler would pair buildHttpHeaders with one of these results to form the response.
 */
package com.sylatix.enterprise.error.handling.core.http.errors;

import com.fasterxml.jackson.databind.JsonMappingException;
import com.sylatix.enterprise.error.handling.core.http.exceptions.ResourceNotFoundException;
import com.sylatix.enterprise.error.handling.core.http.exceptions.StateConflictException;

import java.util.List;

import javax.validation.ConstraintViolationException;

import org.springframework.beans.TypeMismatchException;
import org.springframework.http.HttpHeaders;
import org.springframework.http.converter.HttpMessageNotReadableException;
import org.springframework.web.bind.MethodArgumentNotValidException;
import org.springframework.web.bind.MissingRequestHeaderException;
import org.springframework.web.bind.MissingServletRequestParameterException;
import org.springframework.web.bind.ServletRequestBindingException;
import org.springframework.web.context.request.WebRequest;
import org.springframework.web.servlet.NoHandlerFoundException;

/**
 * Converter to build Error objects based on specific types of exceptions
 */
public interface ErrorConverter {
    HttpHeaders buildHttpHeaders();

    Error getErrorFormJsonMappingException(JsonMappingException.Reference ref, WebRequest request, String source);

    List<Error> getErrorsFromResourceNotFoundException(ResourceNotFoundException ex, WebRequest request, String source);

    Error getErrorFromRuntimeException(RuntimeException ex, WebRequest request, String source);

    List<Error> getErrorsFromStateConflictException(StateConflictException ex, WebRequest request, String source);

    Error getErrorFromMissingRequestHeaderException(MissingRequestHeaderException ex, WebRequest request, String source);

    /**
     * In DefaultErrorConverter this returns null for any subtype other than a missing request
     * header.
     */
    Error getErrorFromServletRequestBindingException(ServletRequestBindingException ex, WebRequest request, String source);

    Error getErrorFromMissingServletRequestParameterException(MissingServletRequestParameterException ex, WebRequest request, String source);

    /**
     * In DefaultErrorConverter this returns null unless the mismatch is a handler-method argument
     * mismatch.
     */
    Error getErrorFromTypeMismatchException(TypeMismatchException ex, WebRequest request, String source);

    List<Error> getErrorFromHttpMessageNotReadableException(HttpMessageNotReadableException ex, WebRequest request, String source);

    Error getErrorFromNoHandlerFoundException(NoHandlerFoundException ex, WebRequest request, String source);

    List<Error> getErrorsFromMethodArgumentNotValidException(MethodArgumentNotValidException ex, WebRequest request, String source);

    /**
     * Unlike the other methods, this one receives no WebRequest, so results cannot depend on the
     * request.
     */
    List<Error> getErrorsFromConstraintViolationException(ConstraintViolationException ex, String source);
}
