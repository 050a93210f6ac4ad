/*
 * Static helpers that turn propagated identity headers into attribute wrappers. A user JWT header
 * is decompressed, then decoded and verified. A SAML header is decompressed and parsed by a
 * SAMLHeaderDefaultParser, which callers first obtain from getSamlHeaderDefaultParser with
 * certificate settings. Each step reports failure by returning an empty Optional or null rather
 * than throwing, so a bad header only stops identity propagation.
 */
package com.sylatix.enterprise.application.security.core.converter;

import com.sylatix.enterprise.application.security.core.exception.InvalidCertificateException;
import com.sylatix.enterprise.application.security.core.exception.InvalidTokenException;
import com.sylatix.enterprise.application.security.core.token.BaseTokenEngine;
import com.sylatix.enterprise.application.security.core.token.ClaimsSetWrapper;
import com.sylatix.enterprise.application.security.core.token.CompressionUtils;
import com.sylatix.enterprise.application.security.core.token.TokenSpecification;
import com.sylatix.enterprise.application.security.core.token.saml.SAMLAttributeWrapper;
import com.sylatix.enterprise.application.security.core.token.saml.SAMLHeaderDefaultParser;
import com.sylatix.enterprise.application.security.core.token.saml.SAMLHeaderToken;
import com.sylatix.enterprise.application.security.core.token.saml.SAMLProcessor;
import com.sylatix.enterprise.application.security.core.validation.context.CertificatePropertyContext;
import com.sylatix.enterprise.application.security.core.validation.reader.TokenReader;

import java.text.ParseException;
import java.util.Optional;

import lombok.extern.slf4j.Slf4j;

import org.springframework.util.StringUtils;

/**
 * The Request header processor util class.
 */
@Slf4j
public class RequestHeaderProcessorUtil {

    /**
     * The private constructor means the class is used only through its static methods.
     */
    private RequestHeaderProcessorUtil() {
    }

    /**
     * The function gets the user token header.
     *
     * @param userJWTHeader The user jwt header string.
     * @return claimsSetWrapper optional of the class.
     */
    public static Optional<ClaimsSetWrapper> getUserTokenHeader(final String userJWTHeader) {

        // Null or blank headers give an empty result without any parsing.
        if (StringUtils.hasText(userJWTHeader)) {
            try {
                return Optional.of(BaseTokenEngine.decodeAndVerifyUserToken(
                        CompressionUtils.getPlainToken(userJWTHeader)));
            } catch (ParseException | InvalidTokenException e) {
                // Parse and token errors are logged with their message only and turned into an
                // empty Optional; other runtime exceptions still propagate.
                log.warn("Exception while parsing encoded token in header hence not propagating identities: {}",
                        e.getMessage());
            }
        }
        return Optional.empty();
    }

    /**
     * The function gets the saml token header.
     *
     * @param samlHeader              The saml header string.
     * @param samlHeaderDefaultParser The saml header default parser.
     * @return Optional of the SAML attribute wrapper to fetch further claims in upper layers.
     */
    public static Optional<SAMLAttributeWrapper> getSamlHeader(final String samlHeader,
                                                               final SAMLHeaderDefaultParser samlHeaderDefaultParser) {
        SAMLHeaderToken headerToken = null;
        if (StringUtils.hasText(samlHeader)) {
            // Headers starting with the SAML token specification name, compared ignoring case, are
            // treated as encoded: the plain token goes through TokenReader and then
            // parseEncodedToken. Other headers are parsed directly as a SAML token.
            if (StringUtils.startsWithIgnoreCase(samlHeader, TokenSpecification.SAML.toString())) {
                final String samlToken = TokenReader.readToken(CompressionUtils.getPlainToken(samlHeader));
                // TokenReader may return null, in which case headerToken stays null and an empty
                // Optional is returned.
                if (samlToken != null) {
                    headerToken = samlHeaderDefaultParser.parseEncodedToken(samlToken);
                }
            } else {
                final String samlToken = CompressionUtils.getPlainToken(samlHeader);
                if (samlToken != null) {
                    headerToken = samlHeaderDefaultParser.parseSamlToken(samlToken);
                }
                samlHeaderDefaultParser.parseSamlToken(samlToken);
            }
            // On either branch, a wrapper is built only from a successfully parsed token.
            if (headerToken != null) {
                return Optional.of(SAMLProcessor.buildAttributeWrapper(headerToken));
            }
        }
        return Optional.empty();
    }

    /**
     * The function returns the saml header default parser.
     *
     * @param certificatePropertyContext The certificate property context.
     * @return The saml header default parser.
     */
    public static SAMLHeaderDefaultParser getSamlHeaderDefaultParser(
            final CertificatePropertyContext certificatePropertyContext) {
        // Returns null when the certificate context cannot be loaded, so callers must check for
        // null before passing the parser to getSamlHeader, which uses it without a check.
        SAMLHeaderDefaultParser samlHeaderDefaultParser = null;
        try {
            samlHeaderDefaultParser = new SAMLHeaderDefaultParser(certificatePropertyContext);
            // Validation is switched on for every parser this method returns.
            samlHeaderDefaultParser.setValidationRequired(true);
        } catch (InvalidCertificateException e) {
            log.warn("Exception while reading certificate, skipping propagation of identities from SAML Header: {}",
                    e.getMessage());
        }
        return samlHeaderDefaultParser;
    }
}
