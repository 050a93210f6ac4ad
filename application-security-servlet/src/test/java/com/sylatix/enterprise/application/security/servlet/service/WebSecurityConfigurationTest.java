/*
 * Runs the test application against a StubServer acting as policy server, and checks with MockMvc
 * how the library authenticates and authorizes requests. startPolicyServer generates a PKI with a
 * shell script, writes the service's policy file and starts the StubServer. The dynamic properties
 * then point the policy endpoint, key store and trust store at them. Tests attach the client
 * certificate as a request attribute and add a bearer token signed by the StubServer, then compare
 * the echoed principal or the JSON error body.
 */
package com.sylatix.enterprise.application.security.servlet.service;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.sylatix.enterprise.stubs.StubServer;

import java.io.InputStream;
import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Date;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERTaggedObject;
import org.bouncycastle.asn1.DERUTF8String;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.web.servlet.DelegatingFilterProxyRegistrationBean;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.ResultActions;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

/** The library's web security as a service gets it: policy and keys from the policy server (the stand-in). */
@SpringBootTest(classes = TestApplication.class, properties = {
    "application.namespace=test", "application.name=orders",
    "server.ssl.key-store-password=changeit", "server.ssl.key-store-type=PKCS12",
    "server.ssl.trust-store-password=changeit", "server.ssl.trust-store-type=PKCS12"})
@AutoConfigureMockMvc
class WebSecurityConfigurationTest {

    /** Group "buyers" may GET /orders and /admin; /ping is public. */
    private static final String POLICY = "{\"namespace\": \"test\", \"serviceName\": \"orders\", \"securityPolicy\": {\"sacl\": ["
        + "{\"gdn\": \"buyers\", \"ace\": [{\"resource\": \"/orders\", \"capabilities\": [\"GET\"]},"
        + " {\"resource\": \"/admin\", \"capabilities\": [\"GET\"]}]},"
        + "{\"gdn\": \"PUBLIC\", \"ace\": [{\"resource\": \"/ping\", \"capabilities\": [\"GET\"]}]}]},"
        + " \"clientData\": {\"clients\": []}}";

    // Static so the @BeforeAll method can fill it; it holds the generated PKI and the policy file.
    @TempDir
    static Path dir;
    static StubServer policyServer;
    static X509Certificate clientCertificate;

    @Autowired
    MockMvc mvc;

