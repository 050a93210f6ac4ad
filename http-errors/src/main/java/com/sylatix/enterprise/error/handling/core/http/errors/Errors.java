/*
 * Holds the Error entries of an error response, which Jackson writes under the property name
 * Error.
 */
package com.sylatix.enterprise.error.handling.core.http.errors;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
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
public class Errors {

    @JsonProperty("Error")
    private List<Error> error = new ArrayList<>();

    /**
     * Wraps the single error in a new ArrayList, so more entries can be added later.
     */
    public static Errors of(final Error error) {
        final List<Error> errors = new ArrayList<>();
        errors.add(error);
        return new Errors(errors);
    }

    /**
     * Keeps the given list itself rather than a copy.
     */
    public static Errors of(final List<Error> errors) {
        return new Errors(errors);
    }

}
