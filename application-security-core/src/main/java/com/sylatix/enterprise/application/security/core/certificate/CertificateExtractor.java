package com.sylatix.enterprise.application.security.core.certificate;

import com.sylatix.enterprise.application.security.core.common.CloudUtil;
import com.sylatix.enterprise.application.security.core.exception.AuthenticationFilterInitializationException;
import com.sylatix.enterprise.application.security.core.exception.InvalidCertificateInformationException;
import com.sylatix.enterprise.application.security.core.validation.access.AccessType;
import com.nimbusds.jose.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;

/**
 * Subclasses adapt a concrete request type T. The shared logic here chooses between the cloud and
 * application sources, and skips the certificate for public or health-probe requests.
 */
@Slf4j
public abstract class CertificateExtractor<T> {


    protected static final String AZURE_HEALTH_PROBE_ENV_VAR = "AZURE_HEALTH_ENDPOINT";

    protected static final String CLOUD_FOUNDRY_CLIENT_CERT = "X-Forwarded-Client-Cert";

    protected static final String NO_CERT_MESSAGE = "AF-ASF-0003: No client certificate found. " +
            "Client certificate authentication is required. Has this been configured in your container?";


    private static final String X509 = "X.509";

    /**
     * A SubjectAlternativeName entry is kept only when its GeneralName type is one of these.
     * Entries of any other type are dropped without logging.
     */
    private static final Integer[] SAN_INDEXES  =  {0 ,1 ,2,6,7};

    private final CertificateFactory certificateFactory;

    /**
     * Construction fails fast: if no X.509 factory is available, the subclass constructor throws,
     * so an extractor never exists without one.
     */
    protected CertificateExtractor() {
        try {
            this.certificateFactory = CertificateFactory.getInstance(X509);
        } catch (final CertificateException e) {
            final String initializationMessage = "Failed to create certificate factory of type " + X509;
            log.error(initializationMessage, e);
            throw new AuthenticationFilterInitializationException(initializationMessage, e);
        }
    }

    /**
     * Get client certificate.
     *
     * @param request element to determine if this is an Azure health probe
     * @return the certificate as a string. If Azure health probe then it returns null.
     */
    public String getClientCertificate(final T request, final AccessType accessType) {
        String certificate;
        // In the cloud only PUBLIC access skips the certificate, and there is no health-probe
        // check. Outside the cloud the subclass health-probe check decides, and PUBLIC access
        // alone does not skip it.
        if (isRunningInCloud()) {
            log.debug("Authentication filter running in cloud.");
            if (accessType == AccessType.PUBLIC) {
                certificate = null;
            } else {
                certificate = readCloudConsumerCertificateFromRequest(request);
            }
        } else {
            log.debug("Authentication filter running in application.");
            if (isAzureHealthProbe(request, accessType)) {
                certificate = null;
            } else {
                certificate = readConsumerCertificateFromRequest(request);
            }
        }
        // Null means no certificate is read for this request, not that reading failed.
        return certificate;
    }

    /**
     * Get client certificate SAN.
     *
     * @param request element to determine if this is an Azure health probe
     * @return the certificate SAN as a string. If Azure health probe then it returns null.
     */
    public String getSanFromClientCertificate(final T request, final AccessType accessType) {
        String certificateSan;
        // This uses the same branching as getClientCertificate, so the SAN and the certificate are
        // skipped for exactly the same requests.
        if (isRunningInCloud()) {
            log.debug("Authentication filter running in cloud.");
            if (accessType == AccessType.PUBLIC) {
                certificateSan = null;
            } else {
                certificateSan = readCloudConsumerCertificateSanFromRequest(request);
            }
        } else {
            log.debug("Authentication filter running in application.");
            if (isAzureHealthProbe(request, accessType)) {
                certificateSan = null;
            } else {
                certificateSan = readConsumerCertificateSanFromRequest(request);
            }
        }
        return certificateSan;
    }

    /**
     * Determines whether the requester is an Azure health probe.
     *
     * @param request to check
     * @return true if the request is a health probe.
     */
    protected abstract boolean isAzureHealthProbe(final T request, final AccessType accessType);

