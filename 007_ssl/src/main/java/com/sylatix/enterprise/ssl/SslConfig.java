package com.sylatix.enterprise.ssl;

import com.sylatix.enterprise.ssl.constants.SslConstants;
import com.sylatix.enterprise.ssl.pem.PemUtils;

import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.TrustManagerFactory;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Getter
@EqualsAndHashCode
@AllArgsConstructor(access = AccessLevel.PACKAGE)
public class SslConfig {

    private static final Logger LOGGER = LoggerFactory.getLogger(SslConfig.class);

    private static final String PASSWORD_MASK = "*****";

    // general
    private final String protocol;
    private String keyManager;
    private String trustManager;
    private String keystoreType;
    private String truststoreType;
    private String keystoreProvider;
    private String truststoreProvider;

    // keystore
    private String keystoreLocation;
    private String keystorePassword;
    private String keystoreLabel;
    private String keystoreServerAlias;
    private String keystoreClientAlias;

    // truststore
    private String truststoreLocation;
    private String truststorePassword;
    private String truststoreLabel;

    public void validatePasswords() {
        if (!PemUtils.isPemFormat(keystoreLocation)) {
            if (keystorePassword == null && keystoreLabel == null) {
                LOGGER.warn("Neither keystore password nor CryptoVault label were set. You may not be able to open the keystore.");
            } else if (keystorePassword != null && keystoreLabel != null) {
                LOGGER.warn("Both keystore password and CryptoVault label were set. The CryptoVault label will be ignored.");
            }
        } else {
            if (keystorePassword == null && keystoreLabel == null) {
                LOGGER.warn("Neither keystore password nor CryptoVault label were set for {}. Default password will be used to generate SslContext.", keystoreLocation);
            } else if (keystorePassword != null && keystoreLabel != null) {
                LOGGER.warn("Both keystore password and CryptoVault label were set for {}. The CryptoVault label will be ignored.", keystoreLocation);
            }
        }

        if (truststorePassword == null && truststoreLabel == null) {
            LOGGER.warn("Neither truststore password nor CryptoVault label were set. You may not be able to open the truststore.");
        } else if (truststorePassword != null && truststoreLabel != null) {
            LOGGER.warn("Both truststore password and CryptoVault label were set. The CryptoVault label will be ignored.");
        }
    }

    @Override
    public String toString() {
        return "SslConfig{" +
                "protocol='" + protocol + '\'' +
                ", keyManager='" + keyManager + '\'' +
                ", trustManager='" + trustManager + '\'' +
                ", keystoreType='" + keystoreType + '\'' +
                ", keystoreProvider='" + keystoreProvider + '\'' +
                ", keystoreLocation='" + keystoreLocation + '\'' +
                ", keystorePassword='" + (keystorePassword == null ? null : PASSWORD_MASK) + '\'' +
                ", keystoreLabel='" + keystoreLabel + '\'' +
                ", keystoreServerAlias='" + keystoreServerAlias + '\'' +
                ", keystoreClientAlias='" + keystoreClientAlias + '\'' +
                ", truststoreType='" + truststoreType + '\'' +
                ", truststoreProvider='" + truststoreProvider + '\'' +
                ", truststoreLocation='" + truststoreLocation + '\'' +
                ", truststorePassword='" + (truststorePassword == null ? null : PASSWORD_MASK) + '\'' +
                ", truststoreLabel='" + truststoreLabel + '\'' +
                '}';
    }

    private static String defaultProtocol() { return SslConstants.DEFAULT_PROTOCOL; }

    private static String defaultKeyManager() {
        return KeyManagerFactory.getDefaultAlgorithm();
    }

    private static String defaultTrustManager() {
        return TrustManagerFactory.getDefaultAlgorithm();
    }

    private static String defaultKeystoreType() {
        return KeyStore.getDefaultType();
    }

    private static String defaultTruststoreType() {
        return KeyStore.getDefaultType();
    }

    private static String defaultKeystoreProvider() {
        return SslConstants.DEFAULT_PROVIDER;
    }

    private static String defaultTruststoreProvider() {
        return SslConstants.DEFAULT_PROVIDER;
    }

    public static SslConfigBuilder builder() {
        return new SslConfigBuilder() ;
    }

    public static class SslConfigBuilder {

        private boolean protocolSet;
        private String protocolValue;
        private boolean keyManagerSet;
        private String keyManagerValue;
        private boolean trustManagerSet;
        private String trustManagerValue;
        private boolean keystoreTypeSet;
        private String keystoreTypeValue;
        private boolean truststoreTypeSet;
        private String truststoreTypeValue;
        private boolean keystoreProviderSet;
        private String keystoreProviderValue;
        private boolean truststoreProviderSet;
        private String truststoreProviderValue;
        private String keystoreLocation;
        private String keystorePassword;
        private String keystoreLabel;
        private String keystoreServerAlias;
        private String keystoreClientAlias;
        private String truststoreLocation;
        private String truststorePassword;
        private String truststoreLabel;

        SslConfigBuilder() {}

