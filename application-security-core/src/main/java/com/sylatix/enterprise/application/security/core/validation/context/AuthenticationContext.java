/*
 * Takes a snapshot of a validated request so that its principal and authorities can be built. The
 * constructor copies six things out of an InterceptorSecurityContext: the request details, the
 * token details, and the JWT and SAML attribute sets for both the authenticating token and the
 * propagated one. The validators must set those attributes on the interceptor context before this
 * object is built, because it is read only once.
 */
package com.sylatix.enterprise.application.security.core.validation.context;

import com.sylatix.enterprise.application.security.core.common.request.RequestDetails;
import com.sylatix.enterprise.application.security.core.common.request.TokenDetails;
import com.sylatix.enterprise.application.security.core.token.ClaimsSetWrapper;
import com.sylatix.enterprise.application.security.core.token.saml.SAMLAttributeWrapper;

import lombok.Getter;

/**
 * The context of a validated request, from which its principal and authorities are built.
 */
@Getter
public class AuthenticationContext {

    private final RequestDetails requestDetails;
    private final TokenDetails tokenDetails;
    private final ClaimsSetWrapper authJwtAttributes;
    private final ClaimsSetWrapper propagatedJwtAttributes;
    private final SAMLAttributeWrapper authSamlAttributes;
    private final SAMLAttributeWrapper propagatedSamlAttributes;

    /**
     * Copies references instead of reading through to the source, so an attribute set on the
     * interceptor context after this constructor runs is not seen here.
     */
    public AuthenticationContext(InterceptorSecurityContext interceptorSecurityContext) {
        this.requestDetails = interceptorSecurityContext.getRequestDetails();
        this.tokenDetails = interceptorSecurityContext.getTokenDetails();
        this.authJwtAttributes = interceptorSecurityContext.getAuthJwtAttributes();
        this.propagatedJwtAttributes = interceptorSecurityContext.getPropagatedJwtAttributes();
        this.authSamlAttributes = interceptorSecurityContext.getAuthSamlAttributes();
        this.propagatedSamlAttributes = interceptorSecurityContext.getPropagatedSamlAttributes();
    }
}
