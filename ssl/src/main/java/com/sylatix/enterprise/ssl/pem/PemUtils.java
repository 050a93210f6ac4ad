package com.sylatix.enterprise.ssl.pem;

import com.sylatix.enterprise.ssl.util.StringUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.security.Key;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FilenameUtils;
import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.openssl.PEMKeyPair;
import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.openssl.jcajce.JcaPEMKeyConverter;

/**
 * Reads PEM encoded certificates and keys into KeyStore entries.
 */
public class PemUtils {

	private static final String DEFAULT_CLIENT_ALIAS = "client-cert";
	private static final List<String> PEM_FORMATS = Arrays.asList("pem", "crt", "cer");

	/**
	 * Private constructor for static class
	 */
	private PemUtils() {
	}

	/**
	 * Read PEM-encoded certs and keys.
	 *
	 * @param result Map used to store a {@link PemKeyStore.Entry}
	 * @param stream Input stream containing PEM cert(s) and key.
	 * @exception CertificateException Exception thrown when a certificate could not be loaded.
	 * @exception IOException Exception thrown if an I/O error occurred while reading the stream.
	 */
	public static void loadFrom(Map<String, PemKeyStore.Entry> result, final InputStream stream)
			throws CertificateException, IOException {
		CertificateFactory factory = CertificateFactory.getInstance("X.509");
		// Keys are converted through BouncyCastle; certificates are parsed again by the platform
		// X.509 factory below.
		JcaPEMKeyConverter converter = new JcaPEMKeyConverter().setProvider(new BouncyCastleProvider());
		PEMParser reader = new PEMParser(new InputStreamReader(stream, StandardCharsets.UTF_8));

		List<Certificate> chain = new ArrayList<>();
		Key key = null;

		Object object;
		// Certificates keep their order in the stream. If several keys appear, the last one wins.
		// Other object types are skipped.
		while ((object = reader.readObject()) != null) {
			if (object instanceof X509CertificateHolder) {
				X509CertificateHolder certHolder = (X509CertificateHolder) object;
				Collection<? extends Certificate> certs = factory
						.generateCertificates(new ByteArrayInputStream(certHolder.getEncoded()));
				for (Certificate cert : certs) {
					if (cert instanceof X509Certificate) {
						chain.add(cert);
					}
				}
			} else if (object instanceof PEMKeyPair) {
				key = converter.getKeyPair((PEMKeyPair) object).getPrivate();
			} else if (object instanceof PrivateKeyInfo) {
				key = converter.getPrivateKey((PrivateKeyInfo) object);
			}
		}

		Certificate[] certificateChain = chain.isEmpty() ? null : chain.toArray(new Certificate[0]);

		// Make the individual certificates of the chain available under their own aliases.
		if (certificateChain != null) {
			// Example: three certificates give "client-cert", "client-cert-1" and "client-cert-2",
			// each holding one certificate. "client-cert" is then replaced below by the key entry
			// with the full chain.
			for (int counter = 0; counter < certificateChain.length; counter++) {
				result.put(getClientAliasForKeyStore(counter),
						new PemKeyStore.Entry(null, new Certificate[] { certificateChain[counter] }));
			}
		}

		// Written even when nothing was read, giving an entry with neither a key nor a chain.
		PemKeyStore.Entry e = new PemKeyStore.Entry(key, certificateChain);
		result.put(getClientAliasForKeyStore(0), e);
	}

	/**
	 * Creates a default alias to be used when setting the address for the certificate in the KeyStore.
	 * @param certIndex Certificate index.
	 * @return Alias to be associated to the certificate in the KeyStore.
	 */
	private static String getClientAliasForKeyStore(Integer certIndex) {
		// Index 0 gets the bare alias, so the key entry and the first certificate share it.
		if (certIndex != null && certIndex.intValue() == 0) {
			return DEFAULT_CLIENT_ALIAS;
		}
		return DEFAULT_CLIENT_ALIAS + "-" + certIndex;
	}
	
	/**
	 * Determine if keystore file is in a known PEM format (.pem, .crt, .cer).
	 *
	 * @param storeLocation
	 *            keystore location
	 * @return true if keystore file is one of the known PEM file formats, false
	 *         otherwise
	 */
	public static boolean isPemFormat(String storeLocation) {
		String fileExtension = FilenameUtils.getExtension(storeLocation);
		// The extension match is case-sensitive, so "cert.CRT" is not treated as PEM.
		return !StringUtils.isEmpty(fileExtension) && PEM_FORMATS.contains(fileExtension);
	}
}
