package com.sylatix.enterprise.application.security.core.validation.context;

import com.sylatix.enterprise.application.security.core.common.request.RequestDetails;
import com.sylatix.enterprise.application.security.core.common.request.TokenDetails;
import com.sylatix.enterprise.application.security.core.policy.model.OriginAccess;
import com.sylatix.enterprise.application.security.core.token.ClaimsSetWrapper;
import com.sylatix.enterprise.application.security.core.token.TokenSpecification;
import com.sylatix.enterprise.application.security.core.token.saml.SAMLAttributeWrapper;

import lombok.Getter;
import lombok.Setter;

/**
 * The security context of a request under validation: what the request carried, and the attributes that the
 * validators read from its tokens.
 */
@Getter
public abstract class InterceptorSecurityContext {

    /**
     * Must be non-null: getClientDn and getSAN dereference it without a check, unlike
     * tokenDetails.
     */
    private final RequestDetails requestDetails;

    /**
     * The token of the request, or null when it carries none (mTLS and public requests).
     */
    private final TokenDetails tokenDetails;

    /**
     * The normalised request path.
     */
    private final String resource;

    /**
     * The HTTP method of the request.
     */
    private final String action;

    /**
     * Selects the validation path. JWSValidationStrategy accepts only PROTECTED, and
     * PublicEndpointValidator passes only PUBLIC.
     */
    private final OriginAccess originAccess;

    /**
     * The attributes of the token used to authenticate the request.
     */
    @Setter
    private ClaimsSetWrapper authJwtAttributes;

    /**
     * The attributes of the user token propagated with the request.
     */
    @Setter
    private ClaimsSetWrapper propagatedJwtAttributes;

    /**
     * The attributes of the SAML assertion used to authenticate the request.
     */
    @Setter
    private SAMLAttributeWrapper authSamlAttributes;

    /**
     * The attributes of the SAML assertion propagated with the request.
     */
    @Setter
    private SAMLAttributeWrapper propagatedSamlAttributes;

    /**
     * Only the request-derived fields are set here. The four attribute fields start as null and
     * are filled, or cleared back to null, by validators through the setters. Readers must
     * therefore expect null at any stage.
     */
    protected InterceptorSecurityContext(RequestDetails requestDetails, TokenDetails tokenDetails, String resource,
                                         String action, OriginAccess originAccess) {
        this.requestDetails = requestDetails;
        this.tokenDetails = tokenDetails;
        this.resource = resource;
        this.action = action;
        this.originAccess = originAccess;
    }

    /**
     * Yields null rather than failing when the request carries no token.
     */
    public String getToken() {
        return tokenDetails != null ? tokenDetails.getToken() : null;
    }

    public TokenSpecification getTokenSpecification() {
        return tokenDetails != null ? tokenDetails.getTokenSpecification() : null;
    }

    /**
     * @return the distinguished name of the client certificate
     */
    public String getClientDn() {
        return requestDetails.getClientDn();
    }

    /**
     * @return the subject alternative name of the client certificate
     */
    public String getSAN() {
        return requestDetails.getSan();
    }
}
