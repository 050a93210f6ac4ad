/*
 * Converts a failed authentication into a JSON error reply and chooses the HTTP status from the
 * exception's type. It first clears IdentityContext, so no identity set earlier survives the
 * failure. It then builds an Error from the application name, the status reason phrase and a
 * message naming the request URI, and writes it with a shared Jackson mapper.
 */
package com.sylatix.enterprise.application.security.servlet.handler;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sylatix.enterprise.application.security.core.exception.PolicyNotAvailableException;
import com.sylatix.enterprise.application.security.core.exception.SamlAuthDisabledException;
import com.sylatix.enterprise.application.security.servlet.context.IdentityContext;
import com.sylatix.enterprise.error.handling.core.http.errors.Error;
import com.sylatix.enterprise.error.handling.core.http.errors.ErrorResponse;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.http.HttpStatus;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.web.authentication.AuthenticationFailureHandler;

public class TokenAuthenticationFailureHandler implements AuthenticationFailureHandler {

    private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();
    private final String applicationName;

    public TokenAuthenticationFailureHandler(String applicationName) {
        this.applicationName = applicationName;
    }

    @Override
    public void onAuthenticationFailure(HttpServletRequest request,
                                        HttpServletResponse response,
                                        AuthenticationException exception) throws IOException {

        //remove security context as failed
        IdentityContext.unset();

        // Only the URI is reported in the body; the exception's own message is not included.
        String authenticationFailureMessage = "Failed to authenticate request for " + request.getRequestURI();

        //choose status by the type of failure
        HttpStatus httpStatus;
        // The checks run in order: an unavailable policy maps to 503, disabled SAML authentication
        // maps to 403, and every other AuthenticationException maps to 401. For example, a
        // SamlAuthDisabledException yields status 403 with the reason phrase Forbidden, while a
        // bad-credentials failure falls through to 401 Unauthorized.
        if (exception instanceof PolicyNotAvailableException) {
            httpStatus = HttpStatus.SERVICE_UNAVAILABLE;
        } else if (exception instanceof SamlAuthDisabledException) {
            httpStatus = HttpStatus.FORBIDDEN;
        } else {
            httpStatus = HttpStatus.UNAUTHORIZED;
        }

        Error error = Error.of(this.applicationName,
                               httpStatus.getReasonPhrase(),
                               authenticationFailureMessage,
                               false,
                               "");

        response.setStatus(httpStatus.value());
        response.setContentType("application/json");
        response.getWriter().write(OBJECT_MAPPER.writeValueAsString(ErrorResponse.of(error)));
        response.getWriter().flush();
    }

}
