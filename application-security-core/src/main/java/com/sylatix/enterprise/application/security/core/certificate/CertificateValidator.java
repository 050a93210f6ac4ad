/*
 * Checks signed SAML assertions. The constructor fixes a set of trust anchors, taken either from a
 * configured keystore or from the JVM's default trust managers, and builds the PKIX validator
 * state once. validateCertificate takes the signing certificate from the assertion's KeyInfo and
 * verifies the XML signature with it. It then checks the certificate against the anchors, the CRL
 * provider and PKIX path validation. Finally it resolves a SAMLBusinessModel from the
 * certificate's CN and the assertion's attribute statements. The anchors, factory and validator
 * are set once in the constructor and shared by all later calls.
 */
package com.sylatix.enterprise.application.security.core.certificate;

import com.sylatix.enterprise.application.security.core.exception.InvalidCertificateException;
import com.sylatix.enterprise.application.security.core.token.saml.CertificateContext;
import com.sylatix.enterprise.application.security.core.token.saml.SAMLBusinessModel;
import com.sylatix.enterprise.application.security.core.token.saml.SAMLBusinessReader;
import com.nimbusds.jose.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertPath;
import java.security.cert.CertPathValidator;
import java.security.cert.CertPathValidatorException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.PKIXBuilderParameters;
import java.security.cert.PKIXParameters;
import java.security.cert.TrustAnchor;
import java.security.cert.X509CertSelector;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.naming.InvalidNameException;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;
import javax.xml.bind.DatatypeConverter;

import lombok.extern.slf4j.Slf4j;

import org.apache.xml.security.signature.XMLSignatureException;
import org.opensaml.saml.saml2.core.Assertion;
import org.opensaml.saml.saml2.core.AttributeStatement;
import org.opensaml.security.credential.CredentialSupport;
import org.opensaml.security.x509.BasicX509Credential;
import org.opensaml.xmlsec.signature.impl.SignatureImpl;
import org.opensaml.xmlsec.signature.support.SignatureException;
import org.opensaml.xmlsec.signature.support.SignatureValidator;

/**
 * Component builds a {@link KeyStore} with a trust anchor from the provided certificate context. Validate that the
 * provided SAML assertion has a valid signature, and a valid trust chain.
 */
@Slf4j
public class CertificateValidator {
    /**
     * Algorithm and type names for the JCA getInstance calls; CN is the RDN key read from the
     * signer's subject.
     */
    private static final String PKIX = "PKIX";
    private static final String X509 = "X.509";
    private static final String CN = "CN";
    /**
     * Same anchors as pkixParameters, but with revocation checking turned off; this is the
     * parameter set handed to the path validator.
     */
    private final PKIXBuilderParameters pkixBuilderParameters;
    /**
     * Holds the trust anchors that validateTrustChain scans to match a certificate's issuer name.
     */
    private final PKIXParameters pkixParameters;
    private final CertificateFactory certificateFactory;
    private final CertPathValidator certPathValidator;
    /**
     * Decides revocation, because the PKIX validation itself runs with revocation disabled.
     */
    private final CRLProvider crlProvider;
    private final SAMLBusinessReader samlBusinessReader = new SAMLBusinessReader();

    /**
     * Build a certificate validator.
     *
     * @param certificateContext {@link CertificateContext} to create a trust anchor
     * @param crlProvider        {@link CRLProvider} to check certificate revocation
     */
    public CertificateValidator(final CertificateContext certificateContext, final CRLProvider crlProvider) throws InvalidCertificateException {
        try {
            // An invalid context falls back to the JVM trust store instead of failing
            // construction.
            if (!certificateContext.isValidContext()) {
                log.warn("The provided Certificate Context was not valid. Loading the default JVM truststore context instead. If this is not expected, then check your truststore properties.");
                Set<TrustAnchor> trustAnchors = getDefaultTrustAnchors();
                pkixParameters = new PKIXParameters(trustAnchors);
            } else {
                // The keystore type and password come from the context; try-with-resources closes
                // the stream right after loading.
                KeyStore keystore = KeyStore.getInstance(certificateContext.getType());
                try (InputStream storeStream = getStoreInputStream(certificateContext.getTrustStoreLocation())) {
                    keystore.load(storeStream, certificateContext.getPassword());
                }
                // PKIXParameters uses every trusted-certificate entry of the keystore as an anchor
                // and throws InvalidAlgorithmParameterException if there are none.
                pkixParameters = new PKIXParameters(keystore);
            }

            this.crlProvider = crlProvider;
            // An empty X509CertSelector adds no target constraints, so the builder parameters only
            // reuse the anchors.
            this.pkixBuilderParameters = new PKIXBuilderParameters(pkixParameters.getTrustAnchors(), new X509CertSelector());
            // With revocation disabled, the PKIX provider does not look for CRL or OCSP data
            // itself; crlProvider makes that decision in validateTrustChain.
            this.pkixBuilderParameters.setRevocationEnabled(false);
            this.certPathValidator = CertPathValidator.getInstance(PKIX);
            this.certificateFactory = CertificateFactory.getInstance(X509);
        } catch (final KeyStoreException e) {
            log.error("Failed loading keystore.", e);
            throw new InvalidCertificateException(e);
        } catch (final NoSuchAlgorithmException e) {
            log.error("Invalid algorithm.", e);
            throw new InvalidCertificateException(e);
        } catch (final CertificateException e) {
            log.error("Failed to load certificate.", e);
            throw new InvalidCertificateException(e);
        } catch (final FileNotFoundException e) {
            log.error("File not found.", e);
            throw new InvalidCertificateException(e);
        } catch (final IOException e) {
            log.error("Failed reading file.", e);
            throw new InvalidCertificateException(e);
        } catch (final InvalidAlgorithmParameterException e) {
            log.error("Invalid parameter algorithm.", e);
            throw new InvalidCertificateException(e);
        }
    }