    /**
     * Read the client certificate from the request headers.
     *
     * @param request to get the certificate from
     * @return the certificate as a string
     */
    protected abstract String readCloudConsumerCertificateFromRequest(final T request);

    /**
     * Reads the client certificate SAN from an application.
     *
     * @param request to get the certificate SAN from
     * @return the certificate SAN as a string
     */
    protected abstract String readConsumerCertificateSanFromRequest(final T request);

    /**
     * Reads the client certificate SAN from the cloud container.
     *
     * @param request to get the certificate SAN from
     * @return the certificate SAN as a string
     */
    protected abstract String readCloudConsumerCertificateSanFromRequest(T request);

    /**
     * Reads the client certificate from an application.
     *
     * @param request to get the certificate from
     * @return the certificate as a string
     */
    protected abstract String readConsumerCertificateFromRequest(T request);

    /**
     * Converts a Base64 encoded certificate to an X509Certificate.
     *
     * @param clientCertificate encoded certificate as a string
     * @return decoded certificate as an X509Certificate object.
     */
    public X509Certificate readCloudConsumerCertificate(final String clientCertificate) {

        log.debug("Client certificate {}", clientCertificate);

        // Any decoding or parsing failure, including IllegalArgumentException, surfaces as
        // InvalidCertificateInformationException carrying only the message of the cause.
        try {
        	final Base64 clientCertificateBytes = new Base64(clientCertificate);
            try (ByteArrayInputStream bais = new ByteArrayInputStream(clientCertificateBytes.decode())) {

                // The cast holds because the factory was created for the X.509 type.
                return (X509Certificate) getCertificateFactory().generateCertificate(bais);
            }
        } catch (final CertificateException e) {
            log.error("Failed to parse user certificate from value '{}'.", clientCertificate, e);
            throw new InvalidCertificateInformationException(e.getMessage());
        } catch (final IOException | IllegalArgumentException e) {
            log.error("Failed to read certificate from value '{}'.", clientCertificate, e);
            throw new InvalidCertificateInformationException(e.getMessage());
        }

    }

    /**
     * Gets the CertificateFactory.
     *
     * @return the X.509 CertificateFactory
     */
    public CertificateFactory getCertificateFactory() {
        return this.certificateFactory;
    }


    /**
     * Determines whether we are running in the cloud.
     *
     * @return true if we are running in the cloud and false otherwise.
     */
    public boolean isRunningInCloud() {
        return CloudUtil.runningInCloud();
    }


    public String getSubjectAlternativeNames(X509Certificate certificate) {
        final List<String> identities = new ArrayList<String>();
        try {
            final Collection<List<?>> altNames = certificate.getSubjectAlternativeNames();
            // A certificate with no SAN extension (null) and an empty collection both give an
            // empty string rather than an exception.
            if (CollectionUtils.isEmpty(altNames)) {
                return "";
            }
            for (final List<?> item : altNames) {
                // Entries lacking a type or a value are skipped, so one malformed entry does not
                // fail the whole certificate.
                if (item == null || item.size() < 2 || item.get(0) == null) {
                    continue;
                }

                final Integer type = (Integer) item.get(0);
                if (Arrays.asList(SAN_INDEXES).contains(type)) {
                    // Only String values are accepted. A listed type whose value is not a String
                    // is logged as not found.
                    final String altName = item.get(1) instanceof String ? (String) item.get(1) : null;
                    if (StringUtils.hasText(altName)) {
                        identities.add(altName);
                    } else {
                        log.warn("SubjectAltName of type " + type + " Not found!");
                    }
                }
            }
        } catch (final CertificateParsingException e) {
            log.error("Error parsing SubjectAltName from client certificate", e);
            throw new InvalidCertificateInformationException(e.getLocalizedMessage());
        }
        // Names keep certificate order and are comma-joined, e.g. "a.example" and "b.example" give
        // "a.example,b.example".
        return String.join(",", identities);
    }



}
