/*
 * Starts the security auto-configuration in test application contexts and checks what start-up
 * produces. A web service whose policy cannot be downloaded is refused with an initialization
 * error. A disabled configuration defines none of the security beans. A non-web context starts
 * without a RemoteSynchronizer even when a policy endpoint is set.
 */
package com.sylatix.enterprise.application.security.core.config;

import static org.assertj.core.api.Assertions.assertThat;

import com.sylatix.enterprise.application.security.core.exception.ApplicationSecurityInitializationException;
import com.sylatix.enterprise.application.security.core.sync.RemoteSynchronizer;

import java.io.OutputStream;
import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.util.Date;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.boot.autoconfigure.AutoConfigurations;
import org.springframework.boot.test.context.runner.ApplicationContextRunner;
import org.springframework.boot.test.context.runner.WebApplicationContextRunner;

/**
 * Start-up of the security configuration of a web service.
 */
class SecurityConfigurationTest {

    /**
     * Every web test starts from this runner, which supplies the service namespace and name; each
     * test adds its own properties on a new runner, so one test's values never reach another.
     */
    private final WebApplicationContextRunner runner = new WebApplicationContextRunner()
            .withConfiguration(AutoConfigurations.of(SecurityConfiguration.class, AccessValidatorConfiguration.class))
            .withPropertyValues("application.namespace=ns", "application.name=orders");

    @Test
    void startupIsRefusedWhenThePolicyCannotBeHad(@TempDir Path dir) throws Exception {
        // A fresh RSA key pair and a certificate valid for 3_600_000 ms, one hour from now, give
        // the service a key store to start with.
        KeyPair keyPair = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        X500Name name = new X500Name("CN=orders");
        // Issuer and subject are the same name, and the certificate is signed with its own private
        // key, so it is self-signed with serial number one.
        Certificate certificate = new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(
                name, BigInteger.ONE, new Date(), new Date(System.currentTimeMillis() + 3_600_000), name,
                keyPair.getPublic()).build(new JcaContentSignerBuilder("SHA256withRSA").build(keyPair.getPrivate())));
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        // Loading with a null stream initialises an empty PKCS12 store; setKeyEntry would throw
        // KeyStoreException on an unloaded store.
        keyStore.load(null, null);
        keyStore.setKeyEntry("orders", keyPair.getPrivate(), "secret".toCharArray(), new Certificate[] {certificate});
        Path keyStorePath = dir.resolve("keystore.p12");
        try (OutputStream out = Files.newOutputStream(keyStorePath)) {
            keyStore.store(out, "secret".toCharArray());
        }
        // Points the policy endpoint at a local address where the download is expected to fail,
        // and supplies the generated key store. The context must then refuse to start, with a root
        // cause of ApplicationSecurityInitializationException whose message begins with the
        // AF-ASF-0007 code.
        runner.withPropertyValues("application.frameworks.security.policy.endpoint=https://localhost:1",
                "server.ssl.key-store=" + keyStorePath, "server.ssl.key-store-password=secret",
                "server.ssl.key-store-type=PKCS12")
                .run(context -> assertThat(context).getFailure()
                        .hasRootCauseInstanceOf(ApplicationSecurityInitializationException.class)
                        .getRootCause().hasMessageStartingWith("AF-ASF-0007"));
    }

    @Test
    void nothingIsConfiguredWhenSecurityIsDisabled() {
        // With security disabled the context still starts, but it defines neither the synchronizer
        // nor the JWS access validator bean.
        runner.withPropertyValues("application.frameworks.security.enabled=false")
                .run(context -> assertThat(context).hasNotFailed()
                        .doesNotHaveBean(RemoteSynchronizer.class)
                        .doesNotHaveBean("jwsAccessValidator"));
    }

    @Test
    void nonWebApplicationStartsWithoutPolicyDownload() {
        // A plain, non-web runner with a policy endpoint and no namespace or name still starts,
        // and no RemoteSynchronizer bean is created.
        new ApplicationContextRunner()
                .withConfiguration(AutoConfigurations.of(SecurityConfiguration.class, AccessValidatorConfiguration.class))
                .withPropertyValues("application.frameworks.security.policy.endpoint=https://localhost:1")
                .run(context -> assertThat(context).hasNotFailed().doesNotHaveBean(RemoteSynchronizer.class));
    }
}
