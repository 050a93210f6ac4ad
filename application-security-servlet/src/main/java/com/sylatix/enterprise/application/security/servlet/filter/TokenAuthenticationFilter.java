/*
 * Spring Security filter that turns each request into an authentication attempt.
 * attemptAuthentication gathers the headers and asks TokenHeaderUtil for the access type, using
 * the method, the URI and the synchronizer's last valid validation context. It then picks a
 * resolver for that type, builds the request details and resolves the token. The access type also
 * selects which token class wraps the details before the authentication manager checks them. On
 * success the parent stores the result, and the request is passed on down the filter chain.
 */
package com.sylatix.enterprise.application.security.servlet.filter;

import com.sylatix.enterprise.application.security.core.authentication.token.AbstractSecurityToken;
import com.sylatix.enterprise.application.security.core.authentication.token.BearerAuthenticationToken;
import com.sylatix.enterprise.application.security.core.authentication.token.MtlsAuthenticationToken;
import com.sylatix.enterprise.application.security.core.authentication.token.PublicAuthenticationToken;
import com.sylatix.enterprise.application.security.core.authentication.token.SamlAuthenticationToken;
import com.sylatix.enterprise.application.security.core.authentication.token.UserJWSAuthenticationToken;
import com.sylatix.enterprise.application.security.core.common.TokenHeaderUtil;
import com.sylatix.enterprise.application.security.core.common.request.RequestDetails;
import com.sylatix.enterprise.application.security.core.common.request.RequestHeaderValues;
import com.sylatix.enterprise.application.security.core.common.request.TokenDetails;
import com.sylatix.enterprise.application.security.core.sync.RemoteSynchronizer;
import com.sylatix.enterprise.application.security.core.token.resolver.TokenResolver;
import com.sylatix.enterprise.application.security.core.token.resolver.TokenResolverFactory;
import com.sylatix.enterprise.application.security.core.validation.access.AccessType;
import com.sylatix.enterprise.application.security.servlet.certificate.ServletCertificateExtractor;
import com.sylatix.enterprise.application.security.servlet.context.IdentityContext;

import java.io.IOException;
import java.util.NavigableMap;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import lombok.extern.slf4j.Slf4j;

import org.springframework.security.authentication.AbstractAuthenticationToken;
import org.springframework.security.core.Authentication;

@Slf4j
public class TokenAuthenticationFilter extends AbstractAuthenticationFilter {

    /**
     * Read once per request for its last valid validation context. LocalTokenAuthenticationFilter
     * passes null here and overrides the only method that reads it.
     */
    private final RemoteSynchronizer synchronizer;

    public TokenAuthenticationFilter(ServletCertificateExtractor servletCertificateExtractor, RemoteSynchronizer synchronizer) {
        super(servletCertificateExtractor);
        this.synchronizer = synchronizer;
    }

    @Override
    public Authentication attemptAuthentication(HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse) {

        NavigableMap<String, RequestHeaderValues> headers = getHeadersFromRequest(httpServletRequest);

        AccessType accessType = TokenHeaderUtil.determineAccessType(headers, httpServletRequest.getMethod(),
                httpServletRequest.getRequestURI(), this.synchronizer.getLastValidValidationContext());

        // The resolver depends only on the access type, so it is chosen before the request details
        // exist.
        TokenResolver tokenResolver = TokenResolverFactory.getTokenResolver(accessType);

        RequestDetails requestDetails = extractRequestDetails(httpServletRequest, headers, accessType);

        TokenDetails tokenDetails = tokenResolver.getToken(requestDetails);

        extractCorrelationIdFromRequest(requestDetails);

        AbstractAuthenticationToken authenticationRequest = getAuthenticationToken(accessType, requestDetails, tokenDetails);

        return this.getAuthenticationManager().authenticate(authenticationRequest);
    }

    @Override
    protected void successfulAuthentication(HttpServletRequest request, HttpServletResponse response, FilterChain chain, Authentication authResult) throws IOException, ServletException {
        // The parent stores authResult in the security context and runs the success handler before
        // the chain continues.
        super.successfulAuthentication(request, response, chain, authResult);
        // The parent's doFilter returns after successful authentication without continuing the
        // chain, so this call is what lets an authenticated request reach its target.
        chain.doFilter(request, response);
    }

    private AbstractAuthenticationToken getAuthenticationToken(AccessType accessType, RequestDetails requestDetails, TokenDetails tokenDetails) {

        AbstractSecurityToken token;

        // For example, a GATEWAY_JWS request yields a BearerAuthenticationToken. PUBLIC, and any
        // type not listed here, falls through to a PublicAuthenticationToken.
        if (accessType == AccessType.JWS || accessType == AccessType.GATEWAY_JWS || accessType == AccessType.J2S) {
            token = new BearerAuthenticationToken(tokenDetails, requestDetails);
        } else if (accessType == AccessType.SAML) {
            token = new SamlAuthenticationToken(tokenDetails, requestDetails);
        } else if (accessType == AccessType.USER_JWS) {
            token = new UserJWSAuthenticationToken(tokenDetails, requestDetails);

        } else if (accessType == AccessType.MTLS) {
            token = new MtlsAuthenticationToken(tokenDetails, requestDetails);
        } else {
            token = new PublicAuthenticationToken(tokenDetails, requestDetails);
        }

        return token;
    }

    @Override
    public void destroy() {
        // Runs when the container takes the filter out of service. The unset below reaches only
        // the ThreadLocal entry of the thread running this method.
        super.destroy();

        //clear the thread-local identity context
        IdentityContext.unset();
    }
}
