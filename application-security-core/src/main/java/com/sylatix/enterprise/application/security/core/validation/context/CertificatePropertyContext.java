package com.sylatix.enterprise.application.security.core.validation.context;

import com.sylatix.enterprise.application.security.core.token.saml.CertificateContext;
import com.sylatix.enterprise.application.security.core.vault.CryptoVault;

import java.nio.charset.StandardCharsets;
import javax.xml.bind.DatatypeConverter;

import lombok.Getter;

/**
 * The certificate context of the trust store set in the SSL properties. The password is the Base64 decoding of the
 * environment variable it names, else the one set, else the one read from the CryptoVault label.
 */
@Getter
public class CertificatePropertyContext extends CertificateContext {

    private final String cryptoVaultLabel;

    /**
     * @param type               the trust store type
     * @param trustStoreLocation the trust store location
     * @param password           the trust store password, may be null
     * @param cryptoVaultLabel   the CryptoVault label holding the trust store password, may be null
     */
    public CertificatePropertyContext(String type, String trustStoreLocation, String password, String cryptoVaultLabel) {
        // resolvePassword is static because it runs inside the super(...) call, before any field
        // of this object is assigned. It therefore takes the label as an argument instead of
        // reading cryptoVaultLabel.
        super(trustStoreLocation, resolvePassword(password, cryptoVaultLabel), type);
        this.cryptoVaultLabel = cryptoVaultLabel;
    }

    /**
     * Precedence: a non-null password is first tried as the name of an environment variable. Only
     * if no such variable exists is it used as the literal password. The vault label is read only
     * when password is null. Returns null when both are null or the vault has no secret.
     */
    private static char[] resolvePassword(String password, String cryptoVaultLabel) {
        if (password != null) {
            final String encodedPassword = System.getenv(password);
            if (encodedPassword != null) {
                // The variable holds Base64 text. The decoded bytes are read as UTF-8 and trimmed,
                // so a trailing newline in the encoded value does not become part of the password.
                final byte[] decodedBytes = DatatypeConverter.parseBase64Binary(encodedPassword);
                return new String(decodedBytes, StandardCharsets.UTF_8).trim().toCharArray();
            }
            return password.toCharArray();
        }
        if (cryptoVaultLabel != null) {
            final String secret = CryptoVault.getInstance().readLabel(cryptoVaultLabel);
            return secret != null ? secret.toCharArray() : null;
        }
        return null;
    }
}
