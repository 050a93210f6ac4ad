/*
 * A mutable error entry serialized with capitalized JSON names. Lombok adds accessors, toString
 * and a static of(source, reasonCode, description, recoverable, details) factory that follows
 * field order. Null or empty strings are omitted from output.
 */
package com.sylatix.enterprise.error.handling.core.http.errors;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
@NoArgsConstructor
@AllArgsConstructor(staticName = "of")
@JsonInclude(JsonInclude.Include.NON_EMPTY)
public class Error {
    @JsonProperty("Source")
    private String source;

    @JsonProperty("ReasonCode")
    private String reasonCode;

    @JsonProperty("Description")
    private String description;

    @JsonProperty("Recoverable")
    private boolean recoverable;

    @JsonProperty("Details")
    private String details;
}
