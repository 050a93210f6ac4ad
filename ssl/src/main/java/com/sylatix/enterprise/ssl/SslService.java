/*
 * Builds a javax.net.ssl SSLContext from an SslConfig, and checks how close the configured
 * certificates are to expiry. createSslContext first validates the store properties. It then
 * creates a context for the configured protocol, builds key managers from the keystore, and builds
 * trust managers from the truststore or the JVM default. Finally it initialises the context and
 * sets the client session timeout; if any step fails it falls back to SSLContext.getDefault().
 * Store bytes are read from a filesystem path, a Base64 environment variable named by the
 * location, or a classpath resource. Passwords are used literally, read from a Base64 environment
 * variable, or looked up by CryptoVault label. verifyCertificateState loads the same stores the
 * same way and reports whether every certificate is clear of the warning window.
 */
package com.sylatix.enterprise.ssl;

import com.sylatix.enterprise.ssl.constants.SslConstants;
import com.sylatix.enterprise.ssl.exceptions.InvalidPropertyException;
import com.sylatix.enterprise.ssl.pem.PemKeyStoreProvider;
import com.sylatix.enterprise.ssl.pem.PemUtils;
import com.sylatix.enterprise.ssl.util.StringUtils;
import com.sylatix.enterprise.ssl.vault.CryptoVault;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Security;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.Date;
import java.util.Enumeration;
import java.util.NoSuchElementException;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSessionContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509ExtendedKeyManager;
import javax.net.ssl.X509TrustManager;
import javax.xml.bind.DatatypeConverter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds no mutable fields, so calls share no state apart from the logger and the provider
 * registered at construction.
 */
public final class SslService {

    private static final Logger LOGGER = LoggerFactory.getLogger(SslService.class);

    /**
     * Eagerly created when the class initialises, so the provider registration in the constructor
     * runs once per class loader, before any caller can obtain the instance.
     */
    private static final SslService INSTANCE = new SslService();

    private SslService() {
        // Lets KeyStore.getInstance resolve the PEM store types this provider supplies.
        // Security.addProvider appends to the end of the provider list, and returns -1 without
        // adding anything if a provider with the same name is already installed.
        Security.addProvider(new PemKeyStoreProvider());
    }

    public static SslService getInstance() {
        return INSTANCE;
    }

    /**
     * Create an SSL context based on the provided properties.
     *
     * @return the SSL Context to apply to the client
     */
    public SSLContext createSslContext(SslConfig sslConfig) {
        // The properties are logged before validation, so they appear in the log even when the
        // configuration is rejected.
        printSslProperties(sslConfig);
        sslConfig.validatePasswords();

        // If validation fails, no store is opened. The default context returned may itself be null
        // if SSLContext.getDefault fails, so callers can receive null.
        if (!validateRequiredProperties(sslConfig)) {
            LOGGER.info("The minimum set of SSL properties have not been set. Using the default Java SSLContext.");
            return getDefaultSSLContext();
        }

        // All three parts are built even when an earlier one failed, and each logs its own error.
        // The keystore is loaded before the truststore, and a null from any part skips init.
        SSLContext sslContext = buildSslContext(sslConfig);
        KeyManager[] keyManagers = getKeyManagers(sslConfig);
        TrustManager[] trustManagers = getTrustManagers(sslConfig);

        if (sslContext != null && keyManagers != null && trustManagers != null) {
            LOGGER.info("Initializing SSLContext.");
            try {
                // A null SecureRandom makes JSSE use its default source of randomness.
                sslContext.init(keyManagers, trustManagers, null);
                LOGGER.debug("Setting client ssl session timeout to {} seconds.", SslConstants.SSL_SESSION_TIMEOUT_SECONDS);
                SSLSessionContext clientSessionContext = sslContext.getClientSessionContext();
                // Only the client-side session cache gets the configured timeout; the server
                // session context keeps its default.
                clientSessionContext.setSessionTimeout(SslConstants.SSL_SESSION_TIMEOUT_SECONDS);
                LOGGER.info("SSLContext has been successfully initialised.");
                return sslContext;
            }
            catch (final KeyManagementException e) {
                LOGGER.error("Failed to initialise the SSLContext. Reverting to the default context.", e);
                return getDefaultSSLContext();
            }
        }
        else {
            LOGGER.warn("Failed to create a proper SSLContext. Reverting to the default context.");
            return getDefaultSSLContext();
        }
    }

