/*
 * Turns a Spring Security access-denied event into an HTTP 403 reply whose body is a JSON error
 * document. The handler logs the request URI together with the exception message. It wraps that
 * same text in an Error tagged with the configured application name and writes it through a shared
 * Jackson mapper.
 */
package com.sylatix.enterprise.application.security.servlet.handler;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sylatix.enterprise.error.handling.core.http.errors.Error;
import com.sylatix.enterprise.error.handling.core.http.errors.ErrorResponse;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import lombok.extern.slf4j.Slf4j;

import org.springframework.http.HttpStatus;
import org.springframework.security.access.AccessDeniedException;
import org.springframework.security.web.access.AccessDeniedHandler;

@Slf4j
public class TokenAccessDeniedHandler implements AccessDeniedHandler {

    /**
     * One mapper is shared by every instance, and the shown code never reconfigures it; Jackson
     * allows a configured ObjectMapper to be reused across threads.
     */
    private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();
    private final String applicationName;

    public TokenAccessDeniedHandler(String applicationName) {
        this.applicationName = applicationName;
    }

    @Override
    public void handle(HttpServletRequest request, HttpServletResponse response, AccessDeniedException accessDeniedException)
            throws IOException {
        String deniedMessage = "Access has been denied for " + request.getRequestURI() + ". "
                + accessDeniedException.getLocalizedMessage();
        log.error(deniedMessage);

        Error error = Error.of(applicationName, HttpStatus.FORBIDDEN.getReasonPhrase(), deniedMessage,
                false, "");

        // Status and content type are set before the body is written, because once the writer
        // flushes, the response is committed and its headers can no longer change.
        response.setStatus(HttpStatus.FORBIDDEN.value());
        response.setContentType("application/json");
        response.getWriter().write(OBJECT_MAPPER.writeValueAsString(ErrorResponse.of(error)));
        response.getWriter().flush();
    }
}
