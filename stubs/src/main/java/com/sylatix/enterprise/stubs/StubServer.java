/*
 * Stand-in for the maker's platform servers that the library talks to, which can't be had here: the policy server
 * (security policies, signing keys, endpoint expressions), the token service and the sign-in services that issue user
 * tokens and SAML assertions. A plain JDK HTTPS server on localhost that wants (does not need) a client certificate.
 * Not part of the library.
 */
package com.sylatix.enterprise.stubs;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsParameters;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.TrustManagerFactory;

/**
 * Starts the stand-in: {@code java -cp ... com.sylatix.enterprise.stubs.StubServer <port> <pkiDir> <policyDir>}, or
 * {@link #start(int, Path, Path)} in-process. The PKI folder is the one made by {@code stubs/pki.sh}; the policy folder
 * holds one {@code {ns}.{name}.json} policy document per service, read on every request.
 */
public final class StubServer {

    static final ObjectMapper JSON = new ObjectMapper();
    static final String PASSWORD = "changeit";

    private static final Pattern POLICY = Pattern.compile("/api/policies/getActivePolicy/namespace/([^/]+)/servicename/([^/]+)");
    private static final Pattern EXPRESSIONS = Pattern.compile("/authorization/pap/expressions/namespace/([^/]+)/servicename/([^/]+)");

    private final Path policyDir;
    private final TokenService tokenService;
    private final SamlSignIn samlSignIn;
    private final HttpsServer server;
    private final ExecutorService executor;

    /** A response: status, content type and body, with extra headers. */
    record Reply(int status, String contentType, String body, Map<String, String> headers) {
        static Reply json(int status, Object body) throws IOException {
            return new Reply(status, "application/json", JSON.writeValueAsString(body), Map.of());
        }
    }

