package com.sylatix.enterprise.application.security.core.certificate;

import java.security.cert.X509Certificate;

/**
 * Revocation lookup for client certificates, where true means the certificate is revoked.
 */
public interface CRLProvider {

    /**
     * checks Certificate has been revoked or not.
     *
     * @param clientCertificate as X509Certificate.
     * @return - true if found in CRL else false.
     */
    boolean existInCRL(X509Certificate clientCertificate);

}