    /**
     * Gets default trust anchors from JVM.
     *
     * @return set of {@link TrustAnchor}
     * @throws NoSuchAlgorithmException Exception thrown when an algorithm passed to a method was not found.
     * @throws KeyStoreException        Exception thrown if the keystore location is invalid.
     */
    private Set<TrustAnchor> getDefaultTrustAnchors() throws NoSuchAlgorithmException, KeyStoreException {
        TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // Initialising with a null KeyStore makes the factory use the JVM's default trust store.
        trustManagerFactory.init((KeyStore) null);
        Set<TrustAnchor> trustAnchors = new HashSet<>();
        for (TrustManager trustManager : trustManagerFactory.getTrustManagers()) {
            // Only X509 trust managers contribute, and each accepted issuer becomes an anchor
            // without name constraints.
            if (trustManager instanceof X509TrustManager) {
                for (X509Certificate certificate : ((X509TrustManager) trustManager).getAcceptedIssuers()) {
                    trustAnchors.add(new TrustAnchor(certificate, null));
                }
            }
        }
        // An empty set makes the PKIXParameters constructor throw
        // InvalidAlgorithmParameterException.
        return trustAnchors;
    }

    /**
     * Parse X509 certificate.
     *
     * @param encodedCertificate Byte encoded X.509 certificate
     * @return {@link X509Certificate}
     */
    private X509Certificate parseCertificate(final byte[] encodedCertificate) {
        // Null signals every failure case: no bytes, bytes the factory cannot decode, or a
        // certificate of another type.
        if (encodedCertificate == null || encodedCertificate.length == 0) {
            return null;
        }
        Certificate certificate;
        try {
            final CertificateFactory cFactory = CertificateFactory.getInstance(X509);
            certificate = cFactory.generateCertificate(new ByteArrayInputStream(encodedCertificate));
        } catch (final CertificateException e) {
            log.error("Exception during generation of certificate.", e);
            return null;
        }
        if (certificate != null && !certificate.getType().equals(X509)) {
            log.error("Certificate type did not match '{}'.", X509);
            return null;
        }
        return (X509Certificate) certificate;
    }

    /**
     * Check if the issuer for the certificate is one that we trust.
     *
     * @param x509Certificate Certificate that is being compared.
     * @return true when there is the certificate chain is recognized as valid.
     */
    private boolean validateTrustChain(final X509Certificate x509Certificate) {
        try {
            // checkValidity throws CertificateExpiredException or CertificateNotYetValidException,
            // both CertificateExceptions, so an out-of-date certificate ends in the catch and the
            // method returns false.
            x509Certificate.checkValidity();
            boolean issuerFound = false;
            for (TrustAnchor ta : pkixParameters.getTrustAnchors()) {
                // The issuer match is an exact string comparison of DN names: an anchor with
                // subject "CN=Root,O=Example" matches only a certificate whose issuer DN prints
                // identically.
                if (ta.getTrustedCert().getSubjectDN().getName().equals(x509Certificate.getIssuerDN().getName())) {
                    log.debug("Issuer found");
                    issuerFound = true;
                    break;
                }
            }

            // An unmatched issuer or a certificate found in the CRL falls through to false without
            // throwing. Only after both checks pass is the single-element path checked by PKIX
            // against the anchors.
            if (issuerFound && !crlProvider.existInCRL(x509Certificate)) {
                final CertPath certPath = certificateFactory.generateCertPath(Collections.singletonList(x509Certificate));
                // A failed path validation throws CertPathValidatorException, which is caught
                // below, so true is returned only when the issuer, CRL and PKIX checks all pass.
                certPathValidator.validate(certPath, pkixBuilderParameters);
                log.debug("Certificate successfully validated.");
                return true;
            }
        } catch (CertificateException | InvalidAlgorithmParameterException | CertPathValidatorException e) {
            log.error("Exception while validating trust chain.", e);
        }
        log.error("Trust chain validation failed.");
        return false;
    }

