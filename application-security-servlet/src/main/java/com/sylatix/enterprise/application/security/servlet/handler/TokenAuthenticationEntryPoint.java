/*
 * Answers requests that reach the security chain without valid authentication by logging the cause
 * and setting status 401, leaving the body empty.
 */
package com.sylatix.enterprise.application.security.servlet.handler;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import lombok.extern.slf4j.Slf4j;

import org.springframework.security.core.AuthenticationException;
import org.springframework.security.web.AuthenticationEntryPoint;

@Slf4j
public class TokenAuthenticationEntryPoint implements AuthenticationEntryPoint {

    /*
     * (non-Javadoc)
     * @see
     * org.springframework.security.web.AuthenticationEntryPoint#commence(javax.servlet.http.HttpServletRequest,
     * javax.servlet.http.HttpServletResponse,
     * org.springframework.security.core.AuthenticationException)
     */
    @Override
    public void commence(final HttpServletRequest request, final HttpServletResponse response, AuthenticationException authException) {
        log.error("Error while processing the request after authentication.", authException);
        // Only the status is set here, with no body or content type, so unlike the JSON error
        // handlers the client receives a bare 401.
        response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
    }
}