        public SslConfigBuilder protocol(String protocol) {
            this.protocolValue = protocol;
            this.protocolSet = true;
            return this;
        }

        public SslConfigBuilder keyManager(String keyManager) {
            this.keyManagerValue = keyManager;
            this.keyManagerSet = true;
            return this;
        }

        public SslConfigBuilder trustManager(String trustManager) {
            this.trustManagerValue = trustManager;
            this.trustManagerSet = true;
            return this;
        }

        public SslConfigBuilder keystoreType(String keystoreType) {
            this.keystoreTypeValue = keystoreType;
            this.keystoreTypeSet = true;
            return this;
        }

        public SslConfigBuilder truststoreType(String truststoreType) {
            this.truststoreTypeValue = truststoreType;
            this.truststoreTypeSet = true;
            return this;
        }

        public SslConfigBuilder keystoreProvider(String keystoreProvider) {
            this.keystoreProviderValue = keystoreProvider;
            this.keystoreProviderSet = true;
            return this;
        }

        public SslConfigBuilder truststoreProvider(String truststoreProvider) {
            this.truststoreProviderValue = truststoreProvider;
            this.truststoreProviderSet = true;
            return this;
        }

        public SslConfigBuilder keystoreLocation(String keystoreLocation) {
            this.keystoreLocation = keystoreLocation;
            return this;
        }

        public SslConfigBuilder keystorePassword(String keystorePassword) {
            this.keystorePassword = keystorePassword;
            return this;
        }

        public SslConfigBuilder keystoreLabel(String keystoreLabel) {
            this.keystoreLabel = keystoreLabel;
            return this;
        }

        public SslConfigBuilder keystoreServerAlias(String keystoreServerAlias) {
            this.keystoreServerAlias = keystoreServerAlias;
            return this;
        }

        public SslConfigBuilder keystoreClientAlias(String keystoreClientAlias) {
            this.keystoreClientAlias = keystoreClientAlias;
            return this;
        }

        public SslConfigBuilder truststoreLocation(String truststoreLocation) {
            this.truststoreLocation = truststoreLocation;
            return this;
        }

        public SslConfigBuilder truststorePassword(String truststorePassword) {
            this.truststorePassword = truststorePassword;
            return this;
        }

        public SslConfigBuilder truststoreLabel(String truststoreLabel) {
            this.truststoreLabel = truststoreLabel;
            return this;
        }

        public SslConfig build() {
            // options never set on the builder take their defaults
            String protocolValue = this.protocolValue;
            if (!this.protocolSet) {
                protocolValue = SslConfig.defaultProtocol();
            }
            String keyManagerValue = this.keyManagerValue;
            if (!this.keyManagerSet) {
                keyManagerValue = SslConfig.defaultKeyManager();
            }
            String trustManagerValue = this.trustManagerValue;
            if (!this.trustManagerSet) {
                trustManagerValue = SslConfig.defaultTrustManager();
            }
            String keystoreTypeValue = this.keystoreTypeValue;
            if (!this.keystoreTypeSet) {
                keystoreTypeValue = SslConfig.defaultKeystoreType();
            }
            String truststoreTypeValue = this.truststoreTypeValue;
            if (!this.truststoreTypeSet) {
                truststoreTypeValue = SslConfig.defaultTruststoreType();
            }
            String keystoreProviderValue = this.keystoreProviderValue;
            if (!this.keystoreProviderSet) {
                keystoreProviderValue = SslConfig.defaultKeystoreProvider();
            }
            String truststoreProviderValue = this.truststoreProviderValue;
            if (!this.truststoreProviderSet) {
                truststoreProviderValue = SslConfig.defaultTruststoreProvider();
            }
            return new SslConfig(protocolValue, keyManagerValue, trustManagerValue, keystoreTypeValue, truststoreTypeValue, keystoreProviderValue, truststoreProviderValue, this.keystoreLocation, this.keystorePassword, this.keystoreLabel, this.keystoreServerAlias, this.keystoreClientAlias, this.truststoreLocation, this.truststorePassword, this.truststoreLabel);
        }

        @Override
        public String toString() {
            return "SslConfig.SslConfigBuilder(protocol$value=" + this.protocolValue + ", keyManager$value=" + this.keyManagerValue + ", trustManager$value=" + this.trustManagerValue + ", keystoreType$value=" + this.keystoreTypeValue + ", truststoreType$value=" + this.truststoreTypeValue + ", keystoreProvider$value=" + this.keystoreProviderValue + ", truststoreProvider$value=" + this.truststoreProviderValue + ", keystoreLocation=" + this.keystoreLocation + ", keystorePassword=" + this.keystorePassword + ", keystoreLabel=" + this.keystoreLabel + ", keystoreServerAlias=" + this.keystoreServerAlias + ", keystoreClientAlias=" + this.keystoreClientAlias + ", truststoreLocation=" + this.truststoreLocation + ", truststorePassword=" + this.truststorePassword + ", truststoreLabel=" + this.truststoreLabel + ")";
        }
    }
}
