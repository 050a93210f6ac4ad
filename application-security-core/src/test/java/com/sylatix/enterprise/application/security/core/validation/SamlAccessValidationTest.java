/*
 * Creates a self-signed RSA certificate once, saves it as the only entry of a PKCS12 trust store
 * in a temporary directory, and builds an AccessValidatorConfiguration on that store and the
 * shared fixtures of AccessValidationTest. For each request, samlHeader builds a new SAML 2.0
 * assertion with a subject, a time window and two attributes, signs it with the key behind that
 * certificate, and places it in the Authorization header. The accepted case checks that the
 * request is typed as SAML and that the principal carries the NameID and the tenant attribute. The
 * parameterized case expects rejection for a past expiry and for none at all.
 */
package com.sylatix.enterprise.application.security.core.validation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.sylatix.enterprise.application.security.core.authentication.AuthPrincipal;
import com.sylatix.enterprise.application.security.core.common.request.RequestDetails;
import com.sylatix.enterprise.application.security.core.config.AccessValidatorConfiguration;
import com.sylatix.enterprise.application.security.core.exception.AuthenticationFilterValidationException;
import com.sylatix.enterprise.application.security.core.token.CompressionUtils;
import com.sylatix.enterprise.application.security.core.validation.access.AccessType;
import com.sylatix.enterprise.application.security.core.validation.context.CertificatePropertyContext;

import java.io.OutputStream;
import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.stream.Stream;

import javax.xml.namespace.QName;

import net.shibboleth.utilities.java.support.xml.SerializeSupport;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.joda.time.DateTime;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.MethodSource;
import org.opensaml.core.config.InitializationService;
import org.opensaml.core.xml.config.XMLObjectProviderRegistrySupport;
import org.opensaml.core.xml.schema.XSString;
import org.opensaml.core.xml.util.XMLObjectSupport;
import org.opensaml.saml.common.SAMLVersion;
import org.opensaml.saml.saml2.core.Assertion;
import org.opensaml.saml.saml2.core.Attribute;
import org.opensaml.saml.saml2.core.AttributeStatement;
import org.opensaml.saml.saml2.core.AttributeValue;
import org.opensaml.saml.saml2.core.Conditions;
import org.opensaml.saml.saml2.core.NameID;
import org.opensaml.saml.saml2.core.Subject;
import org.opensaml.security.credential.CredentialSupport;
import org.opensaml.xmlsec.keyinfo.KeyInfoSupport;
import org.opensaml.xmlsec.signature.KeyInfo;
import org.opensaml.xmlsec.signature.Signature;
import org.opensaml.xmlsec.signature.support.SignatureConstants;
import org.opensaml.xmlsec.signature.support.Signer;

/**
 * A SAML assertion signed by a certificate of the trust store, sent as an MCHTTPSAML header (base64 gzip).
 */
class SamlAccessValidationTest {

    /**
     * Shared by every test and set once in setUp; samlHeader signs with this pair and embeds this
     * certificate, so it can only run after setUp.
     */
    static KeyPair keyPair;
    static X509Certificate certificate;
    static AccessValidatorConfiguration configuration;

