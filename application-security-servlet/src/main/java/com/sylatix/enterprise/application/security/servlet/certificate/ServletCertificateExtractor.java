/*
 * Reads client certificate details from a servlet request for the inherited extractor logic. It
 * uses two sources: the certificate chain that the servlet container places in the standard mutual
 * TLS request attribute, and a forwarded certificate header that the inherited
 * readCloudConsumerCertificate decodes. From either source it returns the subject distinguished
 * name or the subject alternative names, and it throws when that source is missing. It also
 * recognises health probe requests under public access by comparing the request URI with an
 * environment variable.
 */
package com.sylatix.enterprise.application.security.servlet.certificate;

import com.sylatix.enterprise.application.security.core.certificate.CertificateExtractor;
import com.sylatix.enterprise.application.security.core.exception.InvalidAuthorizationHeaderException;
import com.sylatix.enterprise.application.security.core.exception.InvalidCertificateInformationException;
import com.sylatix.enterprise.application.security.core.validation.access.AccessType;

import java.security.cert.X509Certificate;

import javax.servlet.http.HttpServletRequest;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class ServletCertificateExtractor extends CertificateExtractor<HttpServletRequest> {

    @Override
    protected boolean isAzureHealthProbe(HttpServletRequest request, AccessType accessType) {
        // Only PUBLIC access can be a health probe. If the environment variable is unset, the
        // lookup yields null and equals(null) returns false, so no request is treated as a probe.
        if (accessType == AccessType.PUBLIC) {
            String requestURI = request.getRequestURI();
            String healthProbeUri = System.getenv().get(AZURE_HEALTH_PROBE_ENV_VAR);
            return requestURI.equals(healthProbeUri);
        }
        return false;
    }

    @Override
    protected String readCloudConsumerCertificateFromRequest(HttpServletRequest request) {
        String clientCertificate = request.getHeader(CLOUD_FOUNDRY_CLIENT_CERT);
        // A missing header is an error rather than an empty result. It is logged with the method
        // and URI, such as '[GET] /orders', and raised as an invalid authorization header.
        if (clientCertificate != null) {
            X509Certificate consumerCertificate = readCloudConsumerCertificate(clientCertificate);
            return consumerCertificate.getSubjectDN().getName();
        }
        String errorMessage =
            "Header 'X-Forwarded-Client-Cert' not found in request '[" + request.getMethod() + "] " + request.getRequestURI() + '\'';
        log.error(errorMessage);
        throw new InvalidAuthorizationHeaderException(errorMessage);
    }

    @Override
    protected String readConsumerCertificateFromRequest(HttpServletRequest request) {

        // Get the certificate from the request (mTLS certificate)
        X509Certificate[] certs = (X509Certificate[]) request.getAttribute("javax.servlet.request.X509Certificate");
        // Both a missing attribute and an empty chain are rejected before certs[0] is read, which
        // would otherwise fail with a null pointer or index error.
        if (certs == null || certs.length == 0) {
            log.error(NO_CERT_MESSAGE);
            throw new InvalidCertificateInformationException(
                NO_CERT_MESSAGE
            );
        }

        // Result is the subject distinguished name of the first certificate
        return certs[0].getSubjectDN().getName();
    }

    @Override
    protected String readCloudConsumerCertificateSanFromRequest(HttpServletRequest request){
        String clientCertificate = request.getHeader(CLOUD_FOUNDRY_CLIENT_CERT);
        if (clientCertificate != null) {
            X509Certificate consumerCertificate = readCloudConsumerCertificate(clientCertificate);
            return getSubjectAlternativeNames(consumerCertificate);
        }
        String errorMessage =
                "Header 'X-Forwarded-Client-Cert' not found in request '[" + request.getMethod() + "] " + request.getRequestURI() + '\'';
        log.error(errorMessage);
        throw new InvalidAuthorizationHeaderException(errorMessage);
    }

    @Override
    protected String readConsumerCertificateSanFromRequest(HttpServletRequest request) {

        // Get the certificate from the request (mTLS certificate)
        X509Certificate[] certs = (X509Certificate[]) request.getAttribute("javax.servlet.request.X509Certificate");
        if (certs == null || certs.length == 0) {
            log.error(NO_CERT_MESSAGE);
            throw new InvalidCertificateInformationException(
                    NO_CERT_MESSAGE
            );
        }

        // Element 0 of the container's chain is the client's own certificate, and any later
        // entries are its issuers.
        return getSubjectAlternativeNames(certs[0]);
    }

}
