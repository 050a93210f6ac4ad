package com.sylatix.enterprise.secure.request.core.expression;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

import lombok.Data;

/**
 * An endpoint expression of a producer: a resource, whose '{...}' segments stand for any segment, and its methods
 */
@Data
@JsonIgnoreProperties(ignoreUnknown = true)
public class EndpointExpression {
    /**
     * A segment starting with '{' matches any single path segment.
     */
    private String resource;

    private List<String> methods;
}