    /**
     * Evaluates expiry against the current local time; the int is autoboxed to the Integer
     * overload.
     */
    public boolean verifyCertificateState(final SslConfig sslConfig, final int amount) {
        return verifyCertificateState(sslConfig, amount, LocalDateTime.now());
    }

    /**
     * Returns false when the required properties are missing, the keystore type cannot be
     * resolved, either store fails to load, or any certificate is inside the warning window or
     * already expired. An InvalidPropertyException from a missing CryptoVault entry is not caught
     * here and reaches the caller.
     */
    public boolean verifyCertificateState(final SslConfig sslConfig, final Integer amount, final LocalDateTime currentDate) {
        sslConfig.validatePasswords();
        if (!validateRequiredProperties(sslConfig)) {
            return false;
        }

        boolean keystoreStatus = true;
        boolean truststoreStatus = true;

        try {
            final KeyStore keyStore = getStoreType(sslConfig.getKeystoreType(), sslConfig.getKeystoreProvider());
            if (keyStore == null) {
                return false;
            }
            // Must match the password choice in initKeyStore. A PEM keystore with an empty
            // password is opened with DEFAULT_KEYSTORE_PASSWORD; anything else goes through
            // getPassword.
            final String keyStorePassword = PemUtils.isPemFormat(sslConfig.getKeystoreLocation()) && StringUtils.isEmpty(sslConfig.getKeystorePassword()) ?
                SslConstants.DEFAULT_KEYSTORE_PASSWORD : getPassword(sslConfig.getKeystorePassword(), sslConfig.getKeystoreLabel());
            loadStore(keyStore, sslConfig.getKeystoreLocation(), keyStorePassword);
            // verifyStoreExpiry returns true when something needs attention, hence the negation.
            keystoreStatus = !verifyStoreExpiry(keyStore, amount, currentDate);
        }
        catch (IOException | NoSuchAlgorithmException | CertificateException e) {
            LOGGER.error("Error during the SSL key Store checking: Failed to load key store: {}", e.getMessage());
            return false;
        }

        // The first getStoreType call only tests that the type resolves. If it does not, the
        // truststore check is skipped and truststoreStatus stays true.
        if ( hasTrustStoreProperty(sslConfig) && getStoreType(sslConfig.getTruststoreType(), sslConfig.getTruststoreProvider()) != null) {
            try {
                final KeyStore trustStore = getStoreType(sslConfig.getTruststoreType(), sslConfig.getTruststoreProvider());
                final String trustStorePassword = getPassword(sslConfig.getTruststorePassword(), sslConfig.getTruststoreLabel());
                loadStore(trustStore, sslConfig.getTruststoreLocation(), trustStorePassword);
                truststoreStatus = !verifyStoreExpiry(trustStore, amount, currentDate);
            }
            catch (IOException | NoSuchAlgorithmException | CertificateException e) {
                LOGGER.error("Error during the SSL trust Store checking: Failed to load trust store: {}", e.getMessage());
                return false;
            }
        }
        return keystoreStatus && truststoreStatus;
    }

    /**
     * Returns null rather than throwing, which every fallback path in createSslContext passes on
     * to its caller.
     */
    private SSLContext getDefaultSSLContext() {
        try {
            return SSLContext.getDefault();
        }
        catch (final NoSuchAlgorithmException e) {
            LOGGER.error("Failed to load the default SSLContext.", e);
            return null;
        }
    }

    public void printSslProperties(final SslConfig sslConfig) {
        LOGGER.info("The SSL properties are : {}", sslConfig);
    }

