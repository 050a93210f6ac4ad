/*
 * Replaces the servlet certificate readers with ones that ignore the request. Each of the four
 * certificate and SAN readers returns an empty string, so none reads the mTLS attribute or the
 * client certificate header, and none throws.
 */
package com.sylatix.enterprise.application.security.servlet.certificate;

import javax.servlet.http.HttpServletRequest;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class LocalServletCertificateExtractor extends ServletCertificateExtractor {

    @Override
    protected String readConsumerCertificateFromRequest(HttpServletRequest request) {
        return "";
    }

    @Override
    protected String readCloudConsumerCertificateFromRequest(HttpServletRequest request) {
        return "";
    }

    @Override
    protected String readConsumerCertificateSanFromRequest(HttpServletRequest request) {
        return "";
    }

    @Override
    protected String readCloudConsumerCertificateSanFromRequest(HttpServletRequest request) {
        return "";
    }
}