    private StubServer(int port, Path pkiDir, Path policyDir) throws Exception {
        this.policyDir = policyDir;
        this.tokenService = new TokenService(this::policy);
        this.samlSignIn = new SamlSignIn(pkiDir.resolve("saml-signer.p12"));
        this.server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(sslContext(pkiDir)) {
            @Override
            public void configure(HttpsParameters params) {
                SSLParameters parameters = getSSLContext().getDefaultSSLParameters();
                parameters.setWantClientAuth(true);
                params.setSSLParameters(parameters);
            }
        });
        server.createContext("/", this::handle);
        executor = Executors.newCachedThreadPool(runnable -> {
            Thread thread = new Thread(runnable, "stub-server");
            thread.setDaemon(true);
            return thread;
        });
        server.setExecutor(executor);
        server.start();
    }

    /**
     * Starts the stand-in on localhost.
     *
     * @param port      port to listen on, 0 for any free port (see {@link #getPort()})
     * @param pkiDir    folder made by {@code stubs/pki.sh} (localhost.p12, truststore.p12, saml-signer.p12)
     * @param policyDir folder of {@code {ns}.{name}.json} policy documents
     * @return the running stand-in
     * @throws Exception when the stores can't be read or the port can't be bound
     */
    public static StubServer start(int port, Path pkiDir, Path policyDir) throws Exception {
        return new StubServer(port, pkiDir, policyDir);
    }

    public static void main(String[] args) throws Exception {
        if (args.length != 3) {
            System.err.println("usage: StubServer <port> <pkiDir> <policyDir>");
            System.exit(2);
        }
        StubServer stub = start(Integer.parseInt(args[0]), Path.of(args[1]), Path.of(args[2]));
        Runtime.getRuntime().addShutdownHook(new Thread(stub::stop));
        System.out.println("Stand-in listening on https://localhost:" + stub.getPort() + " (policies from " + args[2] + ")");
        Thread.currentThread().join();
    }

    /** @return the port the stand-in listens on */
    public int getPort() {
        return server.getAddress().getPort();
    }

    /** Stops the stand-in. */
    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    /**
     * Signs a JSON claims set with the published key, as {@code POST /signin/jws} does.
     *
     * @param claimsJson JSON claims; iat, exp and jti are added when missing
     * @return the compact JWS
     * @throws Exception when the claims can't be parsed
     */
    public String signJws(String claimsJson) throws Exception {
        return tokenService.signClaims(claimsJson);
    }

    /**
     * Makes a signed SAML assertion, as {@code POST /signin/saml} does.
     *
     * @param requestJson JSON {subject, tenant, memberships[], validSeconds (optional, default 600)}
     * @return base64 of the gzip of the assertion
     * @throws Exception when the assertion can't be built or signed
     */
    public String samlAssertion(String requestJson) throws Exception {
        return samlSignIn.assertion(JSON.readTree(requestJson));
    }

    private static SSLContext sslContext(Path pkiDir) throws Exception {
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(load(pkiDir.resolve("localhost.p12")), PASSWORD.toCharArray());
        TrustManagerFactory trustManagers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trustManagers.init(load(pkiDir.resolve("truststore.p12")));
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keyManagers.getKeyManagers(), trustManagers.getTrustManagers(), null);
        return context;
    }

    static KeyStore load(Path p12) throws Exception {
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(p12)) {
            store.load(in, PASSWORD.toCharArray());
        }
        return store;
    }

    /** The policy document of a service, or null when there is none. */
    JsonNode policy(String namespace, String name) {
        Path file = policyDir.resolve(namespace + "." + name + ".json");
        try {
            return Files.isRegularFile(file) ? JSON.readTree(file.toFile()) : null;
        } catch (IOException e) {
            throw new IllegalStateException("Unreadable policy " + file, e);
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            Reply reply;
            try {
                reply = route(exchange);
            } catch (Exception e) {
                reply = Reply.json(500, Map.of("error", String.valueOf(e)));
            }
            byte[] body = reply.body().getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", reply.contentType());
            reply.headers().forEach(exchange.getResponseHeaders()::set);
            exchange.sendResponseHeaders(reply.status(), body.length == 0 ? -1 : body.length);
            exchange.getResponseBody().write(body);
        }
    }

    private Reply route(HttpExchange exchange) throws Exception {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        Matcher policyPath = POLICY.matcher(path);
        Matcher expressionPath = EXPRESSIONS.matcher(path);
        if ("GET".equals(method) && policyPath.matches()) {
            JsonNode policy = policy(policyPath.group(1), policyPath.group(2));
            return policy == null ? Reply.json(404, Map.of("error", "no policy")) : Reply.json(200, policy);
        }
        if ("GET".equals(method) && expressionPath.matches()) {
            JsonNode policy = policy(expressionPath.group(1), expressionPath.group(2));
            return policy == null ? Reply.json(404, Map.of("error", "no policy")) : Reply.json(200, expressions(policy));
        }
        if ("GET".equals(method) && "/api/publicKey/JWT".equals(path)) {
            return Reply.json(200, tokenService.publicKeys());
        }
        if ("POST".equals(method) && "/authorization/pdp/token".equals(path)) {
            return tokenService.token(JSON.readTree(exchange.getRequestBody()), clientDn(exchange));
        }
        if ("POST".equals(method) && "/signin/jws".equals(path)) {
            return new Reply(200, "text/plain", tokenService.signClaims(body(exchange)), Map.of());
        }
        if ("POST".equals(method) && "/signin/saml".equals(path)) {
            return new Reply(200, "text/plain", samlSignIn.assertion(JSON.readTree(exchange.getRequestBody())), Map.of());
        }
        return Reply.json(404, Map.of("error", "no such endpoint: " + method + " " + path));
    }

    /** Endpoint expressions of a policy: each resource of its sacl with the union of its capabilities. */
    private static ObjectNode expressions(JsonNode policy) {
        Map<String, Set<String>> methods = new LinkedHashMap<>();
        for (JsonNode controller : policy.path("securityPolicy").path("sacl")) {
            for (JsonNode entity : controller.path("ace")) {
                Set<String> resourceMethods = methods.computeIfAbsent(entity.path("resource").asText(), r -> new LinkedHashSet<>());
                entity.path("capabilities").forEach(capability -> resourceMethods.add(capability.asText()));
            }
        }
        ObjectNode response = JSON.createObjectNode();
        methods.forEach((resource, verbs) -> {
            ObjectNode expression = response.withArray("expressionList").addObject().put("resource", resource);
            verbs.forEach(expression.putArray("methods")::add);
        });
        if (!response.has("expressionList")) {
            response.putArray("expressionList");
        }
        return response;
    }

    /** Subject DN of the caller's client certificate, in the form the library reads it (getSubjectDN().getName()). */
    @SuppressWarnings("deprecation")
    private static String clientDn(HttpExchange exchange) {
        try {
            return ((X509Certificate) ((HttpsExchange) exchange).getSSLSession().getPeerCertificates()[0]).getSubjectDN().getName();
        } catch (SSLPeerUnverifiedException e) {
            return null;
        }
    }

    private static String body(HttpExchange exchange) throws IOException {
        return new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    }
}
