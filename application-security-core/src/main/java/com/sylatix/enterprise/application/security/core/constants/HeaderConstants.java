/*
 * Collects the header names and issuer values used in token handling as static constants; the
 * private constructor prevents instantiation.
 */
package com.sylatix.enterprise.application.security.core.constants;

/**
 * Class to provide list of header names
 *
 */
public class HeaderConstants {

	private HeaderConstants() {
	}

    public static final String CORRELATION_ID_HEADER_NAME = "correlation-id";

	public static final String SYNAPSE_SAML_TOKEN_HEADER = "SynapseSAML";

	public static final String SAML_TOKEN_HEADER = "x-mc-saml-token";

	public static final String AUTHORIZATION = "Authorization";

	public static final String MCWSSAML = "MCWSSAML";

	public static final String USER_TOKEN_HEADER = "x-client-identity";

	/**
	 * Unlike the constants above, these two are issuer identifiers rather than header names.
	 */
	public static final String MASTERCARD_ISSUER = "Mastercard";
	public static final String INTERNAL_SYSTEM_ISSUER = "/authorization/pdp";
}
