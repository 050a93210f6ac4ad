/*
 * Spring configuration that builds TLS material from server.ssl settings: an SSLContext, a key
 * manager factory, a trust manager factory and a certificate monitor, each registered only when
 * the application defines no bean of its own for it. All of these beans share the one bound
 * SSLProperties instance. Store files are located by getStoreInputStream, trying a filesystem
 * path, then a Base64-encoded environment variable, then a classpath resource. Passwords are
 * resolved by getPassword from a literal value, a Base64-encoded environment variable or a
 * CryptoVault label.
 */
package com.sylatix.enterprise.secure.request.core.properties;

import com.sylatix.enterprise.secure.request.core.configuration.DefaultSSLContextConfig;
import com.sylatix.enterprise.ssl.SslConfig;
import com.sylatix.enterprise.ssl.SslService;
import com.sylatix.enterprise.ssl.exceptions.InvalidPropertyException;
import com.sylatix.enterprise.ssl.properties.CertificateMonitor;
import com.sylatix.enterprise.ssl.properties.SSLProperties;
import com.sylatix.enterprise.ssl.util.SSLPropertiesUtil;
import com.sylatix.enterprise.ssl.vault.CryptoVault;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;
import javax.xml.bind.DatatypeConverter;

import lombok.extern.slf4j.Slf4j;

import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
@Slf4j
public class PropertyLoader {

    /**
     * 2-way TLS Server properties configuration
     *
     * @return server ssl properties.
     */
    @Bean(name = "sslProperties")
    @ConditionalOnMissingBean(name = "sslProperties")
    @ConfigurationProperties(prefix = "server.ssl")
    public SSLProperties sslProperties() {
        // Returned empty; Spring then binds every server.ssl.* property onto it because of the
        // @ConfigurationProperties on this bean method.
        return new SSLProperties();
    }

    @Bean
    @ConditionalOnMissingBean
    public SSLContext sslContext(SSLProperties sslProperties) {
        // A non-empty key store setting selects a custom context built through SslService;
        // otherwise a warning is logged and the default context is returned.
        if (!com.sylatix.enterprise.ssl.util.StringUtils.isEmpty(sslProperties.getKeyStore())) {

            SslConfig.SslConfigBuilder sslConfigBuilder = SslConfig.builder();

            // The cleaned store locations, not the raw settings, are passed to SSLPropertiesUtil,
            // which fills the key and trust store values on the builder before build is called.
            String keystoreLocation = sslProperties.getKeyStoreClean();

            String truststoreLocation = sslProperties.getTrustStoreClean();

            sslConfigBuilder.protocol(sslProperties.getProtocol());
            SSLPropertiesUtil.setKeystoreValues(sslProperties, sslConfigBuilder, keystoreLocation);
            SSLPropertiesUtil.setTruststoreValues(sslProperties, sslConfigBuilder, truststoreLocation);

            return SslService.getInstance().createSslContext(sslConfigBuilder.build());
        }else{
            log.warn("No keystore location was configured. Using the default SSL Context.");
            return DefaultSSLContextConfig.defaultSslContext();
        }
    }

    @Bean
    @ConditionalOnMissingBean
    public KeyManagerFactory getKeyManagerFactory(SSLProperties sslProperties) throws KeyStoreException, IOException, CertificateException, NoSuchAlgorithmException, UnrecoverableKeyException {
        KeyStore keystore = KeyStore.getInstance(KeyStore.getDefaultType());
        KeyManagerFactory kmf;

        // With no key store set the password stays null; otherwise it comes from getPassword,
        // which throws InvalidPropertyException when it falls back to CryptoVault and finds no
        // value.
        char[] keystorePwd = (sslProperties.getKeyStore() == null) ? null : getPassword(sslProperties.getKeyStorePassword(), sslProperties.getKeyStoreCryptovaultLabel()).toCharArray();

        String storeLocation = sslProperties.getKeyStoreClean();
        // A null stream makes KeyStore.load create an empty store, so the factory can still be
        // initialised; try-with-resources closes whichever stream getStoreInputStream opened.
        try (InputStream storeStream = (storeLocation == null) ? null : getStoreInputStream(storeLocation)) {
            keystore.load(storeStream, keystorePwd);
        }

        kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        // The same password unlocks both the store and its private keys, so keys protected by a
        // different password make init fail with UnrecoverableKeyException.
        kmf.init(keystore, keystorePwd);

        log.debug("Loading key manager factory from ssl properties");

        return kmf;
    }

