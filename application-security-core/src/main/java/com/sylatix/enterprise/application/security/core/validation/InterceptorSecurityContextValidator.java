package com.sylatix.enterprise.application.security.core.validation;

import com.sylatix.enterprise.application.security.core.common.request.RequestDetails;
import com.sylatix.enterprise.application.security.core.common.request.TokenDetails;
import com.sylatix.enterprise.application.security.core.net.PathNormalizer;
import com.sylatix.enterprise.application.security.core.policy.model.OriginAccess;
import com.sylatix.enterprise.application.security.core.validation.access.AccessType;
import com.sylatix.enterprise.application.security.core.validation.context.InterceptorSecurityContext;

/**
 * The security context of a request to validate, made from the details of the request and its token.
 */
public class InterceptorSecurityContextValidator extends InterceptorSecurityContext {

    /**
     * @param requestDetails the details of the request
     * @param tokenDetails   the token of the request, null for mTLS and public requests
     */
    public InterceptorSecurityContextValidator(RequestDetails requestDetails, TokenDetails tokenDetails) {
        // Only PUBLIC maps to OriginAccess.PUBLIC; every other access type, MTLS included, is
        // PROTECTED. The path is normalized before being stored.
        super(requestDetails, tokenDetails,
                PathNormalizer.normalizePath(requestDetails.getRequestUri()),
                requestDetails.getMethod(),
                requestDetails.getAccessType() == AccessType.PUBLIC ? OriginAccess.PUBLIC : OriginAccess.PROTECTED);
    }
}
