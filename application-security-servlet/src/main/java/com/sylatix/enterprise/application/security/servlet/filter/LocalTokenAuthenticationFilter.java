/*
 * Authenticates requests with an access type taken from the headers alone through
 * LocalAccessTypeConverter, instead of the parent's header, method, URI and synchronizer check.
 * Only PUBLIC access runs a real resolver. SAML and every other type get an empty token of a fixed
 * specification. The result is wrapped in a PublicAuthenticationToken or a
 * LocalAuthenticationToken and handed to the authentication manager. The inherited success
 * handling then continues the chain.
 */
package com.sylatix.enterprise.application.security.servlet.filter;

import com.sylatix.enterprise.application.security.core.authentication.token.LocalAuthenticationToken;
import com.sylatix.enterprise.application.security.core.authentication.token.PublicAuthenticationToken;
import com.sylatix.enterprise.application.security.core.common.LocalAccessTypeConverter;
import com.sylatix.enterprise.application.security.core.common.request.RequestDetails;
import com.sylatix.enterprise.application.security.core.common.request.RequestHeaderValues;
import com.sylatix.enterprise.application.security.core.common.request.TokenDetails;
import com.sylatix.enterprise.application.security.core.token.TokenSpecification;
import com.sylatix.enterprise.application.security.core.token.resolver.PublicTokenResolver;
import com.sylatix.enterprise.application.security.core.token.resolver.TokenResolver;
import com.sylatix.enterprise.application.security.core.validation.access.AccessType;
import com.sylatix.enterprise.application.security.servlet.certificate.ServletCertificateExtractor;

import java.util.NavigableMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import lombok.extern.slf4j.Slf4j;

import org.springframework.security.authentication.AbstractAuthenticationToken;
import org.springframework.security.core.Authentication;

@Slf4j
public class LocalTokenAuthenticationFilter extends TokenAuthenticationFilter{

    /**
     * Used only for PUBLIC access; getToken replaces the resolver for every other type with a
     * fixed empty token.
     */
    private final TokenResolver publicTokenResolver;

    public LocalTokenAuthenticationFilter(ServletCertificateExtractor localServletCertificateExtractor) {
        // No synchronizer is passed. The parent reads it only in its own attemptAuthentication,
        // which this class overrides, so it is never used here.
        super(localServletCertificateExtractor, null);
        publicTokenResolver = new PublicTokenResolver();
    }

    /**
     * Override parent {@code TokenAuthenticationFilter#attemptAuthentication(HttpServletRequest, HttpServletResponse)}
     * method to determine the access type locally from the request headers
     */
    @Override
    public Authentication attemptAuthentication(HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse) {
        NavigableMap<String, RequestHeaderValues> headers = getHeadersFromRequest(httpServletRequest);

        AccessType accessType = LocalAccessTypeConverter.getAccessType(headers);

        RequestDetails requestDetails = extractRequestDetails(httpServletRequest, headers, accessType);

        // Unlike in the parent, the token comes from getToken below rather than from
        // TokenResolverFactory.
        TokenDetails tokenDetails = getToken(requestDetails);

        extractCorrelationIdFromRequest(requestDetails);

        AbstractAuthenticationToken authenticationRequest = getAuthenticationTokenForRequest(accessType, requestDetails, tokenDetails);

        return this.getAuthenticationManager().authenticate(authenticationRequest);
    }

    private TokenDetails getToken(RequestDetails requestDetails) {
        // For example, a SAML request gets TokenDetails(SAML, ""), while MTLS or USER_JWS falls to
        // the default and gets TokenDetails(JWS, "").
        switch (requestDetails.getAccessType()) {
            case PUBLIC:
                return publicTokenResolver.getToken(requestDetails);
            case SAML:
                return new TokenDetails(TokenSpecification.SAML, "");
            //every other access type gets an empty JWS token
            default:
                return new TokenDetails(TokenSpecification.JWS, "");
        }
    }

    private AbstractAuthenticationToken getAuthenticationTokenForRequest(AccessType accessType, RequestDetails requestDetails, TokenDetails tokenDetails) {
        // Every non-PUBLIC type, SAML included, becomes a LocalAuthenticationToken, so the
        // parent's per-type token classes are not used here.
        if(accessType == AccessType.PUBLIC) {
            return new PublicAuthenticationToken(tokenDetails, requestDetails);
        }
        return new LocalAuthenticationToken(tokenDetails, requestDetails);
    }
}
