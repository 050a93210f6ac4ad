package com.sylatix.enterprise.application.security.core.token.resolver;

import com.sylatix.enterprise.application.security.core.validation.access.AccessType;

/** 
 * <p>
 * TokenResolverFactory class.
 */
public final class TokenResolverFactory {

	/** The JWS Token Resolver. */
	private static final TokenResolver JWT_TOKEN_RESOLVER = new JWSTokenResolver();

	
	/** The J2S Token Resolver. */
	private static final TokenResolver J2S_TOKEN_RESOLVER = new J2STokenResolver();
	
	/** The SAML Token Resolver. */
	private static final TokenResolver SAML_TOKEN_RESOLVER = new SAMLTokenResolver();
	
	/** The Public Token Resolver. */
	private static final TokenResolver PUBLIC_TOKEN_RESOLVER = new PublicTokenResolver();
	
	/** The User JWS Token Resolver. */
	private static final TokenResolver USER_JWS_TOKEN_RESOLVER = new UserJWSTokenResolver();
	
	/** The MTLS Token Resolver. */
	private static final TokenResolver MTLS_TOKEN_RESOLVER = new MTLSTokenResolver();
	
	/**
	 * Instantiates a new token resolver factory.
	 */
	private TokenResolverFactory() { }

	/**
	 * Gets the access token resolver.
	 *
	 * @param accessType the access type
	 * @return the access token resolver
	 */
	public static TokenResolver getTokenResolver(final AccessType accessType) {
		
		// The same static instances are handed out to every caller, so resolvers must keep no
		// per-request state. GATEWAY_JWS shares the plain JWS resolver.
		if (accessType == AccessType.JWS || accessType == AccessType.GATEWAY_JWS) {
			return JWT_TOKEN_RESOLVER;
		} else if (accessType == AccessType.J2S) {
			return J2S_TOKEN_RESOLVER;
		} else if (accessType == AccessType.SAML) {
			return SAML_TOKEN_RESOLVER;
		} else if (accessType == AccessType.USER_JWS) {
			return USER_JWS_TOKEN_RESOLVER;
		} else if (accessType == AccessType.MTLS) {
			return MTLS_TOKEN_RESOLVER;
		} else {
			// Every other access type, including null, gets the public resolver; the == checks
			// never throw on null.
			return PUBLIC_TOKEN_RESOLVER;
		}
	}

}
