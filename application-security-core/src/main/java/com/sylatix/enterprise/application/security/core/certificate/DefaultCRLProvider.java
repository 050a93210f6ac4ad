/*
 * CRL provider that reports no certificate as revoked, so revocation never blocks trust-chain
 * validation.
 */
package com.sylatix.enterprise.application.security.core.certificate;

import java.security.cert.X509Certificate;

public class DefaultCRLProvider implements CRLProvider {
    @Override
    public boolean existInCRL(X509Certificate x509Certificate) {
        return false;
    }
}