    /**
     * Reads the CN from the signer's subject DN and asks the SAMLBusinessReader for the model
     * matching that name and the attribute statements. An InvalidNameException from the DN parsing
     * propagates to the caller.
     */
    private SAMLBusinessModel getCertificateSignerOrigin(final X509Certificate certificate, final List<AttributeStatement> attributeStatements) throws InvalidNameException {
        final String cn = CertificateParser.buildRdnMap(certificate.getSubjectDN().getName()).get(CN);
        return samlBusinessReader.getSAMLBusinessModel(cn, attributeStatements);
    }

    /**
     * Verify that the certificate is valid and used to sign the provided SAML assertion. Verify that the certificate is
     * trusted by our trust authority. Verify the signature for the SAML assertion is valid.
     * <p>
     * If a custom implementation of {@link CRLProvider} is not provided, then
     * the certification revocation validation will not occur.
     *
     * @param assertion SAML assertion containing certificate and signature
     * @return the {@link SAMLBusinessModel} information contained in the assertion
     */
    public SAMLBusinessModel validateCertificate(final Assertion assertion) throws InvalidCertificateException {
        // A missing signature or KeyInfo returns null rather than throwing, so callers must handle
        // both a null result and InvalidCertificateException.
        final SignatureImpl signature = (SignatureImpl) assertion.getSignature();
        if (signature == null || signature.getKeyInfo() == null) {
            log.error("No signature key info found on the assertion.");
            return null;
        }
        // Only the first certificate of the first X509Data is taken as the signer.
        final String certificateValue = signature.getKeyInfo().getX509Datas().get(0).getX509Certificates().get(0).getValue();
        if (certificateValue == null) {
            log.error("No certificate value found.");
            return null;
        }
        // The Base64 text is decoded to certificate bytes, and a value the factory cannot parse
        // also leads to a null return here.
        final X509Certificate x509Certificate = parseCertificate(new Base64(certificateValue).decode());
        if (x509Certificate == null) {
            log.error("Certificate was null.");
            return null;
        }
        // The credential carries only the certificate's public key; no private key is needed to
        // verify.
        final BasicX509Credential credential = CredentialSupport.getSimpleCredential(x509Certificate, null);
        try {
            // The signature is first verified with the embedded certificate. Only then must that
            // certificate chain to a trusted anchor, because a valid signature alone says nothing
            // about who signed.
            SignatureValidator.validate(signature, credential);
            if (!validateTrustChain(x509Certificate)) {
                // The message reports the certificate's issuer DN as the untrusted signer.
                throw new InvalidCertificateException("SYN-PEP-0004: Certificate trust chain validation failed. The signer '" + x509Certificate.getIssuerDN().getName() + "' is not trusted.");
            } else {
                // The signature value is checked again through the underlying XMLSignature; a
                // false result falls through to the "Invalid signature" exception.
                if (signature.getXMLSignature().checkSignatureValue(x509Certificate)) {
                    final SAMLBusinessModel businessModel = getCertificateSignerOrigin(x509Certificate, assertion.getAttributeStatements());
                    // A null model means the reader returned nothing for the signer's CN, and that
                    // is treated as invalid.
                    if (businessModel == null) {
                        throw new InvalidCertificateException("Invalid business model");
                    }
                    return businessModel;
                }
                throw new InvalidCertificateException("Invalid signature");
            }
        } catch (SignatureException | XMLSignatureException se) {
            log.error("Signature validation failed", se);
            throw new InvalidCertificateException("Signature validation failed");
        } catch (InvalidNameException ine) {
            log.error("Certificate validation failed", ine);
            throw new InvalidCertificateException("Certificate validation failed");
        }
    }

    /**
     * Gets input stream for store.
     *
     * @param storeLocation Location of the store, either filepath on the filesystem, name of an environment variable
     *                      holding base64 encoded content, or relative filepath on classpath.
     * @return {@link InputStream}
     * @throws IOException Thrown when reading content from filepath.
     */
    public InputStream getStoreInputStream(final String storeLocation) throws IOException {
        // The lookup order is a filesystem path, then an environment variable holding Base64 store
        // content, then a classpath resource. The first hit wins, and the caller owns and must
        // close the returned stream.
        File filesystemFile = new File(storeLocation);
        if (filesystemFile.exists()) {
            return new FileInputStream(filesystemFile);
        } else {
            // Expect base64 encoded content.
            final String encodedKeyStore = System.getenv(storeLocation);
            // For example, a name like "TRUST_B64" that is no existing file but is set in the
            // environment is decoded into store bytes held in memory.
            if (encodedKeyStore != null) {
                log.debug("Store is in encoded environment variable: {} ", storeLocation);
                return new ByteArrayInputStream(DatatypeConverter.parseBase64Binary(
                        new String(encodedKeyStore.getBytes(StandardCharsets.UTF_8), StandardCharsets.UTF_8)));
            } else {
                // The lookup uses this class's loader, so the location is resolved from the
                // classpath root.
                InputStream resourceAsStream = getClass().getClassLoader().getResourceAsStream(storeLocation);
                if (resourceAsStream == null) {
                    throw new IOException("No file corresponding to '" + storeLocation + "' was found on the classpath or filesystem or in environment variable.");
                }
                return resourceAsStream;
            }
        }
    }
}
