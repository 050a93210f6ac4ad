/*
 * Builds the principal for requests authenticated by a SAML assertion in the auth header. It
 * delegates to the identity-aware factory method with the SAML access type and the context's auth
 * SAML attributes.
 */
package com.sylatix.enterprise.application.security.core.converter;

import com.sylatix.enterprise.application.security.core.authentication.AuthPrincipal;
import com.sylatix.enterprise.application.security.core.authentication.AuthPrincipalFactory;
import com.sylatix.enterprise.application.security.core.identity.IdentityTypes;
import com.sylatix.enterprise.application.security.core.validation.access.AccessType;
import com.sylatix.enterprise.application.security.core.validation.context.AuthenticationContext;

import java.util.EnumMap;
import java.util.Map;

/**
 * The Principal converter for SAML tokens.
 */
public class SamlPrincipalConverter implements PrincipalConverter {

    /**
     * Set as the USER consumer, since no consumer id is taken from the assertion here.
     */
    private static final String DEFAULT_MESSAGE = "NO_CONSUMER_IN_SAML";

    @Override
    public AuthPrincipal convert(
            final AuthenticationContext authenticationContext, final Map<String, String> identityAttributes) {
        final Map<IdentityTypes, String> consumerIdentities = new EnumMap<>(IdentityTypes.class);
        // No SYSTEM entry is added.
        consumerIdentities.put(IdentityTypes.USER, DEFAULT_MESSAGE);

        return AuthPrincipalFactory.getAuthPrincipalWithIdentity(
                AccessType.SAML, authenticationContext.getAuthSamlAttributes(), consumerIdentities, identityAttributes);

    }
}