    @Bean(name = "certificateMonitor")
    @ConditionalOnMissingBean(name = "certificateMonitor")
    public CertificateMonitor getCertificateMonitor(SSLProperties sslProperties) {
        return new CertificateMonitor(sslProperties);
    }

    @Bean
    @ConditionalOnMissingBean
    public TrustManagerFactory getTrustManagerFactory(SSLProperties sslProperties) throws KeyStoreException, IOException, CertificateException, NoSuchAlgorithmException {
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());

        // only create a trust store if the properties are given
        if (this.hasTrustStoreProperty(sslProperties)) {
            // Any one of the three trust store settings is enough to take this branch and build a
            // custom trust store.
            KeyStore truststore = KeyStore.getInstance(KeyStore.getDefaultType());
            char[] trustStorePwd = getPassword(sslProperties.getTrustStorePassword(), sslProperties.getTrustStoreCryptovaultLabel()).toCharArray();

            String storeLocation = sslProperties.getTrustStoreClean();

            try (InputStream storeStream = (storeLocation == null) ? null : getStoreInputStream(storeLocation)) {
                truststore.load(storeStream, trustStorePwd);
            }
            tmf.init(truststore);

            log.debug("Loading trust manager factory from ssl properties");

        } else {
            // The cast selects the KeyStore overload of init, and a null store makes the factory
            // use the JVM default trust material.
            tmf.init((KeyStore) null);
            log.debug("Loading JVM default trust manager factory");
        }

        return tmf;
    }


    private boolean hasTrustStoreProperty(SSLProperties sslProperties) {
        return sslProperties.getTrustStore() != null ||
                sslProperties.getTrustStorePassword() != null ||
                sslProperties.getTrustStoreCryptovaultLabel() != null;

    }


    public InputStream getStoreInputStream(String storeLocation) throws IOException {
        InputStream resourceAsStream;

        // check if file is in the filesystem
        File filesystemFile = new File(storeLocation);
        // Lookup order: an existing filesystem path wins, then an environment variable of that
        // name holding Base64 store bytes, then a classpath resource.
        if (filesystemFile.exists()) {
            return new FileInputStream(filesystemFile);
        }

        // check if file is an encoded environment variable
        String encodedKeyStore = System.getenv(storeLocation);


        if (encodedKeyStore != null) {
            log.debug("Store is in encoded environment variable: {} ", storeLocation);
            return new ByteArrayInputStream(DatatypeConverter.parseBase64Binary(new String(encodedKeyStore.getBytes(StandardCharsets.UTF_8), StandardCharsets.UTF_8)));
        }

        resourceAsStream = getClass().getClassLoader().getResourceAsStream(storeLocation);
        if (resourceAsStream == null) {
            // Thrown only after all three lookups miss, so the caller gets a single IOException
            // that names the location.
            throw new IOException("No file corresponding to '" + storeLocation + "' was found on the classpath or filesystem or in environment variable.");
        }
        return resourceAsStream;
    }


    private String getPassword(String password, String label) {
        // A null password means the secret is read from CryptoVault under the given label.
        if (password == null) {
            return getPasswordFromCryptoVault(label);
        } else {
            // A non-null password is first tried as an environment variable name: for password
            // KS_PWD, when KS_PWD holds Base64 text, the decoded and trimmed UTF-8 string is
            // returned.
            String encodedPassword = System.getenv(password);

            if (encodedPassword != null) {
                log.debug("Keystore password is in encoded environment variable: {} ", password);
                byte[] decodedBytes = DatatypeConverter.parseBase64Binary(encodedPassword);
                return new String(decodedBytes, StandardCharsets.UTF_8).trim();
            }
        }
        // No variable of that name exists, so the configured value is used as the literal
        // password.
        return password;

    }


    private String getPasswordFromCryptoVault(String label) {
        String value = CryptoVault.getInstance().readLabel(label);
        // Null and empty reads are both treated as missing and abort creation of the bean with
        // InvalidPropertyException.
        if (null == value || value.isEmpty()){
            log.error("Failed to read CryptoVault label for: {}", label);
            throw new InvalidPropertyException("No entry found in CryptoVault for label: " + label);
        }
        return value;
    }

}
