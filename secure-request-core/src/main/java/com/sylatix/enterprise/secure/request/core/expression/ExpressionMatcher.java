package com.sylatix.enterprise.secure.request.core.expression;

import java.util.Arrays;
import java.util.List;

import org.springframework.http.HttpMethod;

/**
 * Matches a request path and method against the endpoint expressions of a producer.
 */
public final class ExpressionMatcher {

    private ExpressionMatcher() {
        // static methods only
    }

    /**
     * Finds the endpoint expression for a request. A '{...}' segment of an expression matches any one
     * segment of the path; an expression equal to the path is preferred to one matched through '{...}'.
     *
     * @param path        path of the request
     * @param httpMethod  method of the request
     * @param expressions endpoint expressions of the producer
     * @return the resource of the matching expression, or null if none matches
     */
    public static String getMatchingUriExpression(String path, HttpMethod httpMethod, List<EndpointExpression> expressions) {
        // Empty segments are dropped, so leading, trailing and doubled slashes are ignored:
        // '/a//b/' gives [a, b].
        String[] pathSegments = split(path);
        String match = null;

        for (EndpointExpression expression : expressions) {
            // An expression with null methods never matches.
            if (!hasMethod(expression, httpMethod)) {
                continue;
            }

            String[] expressionSegments = split(expression.getResource());
            // An exact match returns at once, even after an earlier placeholder match.
            if (Arrays.equals(expressionSegments, pathSegments)) {
                return expression.getResource();
            }

            // Only the first placeholder match in list order is kept.
            if (match == null && matches(expressionSegments, pathSegments)) {
                match = expression.getResource();
            }
        }

        return match;
    }

    private static boolean hasMethod(EndpointExpression expression, HttpMethod httpMethod) {
        return expression.getMethods() != null && expression.getMethods().stream()
            .anyMatch(method -> method.equalsIgnoreCase(httpMethod.name()));
    }

    private static boolean matches(String[] expressionSegments, String[] pathSegments) {
        if (expressionSegments.length != pathSegments.length) {
            return false;
        }

        for (int i = 0; i < pathSegments.length; i++) {
            // Any expression segment starting with '{' matches exactly one path segment, never
            // several.
            if (!expressionSegments[i].startsWith("{") && !expressionSegments[i].equals(pathSegments[i])) {
                return false;
            }
        }

        return true;
    }

    private static String[] split(String path) {
        return Arrays.stream(path.split("/")).filter(segment -> !segment.isEmpty()).toArray(String[]::new);
    }
}
