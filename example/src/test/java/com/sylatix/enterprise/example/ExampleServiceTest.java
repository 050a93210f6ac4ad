/*
 * Starts the example service on a random HTTPS port and drives it with mutual-TLS clients, with
 * one StubServer acting as policy server, token service and sign-in service. The @BeforeAll method
 * generates the PKI, starts the StubServer with the policies under ../stubs/policies and builds
 * one client per key store. The dynamic properties hand the PKI directory and the StubServer's
 * address to the service. Tests build bearer tokens, J2S tokens and SAML assertions through the
 * StubServer, call the service, and read the principal, authorities or error from the JSON answer.
 */
package com.sylatix.enterprise.example;

import static org.assertj.core.api.Assertions.assertThat;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sylatix.enterprise.stubs.StubServer;

import java.io.InputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.web.server.LocalServerPort;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

/**
 * The example service over HTTPS as its callers reach it, with the stand-in as policy server, token service and
 * sign-in services; each caller presents a client certificate of the stand-in's test PKI.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class ExampleServiceTest {

    private static final ObjectMapper JSON = new ObjectMapper();

    /**
     * Receives the generated PKI; the clients load their key stores from it, and the service finds
     * it through PKI_DIR.
     */
    @TempDir
    static Path pki;
    static StubServer stub;
    /**
     * mTLS clients that present the example-service and vendor-acme certificates respectively.
     */
    static HttpClient exampleService;
    static HttpClient vendorAcme;

    @LocalServerPort
    int port;

    @BeforeAll
    static void startStandIn() throws Exception {
        // Generates the PKI into pki; a non-zero exit fails the class before anything else starts.
        assertThat(new ProcessBuilder("bash", "../stubs/pki.sh", pki.toString()).inheritIO().start().waitFor()).isZero();
        stub = StubServer.start(0, pki, Path.of("../stubs/policies"));
        exampleService = client("example-service.p12");
        vendorAcme = client("vendor-acme.p12");
    }

    @AfterAll
    static void stopStandIn() {
        stub.stop();
    }

    @DynamicPropertySource
    static void standIn(DynamicPropertyRegistry registry) {
        // Suppliers, read when the context resolves the properties, hand the PKI directory and the
        // StubServer's address to the service's configuration.
        registry.add("PKI_DIR", pki::toString);
        registry.add("POLICY_SERVER", () -> "localhost:" + stub.getPort());
    }

    /** User token (issuer Mastercard), gateway token (cid without namespace) and J2S form of a system token. */
    @ParameterizedTest
    @CsvSource({"user, USER_JWS, alice, ROLE_ADMIN", "gateway, JWS, gateway-user, ROLE_demo-callers",
        "j2s, JWS, {demo}example-service, ROLE_demo-callers"})
    void bearerTokensAreAuthenticated(String kind, String accessType, String subject, String role) throws Exception {
        String authorization;
        if ("user".equals(kind)) {
            authorization = "Bearer " + userToken();
        } else if ("gateway".equals(kind)) {
            // A gateway token whose cid gateway-client has no {namespace} prefix; the test expects
            // it back as the principal's userIdentity.
            authorization = "Bearer " + stub.signJws(claims("{\"iss\": \"/authorization/pdp\", \"sub\": \"gateway-user\","
                + " \"aud\": \"{demo}example-service\", \"cid\": \"gateway-client\", \"cdn\": \"CN=example-service\","
                + " \"gdn\": \"demo-callers\", \"act\": \"GET\", \"ept\": \"/hello\", \"tid\": \"demo\", \"scp\": \"\""));
        } else {
            // A compact JWS splits at the dots into header, payload and signature. The J2SBearer
            // body carries the same three parts, unchanged, under protectedHeader, payload and
            // signature.
            String[] jws = systemToken("/hello").split("\\.");
            authorization = "J2SBearer {\"payload\": \"" + jws[1] + "\", \"accessSignature\": {\"protectedHeader\": \""
                + jws[0] + "\", \"signature\": \"" + jws[2] + "\"}}";
        }
        JsonNode body = json(get(exampleService, "/hello", 200, "Authorization", authorization));
        assertThat(body.at("/principal/accessType").asText()).isEqualTo(accessType);
        assertThat(body.at("/principal/subject").asText()).isEqualTo(subject);
        assertThat(body.get("authorities").toString()).contains(role);
        if ("gateway".equals(kind)) {
            assertThat(body.at("/principal/userIdentity").asText()).isEqualTo("gateway-client");
        }
    }

    /** The signed assertion of the sign-in service, in the Authorization header or the WebSEAL header. */
    @ParameterizedTest
    @CsvSource(delimiter = '|', value = {"Authorization|MCHTTPSAML \"%s\"", "MCWSSAML|%s"})
    void samlAssertionIsAuthenticatedWithItsMemberships(String header, String format) throws Exception {
        // The StubServer signs an assertion whose ADMIN membership must become the only authority,
        // ROLE_ADMIN, and whose tenant t2 must become tenantId.
        String assertion = stub.samlAssertion("{\"subject\": \"bob\", \"tenant\": \"t2\", \"memberships\": [\"ADMIN\"]}");
        // Row one wraps the assertion in quotes after the MCHTTPSAML scheme in Authorization; row
        // two sends it bare in the MCWSSAML header.
        JsonNode body = json(get(exampleService, "/admin", 200, header, String.format(format, assertion)));
        assertThat(body.at("/principal/subject").asText()).isEqualTo("bob");
        assertThat(body.at("/principal/tenantId").asText()).isEqualTo("t2");
        assertThat(body.get("authorities").toString()).isEqualTo("[\"ROLE_ADMIN\"]");
    }

    @Test
    void vendorCertificateAloneReachesOnlyWhatItsGroupIsGranted() throws Exception {
        // There is no Authorization header, so the certificate alone yields an MTLS principal
        // named by the certificate's DN.
        JsonNode body = json(get(vendorAcme, "/hello", 200));
        assertThat(body.at("/principal/accessType").asText()).isEqualTo("MTLS");
        assertThat(body.at("/principal/clientDn").asText()).isEqualTo("CN=vendor-acme");

        // The same certificate on /call is refused with 401, so its group is not granted /call.
        assertThat(json(get(vendorAcme, "/call", 401)).at("/Errors/Error/0/ReasonCode").asText()).isEqualTo("Unauthorized");
    }

    /** The service calls itself through mc://: a token of the token service, and the caller's user token carried on. */
    @Test
    void outboundCallCarriesTokenAndCallersIdentity() throws Exception {
        JsonNode body = json(get(exampleService, "/call", 200, "Authorization", "Bearer " + userToken()));
        assertThat(body.at("/principal/subject").asText()).isEqualTo("alice");
        assertThat(body.at("/principal/systemIdentity").asText()).isEqualTo("{demo}example-service");
        // The system token's role comes first, then the role from the caller's user token.
        assertThat(body.get("authorities").toString()).isEqualTo("[\"ROLE_demo-callers\",\"ROLE_ADMIN\"]");

        // without a user identity the system token lacks ADMIN: the 403 of the callee comes back through the advice
        JsonNode error = json(get(exampleService, "/call?path=admin", 409, "Authorization", "Bearer " + systemToken("/call")));
        assertThat(error.at("/Errors/Error/0/Source").asText()).isEqualTo("example-service");
        // Source names this service, not the callee, and the description ends with the callee path
        // and the status it answered.
        assertThat(error.at("/Errors/Error/0/Description").asText()).endsWith("/admin answered 403");
    }

    private String get(HttpClient client, String path, int status, String... headers) throws Exception {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create("https://localhost:" + port + path));
        // HttpRequest.Builder.headers rejects an empty argument list, so it is called only when
        // headers are given, as name, value pairs.
        if (headers.length > 0) {
            request.headers(headers);
        }
        HttpResponse<String> response = client.send(request.build(), HttpResponse.BodyHandlers.ofString());
        // The body serves as the assertion description, so a wrong status prints the error body.
        assertThat(response.statusCode()).as(response.body()).isEqualTo(status);
        return response.body();
    }

    private static JsonNode json(String body) throws Exception {
        return JSON.readTree(body);
    }

    /** Claims with the not-before time that the sign-in service leaves to its caller. */
    private static String claims(String openClaims) {
        // Closes the object that openClaims leaves open: {"sub": "x" becomes {"sub": "x", "nbf":
        // N}, where N is the current epoch second truncated by integer division.
        return openClaims + ", \"nbf\": " + System.currentTimeMillis() / 1000 + "}";
    }

    private static String userToken() throws Exception {
        // A subject with grp ADMIN and tenant t1; the bearer test expects this issuer to be
        // reported as USER_JWS with ROLE_ADMIN.
        return stub.signJws(claims("{\"iss\": \"Mastercard\", \"sub\": \"alice\", \"cdn\": \"CN=example-service\","
            + " \"grp\": [\"ADMIN\"], \"tenant\": \"t1\""));
    }

    /** A system token for GET on the path, from the stand-in's token endpoint as the example service asks for it. */
    private static String systemToken(String path) throws Exception {
        // Asks for GET on the path for consumer demo/example-service; the same path fills both
        // uriExpression and resource.
        String request = JSON.writeValueAsString(Map.of("consumerNamespace", "demo", "consumerName", "example-service",
            "service", "{demo}example-service", "action", "GET", "uriExpression", path, "resource", path));
        // Sent with the exampleService client, so the token endpoint sees the example-service
        // certificate; the status is not checked before the token field is read.
        HttpResponse<String> response = exampleService.send(HttpRequest.newBuilder(
                URI.create("https://localhost:" + stub.getPort() + "/authorization/pdp/token"))
            .POST(HttpRequest.BodyPublishers.ofString(request)).build(), HttpResponse.BodyHandlers.ofString());
        return json(response.body()).get("token").asText();
    }

    /**
     * Pairs the given key store, which presents the client certificate, with truststore.p12 of the
     * same PKI; passing null lets SSLContext use its default randomness.
     */
    private static HttpClient client(String keyStore) throws Exception {
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(load(keyStore), "changeit".toCharArray());
        TrustManagerFactory trustManagers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trustManagers.init(load("truststore.p12"));
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keyManagers.getKeyManagers(), trustManagers.getTrustManagers(), null);
        return HttpClient.newBuilder().sslContext(context).build();
    }

    private static KeyStore load(String file) throws Exception {
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(pki.resolve(file))) {
            store.load(in, "changeit".toCharArray());
        }
        return store;
    }
}
