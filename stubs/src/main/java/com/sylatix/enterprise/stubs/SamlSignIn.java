/*
 * Stand-in for the platform's sign-in service that issues SAML 2.0 assertions (POST /signin/saml): an assertion for
 * {subject, tenant, memberships[]}, signed with the test PKI's saml-signer key and certificate (CN=saml-signer, in the
 * signature's KeyInfo), returned as base64 of its gzip, the form the library reads from MCHTTPSAML. Not part of the
 * library.
 */
package com.sylatix.enterprise.stubs;

import com.fasterxml.jackson.databind.JsonNode;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.UUID;
import java.util.zip.GZIPOutputStream;

import javax.xml.namespace.QName;

import org.joda.time.DateTime;
import org.opensaml.core.config.InitializationService;
import org.opensaml.core.xml.XMLObject;
import org.opensaml.core.xml.schema.XSString;
import org.opensaml.core.xml.util.XMLObjectSupport;
import org.opensaml.saml.common.SAMLVersion;
import org.opensaml.saml.saml2.core.Assertion;
import org.opensaml.saml.saml2.core.Attribute;
import org.opensaml.saml.saml2.core.AttributeStatement;
import org.opensaml.saml.saml2.core.AttributeValue;
import org.opensaml.saml.saml2.core.Conditions;
import org.opensaml.saml.saml2.core.Issuer;
import org.opensaml.saml.saml2.core.NameID;
import org.opensaml.saml.saml2.core.Subject;
import org.opensaml.security.x509.BasicX509Credential;
import org.opensaml.xmlsec.signature.KeyInfo;
import org.opensaml.xmlsec.signature.Signature;
import org.opensaml.xmlsec.signature.X509Data;
import org.opensaml.xmlsec.signature.support.SignatureConstants;
import org.opensaml.xmlsec.signature.support.Signer;
import org.w3c.dom.Element;

import net.shibboleth.utilities.java.support.xml.SerializeSupport;

/**
 * Builds and signs SAML assertions. The tenant goes in attribute {@value #TENANT_ATTRIBUTE} and the memberships in
 * attribute {@value #MEMBERSHIP_ATTRIBUTE}: a business.json model for identifier "saml-signer" names those two.
 */
final class SamlSignIn {

    static final String SIGNER = "saml-signer";
    static final String TENANT_ATTRIBUTE = "tenant";
    static final String MEMBERSHIP_ATTRIBUTE = "memberships";

    private final BasicX509Credential credential;

    SamlSignIn(Path signerStore) throws Exception {
        InitializationService.initialize();
        KeyStore store = StubServer.load(signerStore);
        credential = new BasicX509Credential((X509Certificate) store.getCertificate(SIGNER),
            (PrivateKey) store.getKey(SIGNER, StubServer.PASSWORD.toCharArray()));
    }

    /** Base64 of the gzip of a signed assertion for the request {subject, tenant, memberships[], validSeconds}. */
    String assertion(JsonNode request) throws Exception {
        DateTime now = new DateTime();
        Assertion assertion = build(Assertion.DEFAULT_ELEMENT_NAME);
        assertion.setID("_" + UUID.randomUUID());
        assertion.setVersion(SAMLVersion.VERSION_20);
        assertion.setIssueInstant(now);

        Issuer issuer = build(Issuer.DEFAULT_ELEMENT_NAME);
        issuer.setValue(SIGNER);
        assertion.setIssuer(issuer);

        NameID nameId = build(NameID.DEFAULT_ELEMENT_NAME);
        nameId.setFormat(NameID.UNSPECIFIED);
        nameId.setValue(request.path("subject").asText());
        Subject subject = build(Subject.DEFAULT_ELEMENT_NAME);
        subject.setNameID(nameId);
        assertion.setSubject(subject);

        Conditions conditions = build(Conditions.DEFAULT_ELEMENT_NAME);
        conditions.setNotBefore(now.minusSeconds(5));
        conditions.setNotOnOrAfter(now.plusSeconds(request.path("validSeconds").asInt(600)));
        assertion.setConditions(conditions);

        AttributeStatement statement = build(AttributeStatement.DEFAULT_ELEMENT_NAME);
        Attribute tenant = attribute(TENANT_ATTRIBUTE);
        tenant.getAttributeValues().add(value(request.path("tenant").asText()));
        Attribute memberships = attribute(MEMBERSHIP_ATTRIBUTE);
        request.path("memberships").forEach(membership -> memberships.getAttributeValues().add(value(membership.asText())));
        statement.getAttributes().add(tenant);
        statement.getAttributes().add(memberships);
        assertion.getAttributeStatements().add(statement);

        org.opensaml.xmlsec.signature.X509Certificate certificate = build(org.opensaml.xmlsec.signature.X509Certificate.DEFAULT_ELEMENT_NAME);
        certificate.setValue(Base64.getEncoder().encodeToString(credential.getEntityCertificate().getEncoded()));
        X509Data x509Data = build(X509Data.DEFAULT_ELEMENT_NAME);
        x509Data.getX509Certificates().add(certificate);
        KeyInfo keyInfo = build(KeyInfo.DEFAULT_ELEMENT_NAME);
        keyInfo.getX509Datas().add(x509Data);
        Signature signature = build(Signature.DEFAULT_ELEMENT_NAME);
        signature.setSigningCredential(credential);
        signature.setSignatureAlgorithm(SignatureConstants.ALGO_ID_SIGNATURE_RSA_SHA256);
        signature.setCanonicalizationAlgorithm(SignatureConstants.ALGO_ID_C14N_EXCL_OMIT_COMMENTS);
        signature.setKeyInfo(keyInfo);
        assertion.setSignature(signature);

        Element element = XMLObjectSupport.marshall(assertion);
        Signer.signObject(signature);
        String xml = SerializeSupport.nodeToString(element);

        ByteArrayOutputStream gzipped = new ByteArrayOutputStream();
        try (GZIPOutputStream gzip = new GZIPOutputStream(gzipped)) {
            gzip.write(xml.getBytes(StandardCharsets.UTF_8));
        }
        return Base64.getEncoder().encodeToString(gzipped.toByteArray());
    }

    private static Attribute attribute(String name) {
        Attribute attribute = build(Attribute.DEFAULT_ELEMENT_NAME);
        attribute.setName(name);
        attribute.setNameFormat(Attribute.BASIC);
        return attribute;
    }

    private static XSString value(String text) {
        XSString value = (XSString) XMLObjectSupport.getBuilder(XSString.TYPE_NAME)
            .buildObject(AttributeValue.DEFAULT_ELEMENT_NAME, XSString.TYPE_NAME);
        value.setValue(text);
        return value;
    }

    @SuppressWarnings("unchecked")
    private static <T extends XMLObject> T build(QName name) {
        return (T) XMLObjectSupport.buildXMLObject(name);
    }
}
