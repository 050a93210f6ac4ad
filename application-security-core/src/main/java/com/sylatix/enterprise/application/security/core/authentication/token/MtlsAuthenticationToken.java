package com.sylatix.enterprise.application.security.core.authentication.token;

import com.sylatix.enterprise.application.security.core.authentication.AuthPrincipal;
import com.sylatix.enterprise.application.security.core.common.request.RequestDetails;
import com.sylatix.enterprise.application.security.core.common.request.TokenDetails;

import java.util.Collection;

import lombok.EqualsAndHashCode;

import org.springframework.security.core.GrantedAuthority;

/**
 * An mTLS token that never exposes the token value as its credential.
 */
@EqualsAndHashCode(callSuper = true)
public final class MtlsAuthenticationToken extends AbstractSecurityToken {
    private static final long serialVersionUID = 56631813815433165L;

    /**
     * Unauthenticated form, with no principal and an empty authority list.
     */
    public MtlsAuthenticationToken(final TokenDetails tokenDetails, final RequestDetails requestDetails) {
        super(tokenDetails, requestDetails);
    }

    /**
     * Creates a token with the supplied array of authorities.
     *
     * @param authorities the collection of <tt>GrantedAuthority</tt>s for the
     *                    principal represented by this authentication object.
     */
    public MtlsAuthenticationToken(final TokenDetails tokenDetails, final RequestDetails requestDetails, final AuthPrincipal authPrincipal,
                                   final Collection<? extends GrantedAuthority> authorities) {

        super(tokenDetails, requestDetails, authPrincipal, authorities);
    }

    /**
     * Overrides the base class, which would return the raw token, so callers reading credentials
     * get null.
     */
    @Override
    public Object getCredentials() {
        // No credentials are kept for mTLS tokens.
        return null;
    }
}
