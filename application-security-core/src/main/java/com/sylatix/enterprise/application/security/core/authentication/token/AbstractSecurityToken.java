/*
 * Base Spring Security authentication token that carries the request's token data and, once
 * authenticated, the resolved principal. It has two constructors. One builds an unauthenticated
 * token with no authorities and no principal. The other builds an authenticated token with
 * authorities and a principal. The public setters are locked, so details and the authenticated
 * flag can only be set through those constructors.
 */
package com.sylatix.enterprise.application.security.core.authentication.token;

import com.sylatix.enterprise.application.security.core.authentication.AuthPrincipal;
import com.sylatix.enterprise.application.security.core.common.request.RequestDetails;
import com.sylatix.enterprise.application.security.core.common.request.TokenDetails;

import java.util.Collection;
import java.util.Collections;

import lombok.EqualsAndHashCode;
import lombok.Getter;

import org.springframework.security.authentication.AbstractAuthenticationToken;
import org.springframework.security.core.GrantedAuthority;

/**
 * Equality covers the parent's authorities, details and authenticated flag as well as the two
 * fields below.
 */
@EqualsAndHashCode(callSuper = true)
public abstract class AbstractSecurityToken extends AbstractAuthenticationToken {
    private static final long serialVersionUID = 8789954976362015207L;

    @Getter
    private final TokenDetails tokenDetails;
    private final AuthPrincipal authPrincipal;

    /**
     * Creates an unauthenticated token without authorities.
     */
    protected AbstractSecurityToken(final TokenDetails tokenDetails, final RequestDetails requestDetails) {
        super(Collections.emptyList());
        // Goes to the parent directly, because this class's setDetails override always throws.
        super.setDetails(requestDetails);
        super.setAuthenticated(false);

        this.tokenDetails = tokenDetails;
        // An unauthenticated token has no principal, so getPrincipal returns null until an
        // authenticated token replaces it.
        this.authPrincipal = null;
    }

    /**
     * Creates an authenticated token with the supplied authorities.
     *
     * @param authorities the collection of <tt>GrantedAuthority</tt>s for the
     *                    principal represented by this authentication object.
     */
    protected AbstractSecurityToken(final TokenDetails tokenDetails, final RequestDetails requestDetails, final AuthPrincipal authPrincipal,
                                 final Collection<? extends GrantedAuthority> authorities) {
        super(authorities);
        super.setDetails(requestDetails);
        // Calls the parent because the override below rejects true; this constructor is the only
        // way to mark a token authenticated.
        super.setAuthenticated(true);

        this.tokenDetails = tokenDetails;
        this.authPrincipal = authPrincipal;
    }

    @Override
    public void setAuthenticated(final boolean authenticated) {
        // Callers may still revoke authentication with false, but never grant it.
        if (authenticated) {
            throw new IllegalArgumentException(
                    "Cannot set this token to trusted - use "
                            + "constructor which takes a GrantedAuthority list instead.");
        }

        super.setAuthenticated(false);
    }

    @Override
    public void setDetails(final Object details) {
        // Throws for any value, even null, so details stay as set in the constructor.
        throw new IllegalStateException(
                "Cannot add the details to this instance - use "
                        + "constructor which takes a GrantedAuthority list instead.");
    }

    /**
     * Mtls and Public tokens override this to return null.
     */
    @Override
    public Object getCredentials() {
        // Token is the credential.
        return getTokenDetails().getToken();
    }

    @Override
    public Object getPrincipal() {
        return this.authPrincipal;
    }
}
