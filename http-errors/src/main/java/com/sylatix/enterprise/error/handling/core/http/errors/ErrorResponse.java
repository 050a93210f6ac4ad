/*
 * The top-level error body, which nests the entries under an "Errors" JSON key. Its two static
 * factories wrap one Error or a list through Errors.of. Outside the no-argument constructor, the
 * all-arguments constructor is reachable only through these factories.
 */
package com.sylatix.enterprise.error.handling.core.http.errors;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
@NoArgsConstructor
@AllArgsConstructor(access = AccessLevel.PRIVATE)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class ErrorResponse {

    /**
     * The initializer means an instance built with the no-argument constructor starts with an
     * empty Errors object rather than null.
     */
    @JsonProperty(value = "Errors", required = true)
    private Errors errors = new Errors();

    public static ErrorResponse of(final Error error) {
        return new ErrorResponse(
                Errors.of(error)
        );
    }

    public static ErrorResponse of(final List<Error> errors) {
        return new ErrorResponse(
                Errors.of(errors)
        );
    }

}
