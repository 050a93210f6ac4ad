/*
 * Builds the principal for a request carrying a JWT in the auth header. The cid claim of that
 * token is recorded as the USER consumer when the request's access type is GATEWAY_JWS, and as
 * SYSTEM otherwise. A propagated identity then decides the source of the principal. A gateway-type
 * propagated JWT only adds its cid as USER and keeps the auth token as the source, while any other
 * propagated JWT or a propagated SAML assertion becomes the source. With no propagated identity
 * the auth token is used, and every path tags the principal as JWS access.
 */
package com.sylatix.enterprise.application.security.core.converter;

import com.sylatix.enterprise.application.security.core.authentication.AuthPrincipal;
import com.sylatix.enterprise.application.security.core.authentication.AuthPrincipalFactory;
import com.sylatix.enterprise.application.security.core.common.TokenHeaderUtil;
import com.sylatix.enterprise.application.security.core.identity.IdentityTypes;
import com.sylatix.enterprise.application.security.core.token.ClaimsSetWrapper;
import com.sylatix.enterprise.application.security.core.validation.access.AccessType;
import com.sylatix.enterprise.application.security.core.validation.context.AuthenticationContext;

import java.text.ParseException;
import java.util.EnumMap;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

/**
 * The JWT principal converter class.
 */
@Slf4j
public class JwtPrincipalConverter implements PrincipalConverter {

    @Override
    public AuthPrincipal convert(final AuthenticationContext securityContext, final Map<String, String> identityAttributes)
            throws ParseException {
        return getAuthPrincipal(securityContext, identityAttributes);
    }

    private AuthPrincipal getAuthPrincipal(final AuthenticationContext securityContext, final Map<String, String> identityAttributes)
            throws ParseException {
        final Map<IdentityTypes, String> consumerIdentities = new EnumMap<>(IdentityTypes.class);
        final ClaimsSetWrapper propagatedJwtAttributes = securityContext.getPropagatedJwtAttributes();
        final ClaimsSetWrapper authJwtAttributes = securityContext.getAuthJwtAttributes();

        // Read once up front, so the auth JWT attributes must be non-null on every path.
        final String authHeaderConsumerId = authJwtAttributes.getClaimAsString("cid");

        if (securityContext.getRequestDetails().getAccessType() == AccessType.GATEWAY_JWS) {
            consumerIdentities.put(IdentityTypes.USER, authHeaderConsumerId);
        } else {
            consumerIdentities.put(IdentityTypes.SYSTEM, authHeaderConsumerId);
        }

        if (propagatedJwtAttributes != null) {
            final AccessType propagatedJwtAccessType = TokenHeaderUtil.determineJWSAccessType(propagatedJwtAttributes.getClaimsSet());
            // For a gateway-type propagated token, its cid replaces the USER entry set above, and
            // a missing cid keeps the earlier value.
            if (propagatedJwtAccessType == AccessType.GATEWAY_JWS) {
                final Object userConsumerId = propagatedJwtAttributes.getClaim("cid");
                if (userConsumerId != null) {
                    consumerIdentities.put(IdentityTypes.USER, (String) userConsumerId);
                }
                return AuthPrincipalFactory.getAuthPrincipal(
                        AccessType.JWS, authJwtAttributes, consumerIdentities, identityAttributes);
            }
            // Non-gateway propagated tokens supply the user identity themselves through the
            // identity-aware factory method.
            return AuthPrincipalFactory.getAuthPrincipalWithIdentity(
                    AccessType.JWS, propagatedJwtAttributes, consumerIdentities, identityAttributes);

        } else if (securityContext.getPropagatedSamlAttributes() != null) {
            // Checked only when there is no propagated JWT.
            return AuthPrincipalFactory.getAuthPrincipalWithIdentity(
                    AccessType.JWS, securityContext.getPropagatedSamlAttributes(), consumerIdentities, identityAttributes);
        }

        return AuthPrincipalFactory.getAuthPrincipal(
                AccessType.JWS, authJwtAttributes, consumerIdentities, identityAttributes);
    }

}
