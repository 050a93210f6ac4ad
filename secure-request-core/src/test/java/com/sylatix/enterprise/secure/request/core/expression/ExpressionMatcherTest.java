/*
 * Checks ExpressionMatcher against three fixed expressions: placeholder matching, preference for
 * an exact match, case-insensitive methods, and the mismatches that yield null.
 */
package com.sylatix.enterprise.secure.request.core.expression;

import static org.assertj.core.api.Assertions.assertThat;

import java.util.List;

import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;
import org.springframework.http.HttpMethod;

class ExpressionMatcherTest {

    /**
     * '/hello/{id}' comes before '/hello/world', so the exact match for GET /hello/world wins by
     * preference rather than by list order.
     */
    private static final List<EndpointExpression> EXPRESSIONS = List.of(
        expression("/hello/{id}", "GET", "POST"),
        expression("/hello/world", "GET"),
        expression("/orders/{order}/items/{item}", "delete"));

    /**
     * 'none' becomes null. Splitting drops the trailing slash in the fourth row, and lower-case
     * 'delete' still matches DELETE.
     */
    @ParameterizedTest
    @CsvSource(nullValues = "none", value = {
        "/hello/42, GET, /hello/{id}",
        "/hello/world, GET, /hello/world",
        "/hello/world, POST, /hello/{id}",
        "/orders/7/items/3/, DELETE, /orders/{order}/items/{item}",
        "/hello/42, DELETE, none",
        "/hello/42/more, GET, none",
        "/orders/7/lines/3, DELETE, none"})
    void matchesSegmentsAndMethod(String path, HttpMethod method, String expected) {
        assertThat(ExpressionMatcher.getMatchingUriExpression(path, method, EXPRESSIONS)).isEqualTo(expected);
    }

    private static EndpointExpression expression(String resource, String... methods) {
        var expression = new EndpointExpression();
        expression.setResource(resource);
        expression.setMethods(List.of(methods));
        return expression;
    }
}