    /**
     * Null when the keystore cannot be resolved or loaded, or when its KeyManagerFactory cannot be
     * created or initialised.
     */
    private KeyManager[] getKeyManagers(final SslConfig sslConfig) {
        final KeyManagerFactory kmf = initKeyStore(sslConfig);
        KeyManager[] keyManagers = null;
        if (kmf != null) {
            keyManagers = getKeyManagers(kmf, sslConfig);
        }
        return keyManagers;
    }

    /**
     * With neither alias configured, the factory's managers are used unchanged. Otherwise only the
     * first manager is wrapped in CustomKeyManager with both aliases, one of which may be null.
     * The cast requires that first manager to be an X509ExtendedKeyManager, or a
     * ClassCastException is thrown.
     */
    private KeyManager[] getKeyManagers(KeyManagerFactory kmf, final SslConfig sslConfig) {
        final String serverAlias = sslConfig.getKeystoreServerAlias();
        final String clientAlias = sslConfig.getKeystoreClientAlias();
        if (serverAlias == null && clientAlias == null) {
            return kmf.getKeyManagers();
        }
        return new KeyManager[] { new CustomKeyManager((X509ExtendedKeyManager) kmf.getKeyManagers()[0], serverAlias, clientAlias) };
    }

    /**
     * Null when initTrustStore could not produce an initialised factory.
     */
    private TrustManager[] getTrustManagers(final SslConfig sslConfig) {
        final TrustManagerFactory tmf = initTrustStore(sslConfig);
        TrustManager[] trustManagers = null;
        if (tmf != null) {
            trustManagers = tmf.getTrustManagers();
        }
        return trustManagers;
    }

    private SSLContext buildSslContext(final SslConfig sslConfig) {
        try {
            // The protocol name comes straight from the configuration, for example "TLSv1.2". An
            // unknown name is logged and yields null.
            return SSLContext.getInstance(sslConfig.getProtocol());
        }
        catch (final NoSuchAlgorithmException e) {
            LOGGER.error("Exception while building the SSLContext.", e);
            return null;
        }
    }

    /**
     * Creates an empty, unloaded KeyStore of the given type. Without a provider name, the
     * highest-priority installed provider that supports the type is used. Returns null for an
     * unknown type or provider name.
     */
    private KeyStore getStoreType(final String storeType, final String provider) {
        KeyStore keyStore;
        try {
            if (provider == null) {
                LOGGER.warn("No provider was supplied for store type of '{}'.", storeType);
                keyStore = KeyStore.getInstance(storeType);
            }
            else {
                keyStore = KeyStore.getInstance(storeType, provider);
            }
            return keyStore;
        }
        catch (final KeyStoreException e) {
            LOGGER.error("Failed to default store type of: {}", storeType, e);
        }
        catch (final NoSuchProviderException e) {
            LOGGER.error("Failed to find a provider of type: {}", provider, e);
        }
        return null;
    }

    /**
     * Loads the keystore, logs its aliases and client DNs, and logs the client certificate expiry.
     * It then initialises a factory for the configured algorithm. The same password that opened
     * the store is used for the keys, so it must unlock both.
     */
    private KeyManagerFactory initKeyStore(final SslConfig sslConfig) {
        final KeyStore keyStore = getStoreType(sslConfig.getKeystoreType(), sslConfig.getKeystoreProvider());
        if (keyStore == null) {
            return null;
        }

        final String keyStorePassword = PemUtils.isPemFormat(sslConfig.getKeystoreLocation()) && StringUtils.isEmpty(sslConfig.getKeystorePassword()) ?
            SslConstants.DEFAULT_KEYSTORE_PASSWORD : getPassword(sslConfig.getKeystorePassword(), sslConfig.getKeystoreLabel());

        try {
            loadStore(keyStore, sslConfig.getKeystoreLocation(), keyStorePassword);
        }
        catch (IOException | NoSuchAlgorithmException | CertificateException e) {
            LOGGER.error("Failed to load key store.", e);
            return null;
        }

        LOGGER.info("Printing keystore details.");
        printKeystore(keyStore, true);

        // Only logs; the expiry found here has no effect on the returned factory.
        setKeystoreExpiry(keyStore, sslConfig.getKeystoreClientAlias());

        final KeyManagerFactory kmf = loadKeyManagerFactory(sslConfig);
        if (kmf != null) {
            try {
                kmf.init(keyStore, keyStorePassword.toCharArray());
                return kmf;
            }
            catch (final KeyStoreException | NoSuchAlgorithmException | UnrecoverableKeyException e) {
                LOGGER.error("Failed to initialise key manager factory.", e);
                return null;
            }
        }
        return null;
    }

