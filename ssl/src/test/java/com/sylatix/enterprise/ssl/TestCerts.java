/*
 * Generates one RSA key pair and one self-signed certificate per instance, and writes them into a
 * caller-given folder as a PKCS12 file or a PEM file. config turns SSLProperties into an SslConfig
 * through SSLPropertiesUtil. Tests use DN and ALIAS to check the handshake peer and the warning
 * text.
 */
package com.sylatix.enterprise.ssl;

import com.sylatix.enterprise.ssl.properties.SSLProperties;
import com.sylatix.enterprise.ssl.util.SSLPropertiesUtil;

import java.io.OutputStream;
import java.io.Writer;
import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.time.Duration;
import java.time.Instant;
import java.util.Date;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.openssl.jcajce.JcaPEMWriter;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

/** Makes the test key pairs, certificates and stores in a temporary folder. */
public final class TestCerts {

    public static final String DN = "CN=test-client";
    public static final String ALIAS = "client";

    public final KeyPair keys;
    public final X509Certificate cert;

    /**
     * Issuer and subject are both DN, so the certificate is self-signed. It is valid for the 365
     * days before notAfter, so a notAfter in the past gives an already expired certificate.
     */
    public TestCerts(Instant notAfter) throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        keys = generator.generateKeyPair();
        X500Name name = new X500Name(DN);
        cert = new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(name,
                BigInteger.valueOf(System.nanoTime()), Date.from(notAfter.minus(Duration.ofDays(365))),
                Date.from(notAfter), name, keys.getPublic())
                .build(new JcaContentSignerBuilder("SHA256withRSA").build(keys.getPrivate())));
    }

    public Path pkcs12(Path dir, String password) throws Exception {
        KeyStore store = KeyStore.getInstance("PKCS12");
        // load(null, null) sets up an empty store, which must happen before entries can be set.
        store.load(null, null);
        // The private key entry is protected with the same password as the store.
        store.setKeyEntry(ALIAS, keys.getPrivate(), password.toCharArray(), new Certificate[] { cert });
        // createTempFile picks a new unique name in dir on each call, so earlier stores are never
        // overwritten.
        Path file = Files.createTempFile(dir, "store", ".p12");
        try (OutputStream out = Files.newOutputStream(file)) {
            store.store(out, password.toCharArray());
        }
        return file;
    }

    public Path pem(Path dir) throws Exception {
        Path file = Files.createTempFile(dir, "store", ".pem");
        // Closes the PEM writer before the file writer, flushing it first. The file holds the
        // certificate, then the unencrypted private key.
        try (Writer out = Files.newBufferedWriter(file); JcaPEMWriter pem = new JcaPEMWriter(out)) {
            pem.writeObject(cert);
            pem.writeObject(keys.getPrivate());
        }
        return file;
    }

    /** Builds the SslConfig from the properties the way the library's SSL beans do. */
    public static SslConfig config(SSLProperties properties) {
        SslConfig.SslConfigBuilder builder = SslConfig.builder();
        builder.protocol(properties.getProtocol());
        // The locations come from getKeyStoreClean and getTrustStoreClean, so a file: prefix, as
        // in SslServiceTest, is stripped before the util reads them.
        SSLPropertiesUtil.setKeystoreValues(properties, builder, properties.getKeyStoreClean());
        SSLPropertiesUtil.setTruststoreValues(properties, builder, properties.getTrustStoreClean());
        return builder.build();
    }
}
