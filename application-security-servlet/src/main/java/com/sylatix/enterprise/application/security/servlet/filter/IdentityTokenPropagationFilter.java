package com.sylatix.enterprise.application.security.servlet.filter;

import com.sylatix.enterprise.application.security.core.authentication.token.AbstractSecurityToken;
import com.sylatix.enterprise.application.security.core.common.request.RequestDetails;
import com.sylatix.enterprise.application.security.core.common.request.TokenDetails;
import com.sylatix.enterprise.application.security.core.constants.HeaderConstants;
import com.sylatix.enterprise.application.security.core.token.resolver.TokenResolverFactory;
import com.sylatix.enterprise.application.security.core.validation.access.AccessType;
import com.sylatix.enterprise.application.security.identity.IdentityTokenProvider;
import com.sylatix.enterprise.application.security.identity.IdentityTokenSpecification;

import java.io.IOException;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.core.Ordered;
import org.springframework.core.annotation.Order;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.util.ObjectUtils;
import org.springframework.web.filter.OncePerRequestFilter;

/**
 * Filter to populate the RequestScoped Identity Token Provider bean
 */
@Order(Ordered.LOWEST_PRECEDENCE - 100)
@Slf4j
@RequiredArgsConstructor
public class IdentityTokenPropagationFilter extends OncePerRequestFilter {

    /**
     * Resolved per request, because the target bean is request scoped.
     */
    private final ObjectProvider<IdentityTokenProvider> identityTokenProvider;

    @Override
    protected void doFilterInternal(HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse, FilterChain filterChain) throws IOException, ServletException {
        log.debug("Fetching request scoped IdentityTokenProvider for token propagation.");
        // May return null. In that case nothing is propagated and the request just continues.
        IdentityTokenProvider identityToken = this.identityTokenProvider.getIfAvailable();

        if(!ObjectUtils.isEmpty(identityToken)) {

            // Only an AbstractSecurityToken carries RequestDetails as its details. Any other
            // authentication leaves the provider empty.
            if(!ObjectUtils.isEmpty(SecurityContextHolder.getContext().getAuthentication())
            && (SecurityContextHolder.getContext().getAuthentication() instanceof AbstractSecurityToken)) {

                AbstractSecurityToken securityToken = (AbstractSecurityToken) SecurityContextHolder.getContext().getAuthentication();
                RequestDetails requestDetails = (RequestDetails) securityToken.getDetails();

                AccessType accessType = requestDetails.getAccessType();
                // The token is resolved again from the stored request details, with the resolver
                // the authentication filter used for the same access type.
                TokenDetails tokenDetails = TokenResolverFactory.getTokenResolver(accessType).getToken(requestDetails);

                // Priority order is the explicit user token header, then the SAML header, then the
                // token implied by the access type. Only the first match is stored. JWS, J2S, MTLS
                // and public requests without either header store nothing.
                if(requestDetails.getHeaders().containsKey(HeaderConstants.USER_TOKEN_HEADER)) {
                    String userJWTHeader = requestDetails.getHeader(HeaderConstants.USER_TOKEN_HEADER);
                    log.debug("Populating identity token provider with JWT token from {} header.", HeaderConstants.USER_TOKEN_HEADER);
                    identityToken.putIdentityToken(IdentityTokenSpecification.JWT, userJWTHeader);

                } else if(requestDetails.getHeaders().containsKey(HeaderConstants.SYNAPSE_SAML_TOKEN_HEADER)) {
                    String samlHeader = requestDetails.getHeader(HeaderConstants.SYNAPSE_SAML_TOKEN_HEADER);
                    log.debug("Populating identity token provider with SAML token from {} header.", HeaderConstants.SYNAPSE_SAML_TOKEN_HEADER);
                    identityToken.putIdentityToken(IdentityTokenSpecification.SAML, samlHeader);

                } else if(accessType == AccessType.USER_JWS) {
                    log.debug("Populating identity token provider with user JWT token from {} header.", HeaderConstants.AUTHORIZATION);
                    identityToken.putIdentityToken(IdentityTokenSpecification.JWT, tokenDetails.getToken());

                } else if(accessType == AccessType.GATEWAY_JWS) {
                    log.debug("Populating identity token provider with JWT token from {} header.", HeaderConstants.AUTHORIZATION);
                    identityToken.putIdentityToken(IdentityTokenSpecification.JWT, tokenDetails.getToken());

                } else if(accessType == AccessType.SAML) {
                    log.debug("Populating identity token provider with SAML token from {} header.", HeaderConstants.AUTHORIZATION);
                    identityToken.putIdentityToken(IdentityTokenSpecification.SAML, tokenDetails.getToken());
                }
            }
        }
        // Always reached, whether or not an identity token was stored.
        filterChain.doFilter(httpServletRequest, httpServletResponse);
    }
}