    /**
     * Falls back to the first enumerated alias when none is configured. An empty store throws
     * NoSuchElementException, which is caught, so nothing is logged beyond the error.
     */
    private void setKeystoreExpiry(final KeyStore keyStore, final String keystoreClientAlias) {
        String clientAlias;
        if (keystoreClientAlias == null) {
            LOGGER.warn("No keystore client alias has been set. Using the first alias for the expiry date of the keystore.");
            try {
                clientAlias = keyStore.aliases().nextElement();
            }
            catch (final KeyStoreException | NoSuchElementException e) {
                LOGGER.error("Failed to retrieve an alias from store.", e);
                return;
            }
        }
        else {
            clientAlias = keystoreClientAlias;
        }

        final Date certificateExpiryDate = getCertificateExpiry(keyStore, clientAlias);
        if (certificateExpiryDate != null) {
            // SimpleDateFormat formats in the JVM default time zone, so the logged expiry time is
            // local time.
            final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            LOGGER.info("Certificate with alias '{}' expires on '{}'.", clientAlias, dateFormat.format(certificateExpiryDate));
        }
        else {
            LOGGER.error("Failed to retrieve the expiry date for the alias '{}'.", clientAlias);
        }
    }

    /**
     * A null password switches to a CryptoVault lookup by label. For example, a password of
     * "KS_PASS" uses the decoded value of the environment variable KS_PASS when that variable is
     * set, and otherwise the text "KS_PASS" itself.
     */
    private String getPassword(final String password, final String label) {
        if (password == null) {
            return getPasswordFromCryptoVault(label);
        }

        // the password may name an environment variable holding the Base64-encoded password
        final String encodedPassword = System.getenv(password);
        if (encodedPassword != null) {
            LOGGER.debug("Keystore password is in encoded environment variable: {} ", password);
            final byte[] decodedBytes = DatatypeConverter.parseBase64Binary(encodedPassword);
            // trim strips surrounding whitespace, such as a trailing newline that was encoded
            // along with the password.
            return new String(decodedBytes, StandardCharsets.UTF_8).trim();
        }

        return password;
    }

    /**
     * Truststore listing: aliases only, without client DN or expiry lookups.
     */
    private void printKeystore(final KeyStore store) {
        printKeystore(store, false);
    }

    private void printKeystore(final KeyStore store, final boolean printClientDn) {
        try {
            final Enumeration<String> aliases = store.aliases();
            while (aliases.hasMoreElements()) {
                final String nextAlias = aliases.nextElement();
                // An empty string for every alias except the last, which ends with a newline to
                // separate the listing in the log.
                final String endingNewline = (aliases.hasMoreElements()) ? "" : "\n";
                if (printClientDn) {
                    final String clientDn = getClientDn(store, nextAlias);
                    // The returned date is discarded. The call only adds its warning or error log
                    // for entries without a readable X.509 certificate.
                    getCertificateExpiry(store, nextAlias);
                    LOGGER.info("Found alias '{}' with ClientDN '{}'.{}", nextAlias, clientDn, endingNewline);
                }
                else {
                    LOGGER.info("Found alias '{}'.{}", nextAlias, endingNewline);
                }
            }
        }
        catch (final KeyStoreException e) {
            LOGGER.error("Failed to print aliases from store", e);
        }
    }

