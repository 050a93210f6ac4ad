package com.sylatix.enterprise.secure.request.core.expression;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;

/**
 * Model class to hold the endpoint expressions of a producer returned by the policy server
 */
@Data
@JsonIgnoreProperties(ignoreUnknown = true)
public class EndpointExpressionResponse {
    /**
     * Starts empty, so a response that omits the field yields an empty list, not null.
     */
    private List<EndpointExpression> expressionList = new ArrayList<>();
}
