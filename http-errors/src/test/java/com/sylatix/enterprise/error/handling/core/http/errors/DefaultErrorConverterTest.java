/*
 * Checks DefaultErrorConverter, built with a comparator that orders by description, by feeding it
 * real Spring, Jackson and Bean Validation exceptions and comparing the Error objects it returns.
 * Methods returning one error are driven through singleErrors, and those returning a list through
 * errorLists. Each row pairs a call on the converter with the expected reason code and
 * description. Payment supplies both the handler method whose parameters the exceptions name and
 * the constrained fields that validation rejects.
 */
package com.sylatix.enterprise.error.handling.core.http.errors;

import static org.assertj.core.api.Assertions.assertThat;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.params.provider.Arguments.arguments;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sylatix.enterprise.error.handling.core.http.exceptions.ResourceNotFoundException;
import com.sylatix.enterprise.error.handling.core.http.exceptions.StateConflictException;

import java.util.Arrays;
import java.util.List;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.validation.ConstraintViolationException;
import javax.validation.Validation;
import javax.validation.constraints.Min;
import javax.validation.constraints.NotNull;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.Arguments;
import org.junit.jupiter.params.provider.MethodSource;
import org.springframework.beans.TypeMismatchException;
import org.springframework.core.DefaultParameterNameDiscoverer;
import org.springframework.core.MethodParameter;
import org.springframework.http.HttpHeaders;
import org.springframework.http.converter.HttpMessageNotReadableException;
import org.springframework.mock.http.MockHttpInputMessage;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.validation.DirectFieldBindingResult;
import org.springframework.web.bind.MethodArgumentNotValidException;
import org.springframework.web.bind.MissingRequestHeaderException;
import org.springframework.web.bind.MissingServletRequestParameterException;
import org.springframework.web.bind.ServletRequestBindingException;
import org.springframework.web.context.request.ServletWebRequest;
import org.springframework.web.context.request.WebRequest;
import org.springframework.web.method.annotation.MethodArgumentTypeMismatchException;
import org.springframework.web.servlet.NoHandlerFoundException;

class DefaultErrorConverterTest {

    /**
     * The source every produced error is expected to carry.
     */
    private static final String SOURCE = "svc";

    private final ErrorConverter converter = new DefaultErrorConverter(new OrderByDescriptionReasonCodeErrorComparator());
    /**
     * An empty mock request, used only by the cases that convert to null; the other calls pass
     * null as the request.
     */
    private final WebRequest request = new ServletWebRequest(new MockHttpServletRequest());

    /**
     * A default Payment has currency null and count 0, so validation reports both constraints.
     * amount is an int, so the JSON text abc cannot bind to it.
     */
    static class Payment {
        public int amount;
        @NotNull(message = "b-missing")
        public String currency;
        @Min(value = 1, message = "a-too-small")
        public int count;

        void handle(String id, Integer page) {
        }
    }

    private static MethodParameter parameter(int index) throws NoSuchMethodException {
        MethodParameter parameter = new MethodParameter(Payment.class.getDeclaredMethod("handle", String.class, Integer.class), index);
        // Without name discovery, getParameterName returns null, yet the expected code
        // parameter.page.invalid embeds the name page.
        parameter.initParameterNameDiscovery(new DefaultParameterNameDiscoverer());
        return parameter;
    }

    /**
     * The call stays a function, so it runs inside the test against the converter field.
     */
    private static Arguments single(Function<ErrorConverter, Error> call, String code, String description, String details) {
        return arguments(call, code, description, details);
    }

    static Stream<Arguments> singleErrors() throws Exception {
        MethodParameter id = parameter(0);
        MethodParameter page = parameter(1);
        // The missing header yields reason "missing required header" with X-Id as description. The
        // mismatch on parameter page yields parameter.page.invalid with no description.
        // NoHandlerFoundException puts the URL /missing into details; the other cases leave
        // details empty.
        return Stream.of(
                single(c -> c.getErrorFromServletRequestBindingException(new MissingRequestHeaderException("X-Id", id), null, SOURCE),
                        "missing required header", "X-Id", ""),
                single(c -> c.getErrorFromMissingServletRequestParameterException(new MissingServletRequestParameterException("page", "Integer"), null, SOURCE),
                        "querystring.page.missing", "The page querystring parameter is required but was not provided", ""),
                single(c -> c.getErrorFromTypeMismatchException(new MethodArgumentTypeMismatchException("x", Integer.class, "page", page, null), null, SOURCE),
                        "parameter.page.invalid", null, ""),
                single(c -> c.getErrorFromRuntimeException(new IllegalStateException("boom"), null, SOURCE),
                        "server.error", "Internal Server Error", ""),
                single(c -> c.getErrorFromNoHandlerFoundException(new NoHandlerFoundException("GET", "/missing", new HttpHeaders()), null, SOURCE),
                        "resource.not.found", "Not Found", "/missing"));
    }