    /**
     * Returns true if any alias is within amount days of expiry or already past it, or if the
     * aliases cannot be listed. For example, with amount 30 and an expiry 10 days away, the
     * warning date was 20 days ago, so it warns "10 days". With an expiry 40 days away, the
     * warning date is still 10 days ahead, so nothing happens. A currentDate exactly equal to the
     * expiry matches neither branch.
     */
    private boolean verifyStoreExpiry(final KeyStore store, final Integer amount, final LocalDateTime currentDate) {
        boolean anyStoreExpiry = false;
        try {
            final Enumeration<String> aliases = store.aliases();
            while (aliases.hasMoreElements()) {
                final String nextAlias = aliases.nextElement();
                final Date certificateExpiryDate = getCertificateExpiry(store, nextAlias);
                if ( certificateExpiryDate != null) {
                    // The conversion uses the system default zone, so currentDate must be a local
                    // time in that zone, as LocalDateTime.now() is.
                    final LocalDateTime expiryDate = certificateExpiryDate.toInstant().atZone(ZoneId.systemDefault()).toLocalDateTime();
                    final LocalDateTime warningDate = expiryDate.minusDays(amount);
                    if (currentDate.isAfter(warningDate) && currentDate.isBefore(expiryDate)) {
                       // Whole days only: 10 days and 5 hours before expiry reports 10.
                       final Long diffInDays = ChronoUnit.DAYS.between(currentDate, expiryDate);
                        LOGGER.warn("APPF-CERT-MONITOR - Client certificate with alias '{}' is due to expire in '{}' days,  Take action to renew this certificate before it expires.", nextAlias, diffInDays);
                        anyStoreExpiry = true;
                    } else if (currentDate.isAfter(expiryDate)) {
                        LOGGER.warn("APPF-CERT-MONITOR - Client certificate with alias '{}' is expired now, Take action to renew this certificate.", nextAlias);
                        anyStoreExpiry = true;
                    }
                }
            }
        }
        catch (final KeyStoreException e) {
            LOGGER.error("Failed to print aliases from store: {}", e.getMessage());
            anyStoreExpiry = true;
        }
        return anyStoreExpiry;
    }

    /**
     * Returns the notAfter date, or null when the alias has no certificate or it is not X.509,
     * since a null certificate fails the instanceof test.
     */
    private Date getCertificateExpiry(final KeyStore store, final String alias) {
        try {
            final Certificate certificate = store.getCertificate(alias);
            if (certificate instanceof X509Certificate) {
                return ((X509Certificate) certificate).getNotAfter();
            }
            else {
                LOGGER.warn("Certificate with alias '{}' was not an X509 certificate, so could not read the ClientDN.", alias);
            }
        }
        catch (final KeyStoreException e) {
            LOGGER.error("Could not read Certificate Expiry from store for alias '{}'.", alias, e);
        }
        return null;
    }

    /**
     * Returns the subject DN name of an X.509 certificate, or null when the certificate is
     * missing, not X.509, or unreadable.
     */
    private String getClientDn(final KeyStore store, final String alias) {
        try {
            final Certificate certificate = store.getCertificate(alias);
            if (certificate instanceof X509Certificate) {
                return ((X509Certificate) certificate).getSubjectDN().getName();
            }
            else {
                LOGGER.warn("Certificate with alias '{}' was not an X509 certificate, so could not read the ClientDN.", alias);
            }
        }
        catch (final KeyStoreException e) {
            LOGGER.error("Could not read ClientDN from store for alias '{}'.", alias, e);
        }
        return null;
    }

    /**
     * The algorithm name comes from the configuration, for example "SunX509" or "PKIX". Returns
     * null when it is unknown.
     */
    private KeyManagerFactory loadKeyManagerFactory(final SslConfig sslConfig) {
        KeyManagerFactory kmf = null;
        try {
            kmf = KeyManagerFactory.getInstance(sslConfig.getKeyManager());
        }
        catch (final NoSuchAlgorithmException e) {
            LOGGER.error("Failed to load key manager factory: {}", sslConfig.getKeyManager(), e);
        }
        return kmf;
    }

