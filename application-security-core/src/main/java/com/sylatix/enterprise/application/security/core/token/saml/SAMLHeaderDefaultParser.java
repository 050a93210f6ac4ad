/*
 * Turns a SAML assertion, given as XML or as a Base64 Gzip string, into a SAMLHeaderToken. The XML
 * goes through SAMLHeaderParserTools to become an Assertion and has its time conditions checked
 * when validation is on. It then goes to the CertificateValidator, whose result is the business
 * model naming which attributes hold tenant, membership and authorization level. Those names drive
 * the attribute extraction that fills the token builder. Handled failures are logged and turned
 * into a null result rather than thrown.
 */
package com.sylatix.enterprise.application.security.core.token.saml;

import com.sylatix.enterprise.application.security.core.certificate.CertificateValidator;
import com.sylatix.enterprise.application.security.core.certificate.DefaultCRLProvider;
import com.sylatix.enterprise.application.security.core.exception.InvalidCertificateException;
import com.sylatix.enterprise.application.security.core.exception.SAMLHeaderException;
import com.sylatix.enterprise.application.security.core.token.CompressionUtils;

import java.util.ArrayList;
import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.opensaml.core.xml.XMLObject;
import org.opensaml.saml.saml2.core.Assertion;
import org.opensaml.saml.saml2.core.Attribute;
import org.opensaml.saml.saml2.core.AttributeStatement;

/**
 * The default SAML parser takes the Base64 string encoding of the SAML assertion, parses out the necessary values,
 * then returns a token representation of the underlying assertion.
 */
@Slf4j
public class SAMLHeaderDefaultParser implements SAMLHeaderParser {

    private final SAMLHeaderParserTools parser;
    private final CertificateValidator certificateValidator;
    /**
     * Starts true. Turning it off skips only the time-condition check; the certificate check still
     * runs.
     */
    private boolean validationRequired;

    public SAMLHeaderDefaultParser(CertificateContext certificateContext) throws InvalidCertificateException {
        parser = new SAMLHeaderParserTools();
        validationRequired = true;
        // Built once per parser; an InvalidCertificateException here stops construction.
        certificateValidator = new CertificateValidator(certificateContext, new DefaultCRLProvider());
    }

    public boolean isValidationRequired() {
        return validationRequired;
    }

    public void setValidationRequired(boolean validationRequired) {
        this.validationRequired = validationRequired;
    }

    @Override
    public SAMLHeaderToken parseSamlToken(String samlToken) {
        // Stays null on every failure path, so callers must treat null as rejection.
        SAMLHeaderToken token = null;
        try {
            if (samlToken != null) {
                var assertion = parser.getAssertion(samlToken);
                if (isValidationRequired()) {
                    SAMLHeaderParserTools.validateAssertionConditions(assertion);
                }
                // A null result means no business model was found for the assertion, and no token
                // is built.
                var samlModel = certificateValidator.validateCertificate(assertion);
                if (samlModel != null) {
                    token = parseAssertion(samlModel, assertion);
                } else {
                    log.error("Failed to validate certificate due to undetected SAML model");
                }
            } else {
                log.error("Converted the provided SAML to null XML");
            }
        } catch (SAMLHeaderException | InvalidCertificateException e) {
            log.error("Exception while parsing encoded token: {}", e.getMessage());
        }
        return token;
    }

    @Override
    public SAMLHeaderToken parseEncodedToken(String gzipToken) {
        // Base64 decode and decompress the Gzip token
        String samlXml = CompressionUtils.decodeDecompress(gzipToken);
        // The decompressed XML takes the same path as plain XML input.
        return parseSamlToken(samlXml);
    }

    private SAMLHeaderToken parseAssertion(SAMLBusinessModel samlModel, Assertion assertion) throws SAMLHeaderException {

        // The token's principal is the Subject's NameID value; if that value is null, build()
        // throws.
        String userName = assertion.getSubject().getNameID().getValue();
        String tenant = getAttributeFromAssertion(assertion, samlModel.getTenant());
        List<String> memberships = getAttributesFromAssertion(assertion, samlModel.getMembership());
        String authLevel = null;
        // The authorization level attribute is optional in the model, so it is looked up only when
        // named and otherwise stays null.
        if (samlModel.getAuthLevel() != null) {
            authLevel = getAttributeFromAssertion(assertion, samlModel.getAuthLevel());
        }
        return SAMLHeaderToken.builder()
                .withUsername(userName)
                .withTenant(tenant)
                .withAuthLevel(authLevel)
                .withMemberships(memberships)
                .build();
    }

    /**
     * Returns the text of the first DOM-backed value in the first attribute whose name matches
     * ignoring case, and null when none matches. For example, "Tenant" with values t1 and t2 gives
     * t1 when asked for "tenant".
     */
    private String getAttributeFromAssertion(Assertion assertion, String attributeName) {

        List<AttributeStatement> attributeStatementList = assertion.getAttributeStatements();
        if (attributeStatementList != null) {
            for (AttributeStatement statement : attributeStatementList) {
                for (Attribute attribute : statement.getAttributes()) {
                    log.debug("AttributeName : " + attribute.getName());
                    if (attributeName.equalsIgnoreCase(attribute.getName())) {
                        for (XMLObject xmlObject : attribute.getAttributeValues()) {
                            // Values without a DOM node are skipped rather than read.
                            if (xmlObject.getDOM() != null) {
                                return xmlObject.getDOM().getTextContent();
                            }
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * Works like the single-value lookup but collects every DOM-backed value of every matching
     * attribute across all statements, in document order. Returns an empty list, not null, when
     * nothing matches.
     */
    private List<String> getAttributesFromAssertion(Assertion assertion, String attributeName) {
        List<String> valueList = new ArrayList<>();
        List<AttributeStatement> attributeStatementList = assertion.getAttributeStatements();
        if (attributeStatementList != null) {
            for (AttributeStatement statement : attributeStatementList) {
                for (Attribute attribute : statement.getAttributes()) {
                    log.debug("AttributeName : " + attribute.getName());
                    if (attributeName.equalsIgnoreCase(attribute.getName())) {
                        for (XMLObject xmlObject : attribute.getAttributeValues()) {
                            if (xmlObject.getDOM() != null) {
                                valueList.add(xmlObject.getDOM().getTextContent());
                            }
                        }
                    }
                }
            }
        }
        return valueList;
    }
}
