/*
 * Builds the principal for requests whose auth header holds a user JWT. It passes the context's
 * auth JWT attributes, with access type USER_JWS, to the identity-aware factory method.
 */
package com.sylatix.enterprise.application.security.core.converter;

import com.sylatix.enterprise.application.security.core.authentication.AuthPrincipal;
import com.sylatix.enterprise.application.security.core.authentication.AuthPrincipalFactory;
import com.sylatix.enterprise.application.security.core.identity.IdentityTypes;
import com.sylatix.enterprise.application.security.core.validation.access.AccessType;
import com.sylatix.enterprise.application.security.core.validation.context.AuthenticationContext;

import java.text.ParseException;
import java.util.EnumMap;
import java.util.Map;

/**
 * The User JWT principal converter class.
 */
public class UserJwtPrincipalConverter implements PrincipalConverter {
    /**
     * Set as the USER consumer, because this path reads no cid claim from the token.
     */
    private static final String DEFAULT_MESSAGE = "NO_CONSUMER_IN_USER_TOKEN";

    @Override
    public AuthPrincipal convert(
            final AuthenticationContext authenticationContext, final Map<String, String> identityAttributes)
            throws ParseException {

        final Map<IdentityTypes, String> consumerIdentities = new EnumMap<>(IdentityTypes.class);
        consumerIdentities.put(IdentityTypes.USER, DEFAULT_MESSAGE);

        // identityAttributes is passed to the factory unchanged, and no SYSTEM consumer is set.
        return AuthPrincipalFactory.getAuthPrincipalWithIdentity(
                AccessType.USER_JWS, authenticationContext.getAuthJwtAttributes(), consumerIdentities, identityAttributes);
    }
}
