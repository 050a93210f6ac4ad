package com.sylatix.enterprise.application.security.core.common.request;

import com.sylatix.enterprise.application.security.core.token.TokenSpecification;

import java.io.Serializable;

import lombok.EqualsAndHashCode;
import lombok.Getter;

/**
 * The token that a request carries, with the specification it was read under.
 */
@Getter
@EqualsAndHashCode
public final class TokenDetails implements Serializable {

    private static final long serialVersionUID = -4620134961398871251L;

    private final TokenSpecification tokenSpecification;

    private final String token;

    /**
     * @param tokenSpecification the specification of the token
     * @param token              the token, without its scheme (the full header for SAML)
     */
    public TokenDetails(TokenSpecification tokenSpecification, String token) {
        this.tokenSpecification = tokenSpecification;
        this.token = token;
    }

    /**
     * The token itself is left out so it does not reach logs or messages; equals and hashCode
     * still compare it.
     */
    @Override
    public String toString() {
        return "TokenDetails{" +
                "tokenSpecification=" + tokenSpecification +
                '}';
    }
}