    @ParameterizedTest
    @MethodSource("singleErrors")
    void convertsExceptionToOneError(Function<ErrorConverter, Error> call, String code, String description, String details) {
        Error error = call.apply(converter);

        // Each row expects a non-recoverable error carrying SOURCE.
        assertThat(error).extracting(Error::getSource, Error::getReasonCode, Error::getDescription, Error::isRecoverable, Error::getDetails)
                .containsExactly(SOURCE, code, description, false, details);
    }

    @Test
    void ignoresOtherBindingAndTypeMismatchExceptions() {
        // A ServletRequestBindingException that is not a missing header, and a
        // TypeMismatchException not tied to a method argument, both convert to null.
        assertNull(converter.getErrorFromServletRequestBindingException(new ServletRequestBindingException("other"), request, SOURCE));
        assertNull(converter.getErrorFromTypeMismatchException(new TypeMismatchException("x", Integer.class), request, SOURCE));
    }

    private static Arguments list(Function<ErrorConverter, List<Error>> call, String... codeAndDescription) {
        // Expected entries are reasonCode|description strings, in the exact order the converter
        // returns them.
        return arguments(call, Arrays.asList(codeAndDescription));
    }

    static Stream<Arguments> errorLists() throws Exception {
        Exception invalidFormat = null;
        try {
            // Binding abc to the int amount makes Jackson throw a format exception, which is kept
            // as the cause. The expected description is the failing field, amount.
            new ObjectMapper().readValue("{\"amount\":\"abc\"}", Payment.class);
        } catch (Exception e) {
            invalidFormat = e;
        }
        // An empty body, since the exception constructor needs an input message.
        MockHttpInputMessage body = new MockHttpInputMessage(new byte[0]);
        HttpMessageNotReadableException badFormat = new HttpMessageNotReadableException("bad", invalidFormat, body);
        // A cause that is not a format error falls back to invalid.parameter.set with an empty
        // description.
        HttpMessageNotReadableException unreadable = new HttpMessageNotReadableException("bad", new IllegalStateException(), body);
        DirectFieldBindingResult binding = new DirectFieldBindingResult(new Payment(), "payment");
        // Fields are rejected currency first, then count, yet count must come back first because
        // a-too-small sorts before b-missing. Each reason code embeds its field name.
        binding.rejectValue("currency", "NotNull", "b-missing");
        binding.rejectValue("count", "Min", "a-too-small");
        MethodArgumentNotValidException notValid = new MethodArgumentNotValidException(parameter(0), binding);
        // validate returns a Set with no guaranteed order, so the expected order holds only
        // through the converter's sorting.
        ConstraintViolationException violations = new ConstraintViolationException(
                Validation.buildDefaultValidatorFactory().getValidator().validate(new Payment()));
        return Stream.of(
                list(c -> c.getErrorsFromResourceNotFoundException(new ResourceNotFoundException("payment", "no payment"), null, SOURCE),
                        "resource.not.found|no payment"),
                list(c -> c.getErrorsFromStateConflictException(new StateConflictException(Arrays.asList(
                        Error.of("", "state.a", "x", true, null), Error.of("", "state.b", "y", false, null))), null, SOURCE),
                        "state.a|x", "state.b|y"),
                list(c -> c.getErrorFromHttpMessageNotReadableException(badFormat, null, SOURCE), "format.invalid|amount"),
                list(c -> c.getErrorFromHttpMessageNotReadableException(unreadable, null, SOURCE), "invalid.parameter.set|"),
                // field errors come sorted by description, then reason code
                list(c -> c.getErrorsFromMethodArgumentNotValidException(notValid, null, SOURCE),
                        "invalid data: count|a-too-small", "invalid data: currency|b-missing"),
                list(c -> c.getErrorsFromConstraintViolationException(violations, SOURCE),
                        "invalid data: count|a-too-small", "invalid data: currency|b-missing"));
    }

    @ParameterizedTest
    @MethodSource("errorLists")
    void convertsExceptionToErrorsOfTheSource(Function<ErrorConverter, List<Error>> call, List<String> expected) {
        List<Error> errors = call.apply(converter);

        // The StateConflictException row builds its errors with source "", so this check requires
        // the converter to set SOURCE on them.
        assertThat(errors).extracting(Error::getSource).containsOnly(SOURCE);
        assertThat(errors.stream().map(e -> e.getReasonCode() + "|" + e.getDescription()).collect(Collectors.toList()))
                .containsExactlyElementsOf(expected);
    }
}
