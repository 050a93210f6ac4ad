/*
 * Base for the servlet authentication filters, supplying the request-parsing steps that subclasses
 * combine in attemptAuthentication. Headers are gathered into a case-insensitive map, which
 * extractRequestDetails receives together with the access type. That method also asks the
 * certificate extractor for the client distinguished name and the SAN. The correlation ID helper
 * reads from the built request details and updates the logging MDC for the current thread.
 */
package com.sylatix.enterprise.application.security.servlet.filter;

import com.sylatix.enterprise.application.security.core.common.TokenHeaderUtil;
import com.sylatix.enterprise.application.security.core.common.request.RequestDetails;
import com.sylatix.enterprise.application.security.core.common.request.RequestHeaderValues;
import com.sylatix.enterprise.application.security.core.validation.access.AccessType;
import com.sylatix.enterprise.application.security.servlet.certificate.ServletCertificateExtractor;

import java.util.Collections;
import java.util.NavigableMap;
import java.util.TreeMap;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;

import lombok.extern.slf4j.Slf4j;

import org.slf4j.MDC;
import org.springframework.security.web.authentication.AbstractAuthenticationProcessingFilter;

@Slf4j
public abstract class AbstractAuthenticationFilter extends AbstractAuthenticationProcessingFilter {

    private final ServletCertificateExtractor servletCertificateExtractor;

    protected AbstractAuthenticationFilter(ServletCertificateExtractor servletCertificateExtractor) {
        super("/**");
        this.servletCertificateExtractor = servletCertificateExtractor;
    }

    /**
     * Extract a supplied correlation ID and place it in MDC
     * @param requestDetails the request details
     */
    protected void extractCorrelationIdFromRequest(RequestDetails requestDetails){
        // Removed first so that a correlation ID left on this thread by an earlier request is not
        // logged against this one; an empty header counts as absent.
        MDC.remove("correlation-id");
        String correlationId = requestDetails.getHeader("correlation-id");

        if (correlationId != null && !correlationId.isEmpty()){
            MDC.put("correlation-id", correlationId);
            log.debug("Adding supplied correlation ID to MDC: {}", correlationId);
        } else {
            log.debug("correlation-id not found in the request...");
        }
    }

    protected NavigableMap<String, RequestHeaderValues> getHeadersFromRequest(HttpServletRequest request) {
        // Each header name maps to a list of all its values. Because the TreeMap ignores case,
        // names such as 'Accept' and 'accept' collide, and mergeLists combines their lists. Later
        // lookups such as 'correlation-id' then match the header in any casing.
        return Collections.list(request.getHeaderNames())
                .stream()
                .collect(Collectors.toMap(
                        headerName -> headerName,
                        headerName -> RequestHeaderValues.builder().values(Collections.list(request.getHeaders(headerName))).build(),
                        TokenHeaderUtil::mergeLists,
                        () -> new TreeMap<>(String.CASE_INSENSITIVE_ORDER)));
    }

    protected RequestDetails extractRequestDetails(HttpServletRequest request,
                                                   NavigableMap<String, RequestHeaderValues> headers,
                                                   AccessType accessType) {

        // The certificate and SAN are read before the token is resolved, so an exception from the
        // extractor ends authentication at this step.
        return RequestDetails.builder()
                .headers(headers)
                .clientDn(servletCertificateExtractor.getClientCertificate(request, accessType))
                .san(servletCertificateExtractor.getSanFromClientCertificate(request, accessType))
            .accessType(accessType)
            .requestUri(request.getRequestURI())
            .method(request.getMethod())
            .remoteHost(request.getRemoteHost())
            .remoteUser(request.getRemoteUser())
            .remotePort(request.getRemotePort())
            .remoteAddr(request.getRemoteAddr())
            .serverName(request.getServerName())
            .serverPort(request.getServerPort())
                .build();
    }
}
