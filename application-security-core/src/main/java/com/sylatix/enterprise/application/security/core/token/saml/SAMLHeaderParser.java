package com.sylatix.enterprise.application.security.core.token.saml;

/**
 * There are two entry points: raw assertion XML, or its Base64 Gzip form, which is decoded and
 * then parsed the same way.
 */
public interface SAMLHeaderParser {

    /**
     * Parses an uncompressed SAML 2.0 assertion.
     *
     * @param samlAssertionXml - The uncompressed SAML token.
     * @return - A parsed SAML 2.0 assertion token.
     */
    SAMLHeaderToken parseSamlToken(String samlAssertionXml);

    /**
     * Parses the Base-64 Gzip encoding of the SAML token.
     *
     * @param gzipEncodedXml - A Base-64 Gzip encoded string, which is decoded then parsed into a SAMLHeaderToken.
     * @return - Parses the extracted SAML assertion xml into a SAMLHeaderToken
     */
    SAMLHeaderToken parseEncodedToken(String gzipEncodedXml);
}
