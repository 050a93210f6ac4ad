package com.sylatix.enterprise.ssl.pem;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStoreSpi;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Custom KeyStoreSpi implementation.
 * Used by the {@link PemKeyStoreProvider}.
 */
public class PemKeyStore extends KeyStoreSpi {

	private static final Logger LOGGER = LoggerFactory.getLogger(PemKeyStore.class);

	/**
	 * Replaced as a whole by each load from a stream, while the set methods add to it. A HashMap,
	 * so engineAliases gives no fixed order.
	 */
	private Map<String, Entry> entries = new HashMap<>();

	/**
	 * Retrieve an Entry object identified via its alias.
	 * @param alias The entry alias identifier.
	 * @return The Entry.
	 */
	private Entry getEntry(String alias) {
		return entries.get(alias);
	}

	@Override
	public Key engineGetKey(String alias, char[] password) {
		// The password argument is ignored; keys are returned as stored.
		Entry entry = getEntry(alias);
		return entry != null ? entry.getKey() : null;
	}

	@Override
	public Certificate[] engineGetCertificateChain(String alias) {
		Entry entry = getEntry(alias);
		return entry != null ? entry.getCertificateChain() : null;
	}

	@Override
	public Certificate engineGetCertificate(String alias) {
		Entry entry = getEntry(alias);
		if (entry != null) {
			// The leaf is the first element of the chain; an entry without a chain yields null.
			return entry.getCertificateChain().length != 0 ? entry.getCertificateChain()[0] : null;
		}
		return null;
	}

	@Override
	public Date engineGetCreationDate(String alias) {
		Date creationDate = null;
		Entry entry = getEntry(alias);
		if (entry == null) {
			return null;
		}
		// Entries keep no timestamp of their own, so the leaf certificate's notBefore stands in.
		// The result is null when the entry has no certificate.
		X509Certificate x509Certificate = (X509Certificate) entry.getCertificate();
		if (x509Certificate != null) {
			creationDate = x509Certificate.getNotBefore();
			if (creationDate == null) {
				return null;
			}
		}

		return creationDate;
	}

	@Override
	public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) {
		if (alias == null || key == null) {
			return;
		}

		// The chain is copied so later changes by the caller don't reach the stored entry; an
		// existing alias is overwritten.
		Entry entry = new Entry(key, chain.clone());
		entries.put(alias, entry);
	}

	@Override
	public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) {
		LOGGER.warn("Unsupported engineSetKeyEntry operation.");
	}

	@Override
	public void engineSetCertificateEntry(String alias, Certificate cert) {
		if (alias == null || cert == null) {
			return;
		}

		// A certificate entry is an Entry with a null key and a one-element chain.
		Entry entry = new Entry(null,
				new Certificate[] { cert });
		entries.put(alias, entry);
	}

	@Override
	public void engineDeleteEntry(String alias) {
		LOGGER.warn("Unsupported engineDeleteEntry operation.");
	}

	@Override
	public Enumeration<String> engineAliases() {
		// Iterates the live key set; changing entries while enumerating can throw
		// ConcurrentModificationException.
		final Iterator<String> keys = entries.keySet().iterator();
		return new Enumeration<String>() {

			@Override
			public String nextElement() {
				return keys.next();
			}

			@Override
			public boolean hasMoreElements() {
				return keys.hasNext();
			}
		};
	}

	@Override
	public boolean engineContainsAlias(String alias) {
		return entries.containsKey(alias);
	}

	@Override
	public int engineSize() {
		return entries.size();
	}

	@Override
	public boolean engineIsKeyEntry(String alias) {
		Entry entry = getEntry(alias);
		return entry != null && entry.isKey();
	}

	@Override
	public boolean engineIsCertificateEntry(String alias) {
		Entry entry = getEntry(alias);
		return entry != null && entry.isCertificate();
	}

	@Override
	public String engineGetCertificateAlias(Certificate cert) {
		if (cert != null) {
			for (Map.Entry<String, Entry> entry : entries.entrySet()) {
				// Compares by reference, so only the same Certificate instance matches, and only
				// against each entry's first certificate.
				if (cert == entry.getValue().getCertificate()) {
					return entry.getKey();
				}
			}
		}
		return null;
	}

	@Override
	public void engineStore(OutputStream stream, char[] password) {
		LOGGER.warn("Unsupported engineStore operation.");
	}

	@Override
	public void engineLoad(InputStream stream, char[] password) {
		Map<String, Entry> entryMap = new HashMap<>();

		// A null stream leaves the existing entries untouched.
		if (stream != null) {
			try {
				PemUtils.loadFrom(entryMap, stream);
			} catch (IOException | CertificateException e) {
				// A read failure is logged, not thrown; whatever was parsed before it still
				// replaces the previous entries.
				LOGGER.error("Failed to load keystore.", e);
			}
			entries = entryMap;
		}
	}

	/**
	 * Static class that represents a KeyStore entry.
	 */
	public static final class Entry {
        private final Key key;
        private final Certificate[] certificateChain;

        /**
         * Constructor to create an entry.
         * @param key The entry key.
         * @param certificateChain The entry associated certificate chain.
         */
        public Entry(Key key, Certificate[] certificateChain) {
            this.key = key;
            // An empty chain is stored as null, so isCertificate and getCertificate treat it like
            // no chain.
            if (certificateChain != null && certificateChain.length > 0) {
            	this.certificateChain = certificateChain;
            } else {
                this.certificateChain = null;
            }
        }

        /**
         * Retrieves the key.
         * @return The Key object.
         */
        public Key getKey() {
            return key;
        }

        /**
         * Verifies if this is a key entry.
         * @return TRUE if this is a key entry type.
         */
        public boolean isKey() {
            return key != null;
        }

        /**
         * Retrieves the certificate chain.
         * @return Array with all the certificates associated with this Entry.
         */
        public Certificate[] getCertificateChain() {
            if (certificateChain == null) {
                // Never returns null; callers get an empty array or a copy they may modify.
                return new Certificate[0];
            }

            return certificateChain.clone();
        }

        /**
         * Retrieves the first certificate from the certificate chain.
         * @return The Certificate object.
         */
        public Certificate getCertificate() {
            if (certificateChain == null) {
                return null;
            }

            return certificateChain[0];
        }

        /**
         * Verify if this is a certificate entry. Test if 
         * there is a certificate chain associated with this Entry.
         * @return TRUE if there is a certificate associated with it.
         */
        public boolean isCertificate() {
            return certificateChain != null;
        }
    }
}
