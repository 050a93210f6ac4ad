/*
 * Boots the auto-configured application against one HTTPS server on a random localhost port, which
 * acts as the token service, the policy server and the target. startServer makes a throwaway
 * self-signed key with the JDK's keytool and serves three contexts. properties() points the token
 * host, the policy endpoint and each ns.<service> route at that server. Token-request bodies are
 * kept in static lists that outlive single tests, so each test uses its own service name and reads
 * only its own entries through tokenRequests. The nested class runs a second context with the
 * cache turned off.
 */
package com.sylatix.enterprise.secure.request.rest.template;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import com.sylatix.enterprise.secure.request.core.exceptions.InvalidURIException;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.Base64;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.Adler32;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Nested;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.SpringBootConfiguration;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.web.client.RestTemplateBuilder;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.test.context.TestPropertySource;

/**
 * Outbound requests of a RestTemplate from Spring's RestTemplateBuilder, against an in-test HTTPS server standing for
 * the token service, the policy server's expression endpoint and the target service.
 */
@SpringBootTest(classes = SecureRequestFlowTest.App.class, webEnvironment = SpringBootTest.WebEnvironment.NONE,
    properties = {"application.namespace=consumer-ns", "application.name=consumer",
        "application.frameworks.token.endpoint=/token"})
class SecureRequestFlowTest {

    @SpringBootConfiguration
    @EnableAutoConfiguration
    static class App {
    }

    // keytool stores the PKCS12 key under the store password, so store and key are both opened
    // with this one value.
    private static final String PASSWORD = "changeit";
    // Written on the server's handler thread and read on the test thread, hence copy-on-write
    // lists.
    private static final List<String> TOKEN_REQUESTS = new CopyOnWriteArrayList<>();
    private static final List<String> ISSUED_TOKENS = new CopyOnWriteArrayList<>();
    private static HttpsServer server;
    private static String keyStore;

    @Autowired
    private RestTemplateBuilder restTemplateBuilder;