    /**
     * Follows the same steps as initKeyStore, except that a PEM truststore never gets
     * DEFAULT_KEYSTORE_PASSWORD: a null password always goes to the CryptoVault lookup. Without
     * any truststore property, the JVM default trust material is used.
     */
    private TrustManagerFactory initTrustStore(final SslConfig sslConfig) {
        if(!hasTrustStoreProperty(sslConfig)){
            LOGGER.info("No truststore property set, loading JVM default Trust Manager.");
            return loadJVMDefaultTrustManager();
        }

        final KeyStore trustStore = getStoreType(sslConfig.getTruststoreType(), sslConfig.getTruststoreProvider());
        if (trustStore == null) {
            return null;
        }

        final String trustStorePassword = getPassword(sslConfig.getTruststorePassword(), sslConfig.getTruststoreLabel());
        try {
            loadStore(trustStore, sslConfig.getTruststoreLocation(), trustStorePassword);
        }
        catch (IOException | NoSuchAlgorithmException | CertificateException e) {
            LOGGER.error("Failed to load trust store.", e);
            return null;
        }

        LOGGER.info("Printing truststore details.");
        printKeystore(trustStore);

        final TrustManagerFactory tmf = loadTrustManagerFactory(sslConfig);
        if (tmf != null) {
            try {
                // The factory draws its trusted certificates from the loaded store only.
                tmf.init(trustStore);
                return tmf;
            }
            catch (final KeyStoreException e) {
                LOGGER.error("Failed to initialise trust manager factory.", e);
                return null;
            }
        }
        return null;
    }

    /**
     * Initialising with a null KeyStore makes the factory use the JVM's default trust source.
     * Every accepted issuer is then logged.
     */
    private TrustManagerFactory loadJVMDefaultTrustManager() {
        try {
            final TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            trustManagerFactory.init((KeyStore)null);
            for (final TrustManager trustManager : trustManagerFactory.getTrustManagers()) {
                if (trustManager instanceof X509TrustManager) {
                    final X509TrustManager x509TrustManager = (X509TrustManager) trustManager;
                    LOGGER.info("Printing truststore details.");
                    printX509TrustManager(x509TrustManager);
                }
            }
            return trustManagerFactory;
        }
        catch (final NoSuchAlgorithmException | KeyStoreException e) {
            LOGGER.error("Failed to initialise trust manager factory.", e);
        }
        return null;
    }

    private void printX509TrustManager(final X509TrustManager trustManager){
        final X509Certificate[] certs = trustManager.getAcceptedIssuers();

        for ( int i = 0; i < certs.length; i++) {
            final String certDN= certs[i].getSubjectDN().getName();
            // Leaves the ending empty except on the last certificate, which gets a trailing
            // newline.
            final String endingNewline = (i < certs.length - 1) ? "" : "\n";
            LOGGER.info("Found trusted cert '{}'.{}", certDN, endingNewline);
        }
    }

    private TrustManagerFactory loadTrustManagerFactory(final SslConfig sslConfig) {
        try {
            // An unknown algorithm is logged and yields null, which makes initTrustStore return
            // null.
            return TrustManagerFactory.getInstance(sslConfig.getTrustManager());
        }
        catch (final NoSuchAlgorithmException e) {
            LOGGER.error("Failed to load trust manager factory: {}", sslConfig.getTrustManager(), e);
            return null;
        }
    }

    /**
     * try-with-resources closes the stream once loading finishes. A null location passes a null
     * stream, which initialises an empty store. The password must be non-null, or toCharArray
     * throws.
     */
    private void loadStore(final KeyStore keyStore, final String storeLocation, final String password)
            throws IOException, NoSuchAlgorithmException, CertificateException {
        try (InputStream storeStream = (storeLocation == null) ? null : getStoreInputStream(storeLocation)) {
            keyStore.load(storeStream, password.toCharArray());
        }
    }

