/*
 * Turns an incoming Authentication token into an authenticated token of type T.
 * authenticateRequest wraps the token's request and token details in an interceptor security
 * context and asks the AccessValidator for a decision. Only on VALID does it build an
 * AuthenticationContext, run the optional AuthenticationProviderService, and hand off to the
 * subclass's buildAuthenticatedToken. The provider and identity-details services are looked up
 * through ObjectProviders on every call, so either may be absent. Subclasses supply token
 * construction and can call executeUserIdentityDetailsService while doing it.
 */
package com.sylatix.enterprise.application.security.core.authentication.manager;

import com.sylatix.enterprise.application.security.core.authentication.AuthenticationProviderService;
import com.sylatix.enterprise.application.security.core.authentication.UserIdentityDetailsService;
import com.sylatix.enterprise.application.security.core.authentication.token.AbstractSecurityToken;
import com.sylatix.enterprise.application.security.core.common.request.RequestDetails;
import com.sylatix.enterprise.application.security.core.common.request.TokenDetails;
import com.sylatix.enterprise.application.security.core.exception.AuthenticationFilterValidationException;
import com.sylatix.enterprise.application.security.core.exception.PolicyNotAvailableException;
import com.sylatix.enterprise.application.security.core.validation.InterceptorSecurityContextValidator;
import com.sylatix.enterprise.application.security.core.validation.SecurityValidationStatusCode;
import com.sylatix.enterprise.application.security.core.validation.access.AccessValidator;
import com.sylatix.enterprise.application.security.core.validation.context.AccessValidationStatus;
import com.sylatix.enterprise.application.security.core.validation.context.AuthenticationContext;
import com.sylatix.enterprise.application.security.core.validation.context.InterceptorSecurityContext;

import java.text.ParseException;
import java.util.Collections;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.security.core.Authentication;

@Slf4j
public abstract class AbstractAuthenticationManager<T extends AbstractSecurityToken> {

    private final AccessValidator accessValidator;
    private final ObjectProvider<AuthenticationProviderService> authenticationProviderServiceProvider;
    private final ObjectProvider<UserIdentityDetailsService> userIdentityDetailsServiceProvider;

    protected AbstractAuthenticationManager(
            AccessValidator accessValidator,
            ObjectProvider<AuthenticationProviderService> authenticationProviderServiceProvider,
            ObjectProvider<UserIdentityDetailsService> userIdentityDetailsServiceProvider) {
        this.accessValidator = accessValidator;
        this.authenticationProviderServiceProvider = authenticationProviderServiceProvider;
        this.userIdentityDetailsServiceProvider = userIdentityDetailsServiceProvider;
    }

    /**
     * Only ParseException is translated here. AuthenticationException from the provider service,
     * and the two validation exceptions thrown below, propagate unchanged.
     */
    protected T authenticateRequest(Authentication authentication) {
        try {
            //Validate authentication request
            @SuppressWarnings("unchecked") T token = (T) authentication;
            // The casts assume an AbstractSecurityToken whose details are RequestDetails; a
            // mismatch throws ClassCastException, which is not caught.
            RequestDetails requestDetails = (RequestDetails) token.getDetails();
            TokenDetails tokenDetails = token.getTokenDetails();
            InterceptorSecurityContext interceptorSecurityContext
                    = new InterceptorSecurityContextValidator(requestDetails, tokenDetails);
            // Goes through getAccessValidator rather than the field, so a subclass overriding the
            // getter changes which validator decides.
            AccessValidationStatus accessValidationStatus
                    = getAccessValidator().validateRequest(interceptorSecurityContext);
            log.debug("Validation Outcome: {} - {} - {}", accessValidationStatus.getStatus(),
                    accessValidationStatus.getStatus().getDescription(), accessValidationStatus.getDecision());
            // Any status other than VALID rejects the request. POLICY_NOT_AVAILABLE is the only
            // code mapped to PolicyNotAvailableException; every other non-VALID code becomes
            // AuthenticationFilterValidationException. Both exceptions carry the same message
            // text.
            if (accessValidationStatus.getStatus().getStatusCode() != SecurityValidationStatusCode.VALID) {
                //Check if status code is "Policy not available"
                if (accessValidationStatus.getStatus().getStatusCode() == SecurityValidationStatusCode.POLICY_NOT_AVAILABLE) {
                    final String errorMessage = "AF-ASF-0001: Failed to authenticate the request to "
                            + requestDetails.getRequestUri() + ". Received status code: "
                            + accessValidationStatus.getStatus();
                    log.error(errorMessage);
                    throw new PolicyNotAvailableException(errorMessage);
                } else {
                    final String errorMessage = "AF-ASF-0001: Failed to authenticate the request to "
                            + requestDetails.getRequestUri() + ". Received status code: "
                            + accessValidationStatus.getStatus();
                    log.error(errorMessage);
                    throw new AuthenticationFilterValidationException(errorMessage);
                }
            } else {
                log.debug("Status was {}. Calling next filter in filter chain.", accessValidationStatus.getStatus());
                final AuthenticationContext authenticationContext = new AuthenticationContext(interceptorSecurityContext);
                // The provider service runs before buildAuthenticatedToken, so a rejection it
                // throws stops the flow before any token is built.
                executeAuthenticationService(authenticationContext);
                return buildAuthenticatedToken(authenticationContext);
            }
        } catch (ParseException e) {
            // The ParseException, for example one raised while building the token, is kept as the
            // cause of the wrapping exception.
            String errorMessage = "Failed to parse token from security context.";
            log.error(errorMessage);
            throw new AuthenticationFilterValidationException(errorMessage, e);
        }
    }

    /**
     * Resolves the service on each call. When no bean exists the step is skipped, and the request
     * is accepted on access validation alone.
     */
    protected void executeAuthenticationService(AuthenticationContext context) {
        final AuthenticationProviderService authenticationProviderService = authenticationProviderServiceProvider
                .getIfAvailable();
        if (authenticationProviderService != null) {
            authenticationProviderService.authenticate(context);
        }
    }

    /**
     * Never returns null. An absent service, a null result or an empty map all yield
     * Collections.emptyMap(), which is immutable, so callers must not add to the result.
     */
    protected Map<String, String> executeUserIdentityDetailsService(AuthenticationContext authenticationContext) {
        final UserIdentityDetailsService userIdentityDetailsService = userIdentityDetailsServiceProvider
                .getIfAvailable();
        if (userIdentityDetailsService != null) {
            final Map<String, String> attributesMap = userIdentityDetailsService.getIdentityAttributes(authenticationContext);
            if (attributesMap != null && !attributesMap.isEmpty()) {
                return attributesMap;
            }
        }
        return Collections.emptyMap();
    }

    /**
     * Called only after validation returned VALID and the provider service, if present, accepted
     * the request. A ParseException thrown here is wrapped by authenticateRequest.
     */
    protected abstract T buildAuthenticatedToken(AuthenticationContext authenticationContext) throws ParseException;

    protected AccessValidator getAccessValidator() {
        return accessValidator;
    }
}
