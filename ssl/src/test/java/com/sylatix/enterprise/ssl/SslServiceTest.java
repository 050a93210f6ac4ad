/*
 * Tests SslService against stores that TestCerts makes at run time. A context built from a usable
 * key and trust store must be a TLSv1.2 context of its own that completes a mutual-TLS handshake
 * over loopback. A key store that cannot be opened must yield the JVM default context, and an
 * unknown store type must make the certificate check report false. One certificate is made for the
 * whole class, and each store case writes a fresh file into the shared temporary folder.
 */
package com.sylatix.enterprise.ssl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.sylatix.enterprise.ssl.properties.SSLProperties;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.nio.file.Path;
import java.security.cert.X509Certificate;
import java.time.Duration;
import java.time.Instant;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Stream;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.Arguments;
import org.junit.jupiter.params.provider.MethodSource;
import org.junit.jupiter.params.provider.NullSource;
import org.junit.jupiter.params.provider.ValueSource;

class SslServiceTest {

    @TempDir
    static Path dir;

    /**
     * One self-signed certificate, valid 90 days from class start, used as both key entry and
     * trusted entry at both ends.
     */
    static TestCerts certs;

    @BeforeAll
    static void makeCertificate() throws Exception {
        certs = new TestCerts(Instant.now().plus(Duration.ofDays(90)));
    }

    static Stream<Arguments> stores() throws Exception {
        return Stream.of(
                // PKCS12 given as a file: location, picked by client alias
                Arguments.of("file:" + certs.pkcs12(dir, "secret"), "PKCS12", "SUN", "secret", TestCerts.ALIAS),
                // the password read from a Base64 environment variable that the setting names
                Arguments.of(certs.pkcs12(dir, "secret").toString(), "PKCS12", "SUN", "SSL_TEST_PASSWORD", null),
                // PEM key store needs no password; the trust store still takes one
                Arguments.of(certs.pem(dir).toString(), "PEM", "PEM", null, null));
    }

    @ParameterizedTest
    @MethodSource("stores")
    void contextFromStoreDoesMutualTls(String location, String type, String provider, String password, String alias)
            throws Exception {
        SSLProperties properties = properties(location, type, provider, password);
        // The trust store is the key store's own file, so each end trusts the single self-signed
        // certificate; its password is "secret" even in the PEM case.
        properties.setTrustStore(location);
        properties.setTrustStorePassword("secret");
        // Names the store's only entry in the first case and is null in the others.
        properties.setClientAlias(alias);

        SSLContext context = SslService.getInstance().createSslContext(TestCerts.config(properties));

        // Identity check: the fallback test shows an unusable store returns
        // SSLContext.getDefault() itself, so a different object shows the configured stores were
        // used.
        assertNotSame(SSLContext.getDefault(), context);
        assertEquals("TLSv1.2", context.getProtocol());
        // Both ends present the same certificate, so the server subject the client sees equals
        // TestCerts.DN.
        assertEquals(TestCerts.DN, handshake(context));
    }

    @ParameterizedTest
    @NullSource
    @ValueSource(strings = "wrong")
    void unusableKeyStoreFallsBackToDefaultContext(String password) throws Exception {
        // A null or wrong password cannot open a store written with "secret"; no trust store is
        // set here.
        SSLProperties properties = properties(certs.pkcs12(dir, "secret").toString(), "PKCS12", "SUN", password);

        assertSame(SSLContext.getDefault(), SslService.getInstance().createSslContext(TestCerts.config(properties)));
    }

    @Test
    void certificateCheckWithUnknownStoreTypeFails() throws Exception {
        SSLProperties properties = properties(certs.pkcs12(dir, "secret").toString(), "NOPE", "SUN", "secret");

        // NOPE is no KeyStore type, so loading fails, and the check must report false rather than
        // throw.
        assertFalse(SslService.getInstance().verifyCertificateState(TestCerts.config(properties), 15));
    }

    /**
     * Gives the key and trust stores the same type and provider; callers set the trust store
     * location and password.
     */
    private static SSLProperties properties(String location, String type, String provider, String password) {
        SSLProperties properties = new SSLProperties();
        properties.setKeyStore(location);
        properties.setKeyStoreType(type);
        properties.setKeyStoreProvider(provider);
        properties.setKeyStorePassword(password);
        properties.setTrustStoreType(type);
        properties.setTrustStoreProvider(provider);
        return properties;
    }

    /** Both ends use the context and require the client certificate; returns the server's subject. */
    private static String handshake(SSLContext context) throws Exception {
        InetAddress loopback = InetAddress.getLoopbackAddress();
        // Port 0 takes any free port, with a backlog of 1, bound to loopback only.
        try (SSLServerSocket server = (SSLServerSocket) context.getServerSocketFactory().createServerSocket(0, 1, loopback)) {
            // With client auth required, the handshake fails unless the context's key manager
            // presents a certificate the trust manager accepts.
            server.setNeedClientAuth(true);
            // accept() gives up after 10 seconds, so a client that never connects cannot hang the
            // test.
            server.setSoTimeout(10_000);
            CompletableFuture<Void> serverSide = CompletableFuture.runAsync(() -> {
                try (SSLSocket socket = (SSLSocket) server.accept()) {
                    socket.startHandshake();
                    // Blocks until the client closes, keeping the server end open while the client
                    // reads the session.
                    socket.getInputStream().read();
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
            });
            try (SSLSocket client = (SSLSocket) context.getSocketFactory().createSocket(loopback, server.getLocalPort())) {
                client.startHandshake();
                return ((X509Certificate) client.getSession().getPeerCertificates()[0]).getSubjectX500Principal().getName();
            } finally {
                // Runs after the client socket has closed, which ends the server's read; a
                // server-side exception resurfaces here as a CompletionException and fails the
                // test.
                serverSide.join();
            }
        }
    }
}