    @BeforeAll
    static void startServer(@TempDir Path dir) throws Exception {
        keyStore = dir.resolve("tls.p12").toString();
        // SAN=dns:localhost lets hostname verification pass for the 'localhost' URLs. waitFor
        // blocks until the key store file exists, before it is loaded below.
        new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(), "-genkeypair",
            "-alias", "tls", "-keyalg", "RSA", "-dname", "CN=localhost", "-ext", "SAN=dns:localhost", "-validity", "2",
            "-storetype", "PKCS12", "-keystore", keyStore, "-storepass", PASSWORD).inheritIO().start().waitFor();
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keyStore)) {
            store.load(in, PASSWORD.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(store, PASSWORD.toCharArray());
        SSLContext sslContext = SSLContext.getInstance("TLS");
        sslContext.init(kmf.getKeyManagers(), null, null);

        // Port 0 lets the system pick a free port, read back through host(); backlog 0 means the
        // system default.
        server = HttpsServer.create(new InetSocketAddress("localhost", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(sslContext));
        server.createContext("/token", SecureRequestFlowTest::token);
        // Contexts match by path prefix, so every expression lookup, whatever namespace and name
        // it carries, gets the single expression '/hello/{id}' for GET and POST.
        server.createContext("/authorization/pap/expressions/", exchange -> reply(exchange, 200,
            "{\"expressionList\":[{\"resource\":\"/hello/{id}\",\"methods\":[\"GET\",\"POST\"]}]}"));
        // Echoes the Authorization header, or 'none' when there is none, so tests can see which
        // token reached the target.
        server.createContext("/hello", exchange -> reply(exchange, 200,
            Optional.ofNullable(exchange.getRequestHeaders().getFirst("Authorization")).orElse("none")));
        server.start();
    }

    @AfterAll
    static void stopServer() {
        server.stop(0);
    }

    @DynamicPropertySource
    static void properties(DynamicPropertyRegistry registry) {
        registry.add("application.frameworks.token.host", () -> "https://" + host());
        registry.add("application.frameworks.security.policy.endpoint", SecureRequestFlowTest::host);
        // Each service name a test uses gets an mc route to the server.
        for (String service : List.of("svc", "long", "short", "denied", "uncached")) {
            registry.add("ns." + service, () -> "mc://" + host());
        }
        // The generated file serves as both key and trust store, so the client can trust the
        // server's self-signed certificate.
        for (String store : List.of("key-store", "trust-store")) {
            registry.add("server.ssl." + store, () -> keyStore);
            registry.add("server.ssl." + store + "-password", () -> PASSWORD);
        }
    }

    @Test
    void mcRequestCarriesBearerTokenFromTokenService() {
        String answer = restTemplateBuilder.build().getForObject("mc://ns/svc/hello/42", String.class);

        // The target echoes the header, and the token for this call is the one issued most
        // recently.
        assertThat(answer).isEqualTo("Bearer " + ISSUED_TOKENS.get(ISSUED_TOKENS.size() - 1));
        // Exactly one token-service call is expected. Its body carries the matched expression, the
        // concrete path, the method, and the consumer namespace from application.namespace.
        assertThat(tokenRequests("svc")).singleElement().asString().contains("\"uriExpression\":\"/hello/{id}\"",
            "\"resource\":\"/hello/42\"", "\"action\":\"GET\"", "\"consumerNamespace\":\"consumer-ns\"");
    }

    // 'long' tokens expire in an hour and are reused, so two calls fetch one token. 'short' tokens
    // expire in 30 s, inside the minute before expiry when the cache drops them, so each call
    // fetches a new token; distinct jti values then make the two answers differ.
    @ParameterizedTest
    @CsvSource({"long, 1", "short, 2"})
    void tokenIsReusedUntilAMinuteBeforeItExpires(String service, int tokenServiceCalls) {
        var restTemplate = restTemplateBuilder.build();
        String first = restTemplate.getForObject("mc://ns/" + service + "/hello/1", String.class);
        String second = restTemplate.getForObject("mc://ns/" + service + "/hello/2", String.class);

        assertThat(tokenRequests(service)).hasSize(tokenServiceCalls);
        assertThat(first.equals(second)).isEqualTo(tokenServiceCalls == 1);
    }

    @Test
    void declinedTokenSendsNoAuthorizationHeader() {
        // A 401 DECLINED reply still lets the request through without the header, and the token is
        // asked for exactly once.
        assertThat(restTemplateBuilder.build().getForObject("mc://ns/denied/hello/1", String.class)).isEqualTo("none");
        assertThat(tokenRequests("denied")).hasSize(1);
    }

    @Test
    void httpsRequestPassesUnchangedWithoutToken() {
        // Counted before the call, since earlier tests may already have recorded token requests.
        int tokenServiceCalls = TOKEN_REQUESTS.size();

        assertThat(restTemplateBuilder.build().getForObject("https://" + host() + "/hello/1", String.class))
            .isEqualTo("none");
        assertThat(TOKEN_REQUESTS).hasSize(tokenServiceCalls);
    }

    @Test
    void otherSchemeIsRejected() {
        var restTemplate = restTemplateBuilder.build();

        // The ftp scheme is rejected before any request is sent.
        assertThatThrownBy(() -> restTemplate.getForObject("ftp://ns/svc/hello/1", String.class))
            .isInstanceOf(InvalidURIException.class).hasMessageStartingWith("AF-ASR-0001");
    }

    // The different property makes Spring build a separate context, in which the token cache is
    // disabled.
    @Nested
    @TestPropertySource(properties = "application.frameworks.cache.enabled=false")
    class WithoutCache {

        @Autowired
        private RestTemplateBuilder uncachedRestTemplateBuilder;

        @Test
        void everyRequestFetchesAToken() {
            var restTemplate = uncachedRestTemplateBuilder.build();
            restTemplate.getForObject("mc://ns/uncached/hello/1", String.class);
            restTemplate.getForObject("mc://ns/uncached/hello/1", String.class);

            // Two identical requests give two token-service calls when nothing is cached.
            assertThat(tokenRequests("uncached")).hasSize(2);
        }
    }

    private static String host() {
        return "localhost:" + server.getAddress().getPort();
    }

    private static List<String> tokenRequests(String service) {
        // Bodies name the service as '{ns}' plus its name followed by a quote; the quote keeps one
        // name from matching a longer name that starts with it.
        return TOKEN_REQUESTS.stream().filter(request -> request.contains("{ns}" + service + '"')).toList();
    }

    /**
     * Token service: DECLINED (401) for the service 'denied', otherwise a token expiring in 30 s for 'short' and
     * in an hour for the others.
     */
    private static void token(HttpExchange exchange) throws IOException {
        String request = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        TOKEN_REQUESTS.add(request);
        if (request.contains("{ns}denied")) {
            reply(exchange, 401, "{\"decision\":\"DECLINED\"}");
            return;
        }
        // Expiry in epoch seconds: now plus 30 for 'short', plus 3600 otherwise.
        long expiry = System.currentTimeMillis() / 1000 + (request.contains("{ns}short") ? 30 : 3600);
        Base64.Encoder encoder = Base64.getUrlEncoder().withoutPadding();
        // Three base64url parts joined by dots; the random jti makes every token distinct, while
        // the third part is fixed.
        String token = encoder.encodeToString("{\"alg\":\"HS256\"}".getBytes(StandardCharsets.UTF_8)) + '.'
            + encoder.encodeToString(("{\"exp\":" + expiry + ",\"jti\":\"" + UUID.randomUUID() + "\"}")
            .getBytes(StandardCharsets.UTF_8)) + ".c2ln";
        ISSUED_TOKENS.add(token);
        Adler32 checksum = new Adler32();
        checksum.update(token.getBytes(StandardCharsets.UTF_8));
        // maxAge is 3600 for every token, so 'short' and 'long' differ only in their exp claim.
        // checkSum is the Adler-32 value of the token text.
        reply(exchange, 200, "{\"decision\":\"APPROVED\",\"token\":\"" + token + "\",\"maxAge\":3600,\"checkSum\":"
            + checksum.getValue() + '}');
    }

    private static void reply(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json");
        // The exact body length is sent before the bytes, and close ends the exchange.
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }
}