    @BeforeAll
    static void setUp(@TempDir Path dir) throws Exception {
        // Must run before any lookup in build or attribute, because it fills the OpenSAML builder
        // and marshaller registry those lookups read.
        InitializationService.initialize();
        keyPair = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        // Issuer and subject are the same name, which makes the certificate self-signed.
        X500Name name = new X500Name("CN=saml-idp,O=Example");
        long now = System.currentTimeMillis();
        // Serial 1, valid from 60,000 ms ago to 3,600,000 ms ahead, so the certificate is already
        // valid at start and lasts well beyond the test run.
        certificate = new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(name,
                BigInteger.ONE, new Date(now - 60_000), new Date(now + 3_600_000), name, keyPair.getPublic())
                .build(new JcaContentSignerBuilder("SHA256withRSA").build(keyPair.getPrivate())));
        KeyStore trustStore = KeyStore.getInstance("PKCS12");
        // Loading with a null stream creates an empty in-memory store to put the entry into.
        trustStore.load(null, null);
        trustStore.setCertificateEntry("idp", certificate);
        Path trustStorePath = dir.resolve("trust.p12");
        // Written to a file so that the CertificatePropertyContext below can load the store by
        // path.
        try (OutputStream out = Files.newOutputStream(trustStorePath)) {
            trustStore.store(out, "secret".toCharArray());
        }
        // Prepares the applicationProperties and synchronizer fixtures read on the next line, so
        // it has to come first.
        AccessValidationTest.setUp();
        configuration = new AccessValidatorConfiguration(AccessValidationTest.applicationProperties(),
                AccessValidationTest.synchronizer,
                new CertificatePropertyContext("PKCS12", trustStorePath.toString(),
                        "SAML_TRUST_STORE_PASSWORD", null));
    }

    @SuppressWarnings("unchecked")
    static <T> T build(QName elementName) {
        // The cast is unchecked, so a target type that does not fit the element fails only at the
        // caller's assignment, with a ClassCastException.
        return (T) XMLObjectProviderRegistrySupport.getBuilderFactory().getBuilder(elementName).buildObject(elementName);
    }

    /**
     * Each value becomes its own AttributeValue, so ("memberOf", "readers", "writers") gives a
     * two-valued attribute; with no values the attribute has an empty value list.
     */
    static Attribute attribute(String name, String... values) {
        Attribute attribute = build(Attribute.DEFAULT_ELEMENT_NAME);
        attribute.setName(name);
        for (String value : values) {
            // Built under the AttributeValue element name with the xs:string schema type, so each
            // value is serialized as an AttributeValue typed as a string.
            XSString xsValue = (XSString) XMLObjectProviderRegistrySupport.getBuilderFactory()
                    .getBuilder(XSString.TYPE_NAME).buildObject(AttributeValue.DEFAULT_ELEMENT_NAME, XSString.TYPE_NAME);
            xsValue.setValue(value);
            attribute.getAttributeValues().add(xsValue);
        }
        return attribute;
    }

    static String samlHeader(DateTime notOnOrAfter) throws Exception {
        Assertion assertion = build(Assertion.DEFAULT_ELEMENT_NAME);
        // The ID is fixed; the enveloped signature references the assertion through it.
        assertion.setID("_assertion-1");
        assertion.setVersion(SAMLVersion.VERSION_20);
        assertion.setIssueInstant(new DateTime());
        Subject subject = build(Subject.DEFAULT_ELEMENT_NAME);
        NameID nameId = build(NameID.DEFAULT_ELEMENT_NAME);
        nameId.setValue("user-7");
        subject.setNameID(nameId);
        assertion.setSubject(subject);
        Conditions conditions = build(Conditions.DEFAULT_ELEMENT_NAME);
        // NotBefore is one minute back so that the assertion is already valid when it is checked.
        conditions.setNotBefore(new DateTime().minusMinutes(1));
        // A null argument leaves NotOnOrAfter unset, which gives the unbounded case in
        // rejectedExpiries.
        conditions.setNotOnOrAfter(notOnOrAfter);
        assertion.setConditions(conditions);
        AttributeStatement statement = build(AttributeStatement.DEFAULT_ELEMENT_NAME);
        statement.getAttributes().add(attribute("tenant", "tenant-3"));
        statement.getAttributes().add(attribute("memberOf", "readers", "writers"));
        assertion.getAttributeStatements().add(statement);

        Signature signature = build(Signature.DEFAULT_ELEMENT_NAME);
        // Pairs the certificate with its private key; the signing step takes the key from here.
        signature.setSigningCredential(CredentialSupport.getSimpleCredential(certificate, keyPair.getPrivate()));
        signature.setSignatureAlgorithm(SignatureConstants.ALGO_ID_SIGNATURE_RSA_SHA256);
        signature.setCanonicalizationAlgorithm(SignatureConstants.ALGO_ID_C14N_EXCL_OMIT_COMMENTS);
        KeyInfo keyInfo = build(KeyInfo.DEFAULT_ELEMENT_NAME);
        // Puts the signer's certificate into the signed XML itself.
        KeyInfoSupport.addCertificate(keyInfo, certificate);
        signature.setKeyInfo(keyInfo);
        assertion.setSignature(signature);
        // Marshalling builds the DOM that Signer.signObject computes over, so it has to come
        // before signing.
        XMLObjectSupport.marshall(assertion);
        Signer.signObject(signature);
        // Serialized only after signing, so the string includes the computed signature value.
        String xml = SerializeSupport.nodeToString(assertion.getDOM());
        return "MCHTTPSAML \"" + CompressionUtils.encodeCompress(xml) + "\"";
    }

    @Test
    void signedAssertionIsAccepted() throws Exception {
        // An expiry five minutes ahead falls inside the window of NotBefore one minute back.
        RequestDetails request = AccessValidationTest.request("GET", "/orders/42", null,
                "Authorization", samlHeader(new DateTime().plusMinutes(5)));
        // The access type is read from the header alone, before any authentication.
        assertEquals(AccessType.SAML, request.getAccessType());
        AuthPrincipal principal = AccessValidationTest.authenticate(configuration, request);
        assertEquals("user-7", principal.getSubject());
        assertEquals("tenant-3", principal.getTenantId());
    }

    @ParameterizedTest
    @MethodSource("rejectedExpiries")
    void expiredOrUnboundedAssertionIsRejected(DateTime notOnOrAfter) throws Exception {
        RequestDetails request = AccessValidationTest.request("GET", "/orders/42", null,
                "Authorization", samlHeader(notOnOrAfter));
        assertThrows(AuthenticationFilterValidationException.class,
                () -> AccessValidationTest.authenticate(configuration, request));
    }

    /**
     * One second in the past covers expiry, and null covers an assertion with no NotOnOrAfter at
     * all.
     */
    static Stream<DateTime> rejectedExpiries() {
        return Stream.of(new DateTime().minusSeconds(1), null);
    }
}