    @BeforeAll
    static void startPolicyServer() throws Exception {
        Path pki = dir.resolve("pki");
        // Runs the PKI script relative to the working directory, with its output in the test log;
        // a non-zero exit fails the class before the StubServer starts.
        assertThat(new ProcessBuilder("bash", "../stubs/pki.sh", pki.toString()).inheritIO().start().waitFor()).isZero();
        // The name test.orders.json repeats application.namespace and application.name, which
        // match namespace and serviceName inside POLICY.
        Files.writeString(dir.resolve("test.orders.json"), POLICY);
        policyServer = StubServer.start(0, pki, dir);
        try (InputStream in = Files.newInputStream(pki.resolve("example-service.crt"))) {
            clientCertificate = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in);
        }
    }

    @AfterAll
    static void stopPolicyServer() {
        policyServer.stop();
    }

    @DynamicPropertySource
    static void policyServer(DynamicPropertyRegistry registry) {
        // These are suppliers, so the values are read when the context resolves the properties and
        // can use the port and directory set up in startPolicyServer.
        registry.add("application.frameworks.security.policy.endpoint", () -> "localhost:" + policyServer.getPort());
        // The server's own key material, and the trust store it checks client certificates
        // against.
        registry.add("server.ssl.key-store", () -> dir.resolve("pki/example-service.p12").toString());
        registry.add("server.ssl.trust-store", () -> dir.resolve("pki/truststore.p12").toString());
    }

    @Test
    void systemTokenGrantedByPolicyIsAuthenticatedAndIdentityPropagated() throws Exception {
        // Subject {test}client and group buyers come back as the subject and ROLE_buyers, and the
        // x-client-identity value reappears at the end as the propagated identity token.
        mvc.perform(withCertificate(get("/orders")).header("Authorization", "Bearer " + systemToken("/orders"))
                .header("x-client-identity", "user-token"))
            .andExpect(status().isOk())
            .andExpect(content().string("{test}client [ROLE_buyers] user-token"));
    }

    @Test
    void securityFilterChainRunsFirst(@Autowired DelegatingFilterProxyRegistrationBean securityFilterChainRegistration) {
        // Integer.MIN_VALUE is the highest precedence, so the security filter runs ahead of any
        // filter with a larger order.
        assertThat(securityFilterChainRegistration.getOrder()).isEqualTo(Integer.MIN_VALUE);
    }

    @Test
    void publicPathPassesWithoutToken() throws Exception {
        // /ping belongs to the PUBLIC group of POLICY, so no token is needed and the principal
        // stays not_available with no roles.
        mvc.perform(withCertificate(get("/ping"))).andExpect(status().isOk()).andExpect(content().string("not_available []"));
    }

    @Test
    void clientCertificateWithOtherNameSanPasses() throws Exception {
        // A fresh self-signed certificate, valid for 3,600,000 ms (one hour), whose subject
        // alternative names hold an otherName entry beside a DNS name.
        KeyPair keyPair = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        X500Name name = new X500Name("CN=example-service");
        JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(name, BigInteger.ONE, new Date(),
            new Date(System.currentTimeMillis() + 3_600_000), name, keyPair.getPublic());
        builder.addExtension(Extension.subjectAlternativeName, false, new GeneralNames(new GeneralName[] {
            new GeneralName(GeneralName.otherName, new DERSequence(new ASN1Encodable[] {
                new ASN1ObjectIdentifier("1.3.6.1.4.1.311.20.2.3"), new DERTaggedObject(true, 0, new DERUTF8String("svc@example.com"))})),
            new GeneralName(GeneralName.dNSName, "localhost")}));
        X509Certificate certificate = new JcaX509CertificateConverter().getCertificate(
            builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(keyPair.getPrivate())));
        // Only the status counts: such a SAN must not break handling on the public path.
        mvc.perform(get("/ping").requestAttr("javax.servlet.request.X509Certificate", new X509Certificate[] {certificate}))
            .andExpect(status().isOk());
    }

    @Test
    void grantedRequestWithoutDemandedRoleIsForbidden() throws Exception {
        // The policy grants buyers GET on /admin, so the token passes. But admin demands ADMIN and
        // the token yields only ROLE_buyers, so method security answers 403.
        expectError(mvc.perform(withCertificate(get("/admin")).header("Authorization", "Bearer " + systemToken("/admin"))),
            403, "Forbidden");
    }

    /** The security customizer of the service that ignores /orders is neutralised, so each of these is refused. */
    @ParameterizedTest
    @CsvSource({
        "'',                     true,  401, Unauthorized",
        "Bearer /orders,         false, 401, Unauthorized",
        "Bearer /admin,          true,  401, Unauthorized",
        "'MCHTTPSAML \"saml\"',  true,  403, Forbidden"})
    void refusedWithJsonError(String authorization, boolean certificate, int status, String reason) throws Exception {
        MockHttpServletRequestBuilder request = get("/orders");
        // "Bearer " has seven characters, so "Bearer /admin" yields /admin and a fresh token for
        // that endpoint, which /orders refuses with 401. The empty row sends no Authorization
        // header, and the SAML row is sent as given.
        if (authorization.startsWith("Bearer ")) {
            request.header("Authorization", "Bearer " + systemToken(authorization.substring(7)));
        } else if (!authorization.isEmpty()) {
            request.header("Authorization", authorization);
        }
        expectError(mvc.perform(certificate ? withCertificate(request) : request), status, reason);
    }

    private static void expectError(ResultActions result, int status, String reason) throws Exception {
        // Source must equal application.name, orders; the reason code is read from the first error
        // entry.
        result.andExpect(status().is(status))
            .andExpect(jsonPath("$.Errors.Error[0].Source").value("orders"))
            .andExpect(jsonPath("$.Errors.Error[0].ReasonCode").value(reason));
    }

    private static MockHttpServletRequestBuilder withCertificate(MockHttpServletRequestBuilder request) {
        // This is the servlet attribute under which a container exposes the TLS client certificate
        // chain. MockMvc has no TLS, so the chain is set here directly.
        return request.requestAttr("javax.servlet.request.X509Certificate", new X509Certificate[] {clientCertificate});
    }

    /** A token as the token service issues it to the example service for GET on the endpoint. */
    private static String systemToken(String endpoint) throws Exception {
        // nbf is one second in the past, so the token is valid at once. aud names the service as
        // {test}orders, gdn gives the role buyers, and ept is the endpoint the token is issued
        // for.
        return policyServer.signJws("{\"iss\": \"/authorization/pdp\", \"sub\": \"{test}client\", \"aud\": \"{test}orders\","
            + " \"cid\": \"{test}client\", \"cdn\": \"CN=example-service\", \"gdn\": \"buyers\", \"act\": \"GET\","
            + " \"ept\": \"" + endpoint + "\", \"tid\": \"test\", \"scp\": \"\", \"nbf\": " + (System.currentTimeMillis() / 1000 - 1) + "}");
    }
}
