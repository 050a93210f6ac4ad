package com.sylatix.enterprise.ssl.pem;

import java.security.Provider;

/**
 * Provides PEM based KeyStores implementation.
 */
public class PemKeyStoreProvider extends Provider {

	private static final long serialVersionUID = 9191297742731693336L;

	/**
	 * Base constructor.
	 * @param name Provider name.
	 * @param version Provider version.
	 * @param info Provider set info.
	 */
	protected PemKeyStoreProvider(String name, double version, String info) {
		super(name, version, info);
	}
	
	/**
	 * Default constructor to create an instance of {@link PemKeyStoreProvider}.
	 */
	public PemKeyStoreProvider() {
		this("PEM", 1.0, "Provides PEM based KeyStores");
		performSetup();
	}

	/**
	 * Initialize instance.
	 */
	private void performSetup() {
		// KeyStore.getInstance("PEM", provider) loads the class by this name, so the string must
		// follow any rename or move of PemKeyStore.
		put("KeyStore.PEM",
				"com.sylatix.enterprise.ssl.pem.PemKeyStore");
	}

}