    /**
     * Looks in three places in order: the filesystem path, an environment variable named by the
     * location, then a classpath resource. An IOException is thrown only when all three fail.
     */
    public InputStream getStoreInputStream(final String storeLocation) throws IOException {
        final File filesystemFile = new File(storeLocation);
        if (filesystemFile.exists()) {
            return new FileInputStream(filesystemFile);
        }
        else {
            final String encodedKeyStore = System.getenv(storeLocation);
            if (encodedKeyStore != null) {
                LOGGER.debug("Store is in encoded environment variable: {} ", storeLocation);
                // The environment value must be the Base64 encoding of the whole store file; its
                // decoded bytes are what the KeyStore loads.
                return new ByteArrayInputStream(DatatypeConverter.parseBase64Binary(
                        new String(encodedKeyStore.getBytes(StandardCharsets.UTF_8), StandardCharsets.UTF_8)));
            }
        }

        final InputStream resourceAsStream = getClass().getClassLoader().getResourceAsStream(storeLocation);
        if (resourceAsStream == null) {
            throw new IOException("No file corresponding to '" + storeLocation + "' was found on the classpath or filesystem or in environment variable.");
        }
        return resourceAsStream;
    }

    /**
     * The vault value is returned as-is, with no Base64 decoding. A missing label throws
     * InvalidPropertyException instead of returning null.
     */
    private String getPasswordFromCryptoVault(final String label) {
        final String value = CryptoVault.getInstance().readLabel(label);
        if (value == null) {
            LOGGER.error("Failed to read CryptoVault label for: {}", label);
            throw new InvalidPropertyException("No entry found in CryptoVault for label: " + label);
        }
        return value;
    }

    /**
     * The keystore is always checked; the truststore is checked only when at least one truststore
     * property is set.
     */
    private boolean validateRequiredProperties(final SslConfig sslConfig) {
        final boolean keystoreValid = validate(sslConfig.getKeystoreLocation(), sslConfig.getKeystoreType(),
                sslConfig.getKeystorePassword(), sslConfig.getKeystoreLabel());
        if ( hasTrustStoreProperty(sslConfig) ){
            final boolean truststoreValid = validate(sslConfig.getTruststoreLocation(), sslConfig.getTruststoreType(),
                    sslConfig.getTruststorePassword(), sslConfig.getTruststoreLabel());

            return keystoreValid && truststoreValid;
        }
        return keystoreValid;
    }

    private boolean hasTrustStoreProperty(final SslConfig sslConfig){
        // The type or provider alone does not count as configuring a truststore.
        return sslConfig.getTruststoreLocation() != null || sslConfig.getTruststorePassword() != null || sslConfig.getTruststoreLabel() != null;
    }

    /**
     * Accepts a store unless it is JKS without a location, or has neither password nor label and
     * is not at a location that PemUtils.isPemFormat accepts. For example, type PKCS12 with no
     * location but a password passes, and is later loaded as an empty store.
     */
    private boolean validate(final String storeLocation, final String storeType, final String storePassword,
            final String storeCryptoVaultLabel) {

        final boolean hasStoreLocation = (storeLocation != null);
        final boolean hasNoPasswordOrLabel = storePassword == null && storeCryptoVaultLabel == null;

        // store location required for JKS
        if (!hasStoreLocation && "JKS".equalsIgnoreCase(storeType)) {
            LOGGER.warn("Store location property was not set. It is required for store of type '{}'.", storeType);
            return false;
        }

        // password or label required unless the store location is a PEM file
        if (hasNoPasswordOrLabel && (!hasStoreLocation || !PemUtils.isPemFormat(storeLocation))) {
            LOGGER.warn("Store location was provided, but one of password or CryptoVault label must be provided as well.");
            return false;
        }

        return true;
    }
}
