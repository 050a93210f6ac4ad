package com.sylatix.enterprise.application.security.core.authentication.token;

import com.sylatix.enterprise.application.security.core.authentication.AuthPrincipal;
import com.sylatix.enterprise.application.security.core.common.request.RequestDetails;
import com.sylatix.enterprise.application.security.core.common.request.TokenDetails;

import java.util.Collection;

import lombok.EqualsAndHashCode;

import org.springframework.security.core.GrantedAuthority;

/**
 * Authentication of a request in local testing, where the principal comes from the request headers.
 */
@EqualsAndHashCode(callSuper = true)
public final class LocalAuthenticationToken extends AbstractSecurityToken {
    /**
     * Changing this value makes previously serialized tokens unreadable. Equality includes the
     * superclass fields, and this token never equals a token of another subclass holding the same
     * details.
     */
    private static final long serialVersionUID = 6796371068028L;

    /**
     * Only token and request details are taken here. The principal and authorities are left to the
     * superclass constructor.
     */
    public LocalAuthenticationToken(final TokenDetails tokenDetails, final RequestDetails requestDetails) {
        super(tokenDetails, requestDetails);
    }

    /**
     * Creates a token with the supplied array of authorities.
     *
     * @param authorities the collection of <tt>GrantedAuthority</tt>s for the
     *                    principal represented by this authentication object.
     */
    public LocalAuthenticationToken(final TokenDetails tokenDetails, final RequestDetails requestDetails,
                                   final AuthPrincipal authPrincipal, final Collection<? extends GrantedAuthority> authorities) {
        super(tokenDetails, requestDetails, authPrincipal, authorities);
    }
}
