/*
 * Builds a token request for one outgoing call, with this application as consumer and the target
 * service as producer, and returns the token string. The call's method and path are matched
 * against the producer's endpoint expressions to choose the URI expression. The request then goes
 * to the cache when caching is enabled, or straight over HTTP otherwise. All four collaborators
 * arrive through setters and must be set before getToken is called.
 */
package com.sylatix.enterprise.secure.request.core.token;

import com.sylatix.enterprise.secure.request.core.annotation.MCRetriable;
import com.sylatix.enterprise.secure.request.core.expression.EndpointExpression;
import com.sylatix.enterprise.secure.request.core.expression.ExpressionMatcher;
import com.sylatix.enterprise.secure.request.core.expression.ExpressionService;
import com.sylatix.enterprise.secure.request.core.properties.ApplicationProperties;
import com.sylatix.enterprise.secure.request.core.properties.CacheProperties;

import java.io.IOException;
import java.net.URI;
import java.util.List;
import java.util.Objects;

import javax.xml.namespace.QName;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpMethod;

/**
 * Token client that provides methods to fetch token.
 */
@MCRetriable
@Slf4j
public class SecureTokenClient implements TokenClient {

    private ApplicationProperties applicationProperties;

    private CacheProperties cacheProperties;

    private ExpressionService expressionService;

    private TokenCacheService tokenCacheService;

    /**
     * This method returns a token from the cache if caching is enabled, otherwise over HTTP.
     *
     * @param httpMethod        HTTP method that's used in the actual request
     * @param uri               URI that's used in the actual request
     * @param producerNamespace Namespace of the producer
     * @param producerName      Service name of the producer
     * @return SecureToken as String
     */
    @Override
    public String getToken(HttpMethod httpMethod, URI uri, String producerNamespace,
        String producerName) throws IOException {

        // The consumer identity comes from this application's own configuration, not from the call
        // arguments.
        var consumerNamespace = applicationProperties.getNamespace();
        var consumerName = applicationProperties.getName();

        // The QName is the key for the expression lookup and also the request's service field, so
        // it takes part in TokenRequest equality and in the cache key.
        var producerQName = new QName(producerNamespace, producerName);
        var uriExpression = getUriExpression(producerQName, httpMethod, uri.getPath());

        // resource holds the path and is left out of equality, while uriExpression is kept in it;
        // two paths such as /orders/1 and /orders/2 that match one expression therefore share a
        // cache entry.
        var tokenRequest = TokenRequest.builder()
            .consumerNamespace(consumerNamespace)
            .consumerName(consumerName)
            .service(producerQName)
            .action(httpMethod.name())
            .uriExpression(uriExpression)
            .resource(uri.getPath())
            .refresh(false)
            .build();

        log.debug(tokenRequest.toString());

        // Both branches receive the same request object; the flag decides only whether the cache
        // or a direct HTTP call supplies the response.
        TokenResponse tokenResponse = cacheProperties.isEnabled() ? tokenCacheService
            .getTokenFromCache(tokenRequest)
            : tokenCacheService.getTokenFromHttp(tokenRequest);

        // A null response, which a plain cache read can return, throws a NullPointerException
        // here, while a response that has no token gives an empty string.
        var token = Objects.requireNonNull(tokenResponse).getToken();
        if (token == null) {
            return "";
        }
        return token;
    }

    /**
     * Falls back to the literal path when no expression matches; for example, GET /health with no
     * matching entry gives "/health" as the expression.
     */
    private String getUriExpression(QName targetQName, HttpMethod httpMethod, String uriString) {
        List<EndpointExpression> allExpressions = expressionService
            .fetchEndpointExpression(targetQName)
            .getExpressionList();

        String matchingUriExpression = ExpressionMatcher
            .getMatchingUriExpression(uriString, httpMethod, allExpressions);

        if (matchingUriExpression == null) {
            matchingUriExpression = uriString;
        }
        return matchingUriExpression;
    }

    @Autowired
    public void setExpressionService(ExpressionService expressionService) {
        this.expressionService = expressionService;
    }

    @Autowired
    public void setTokenCacheService(TokenCacheService tokenCacheService) {
        this.tokenCacheService = tokenCacheService;
    }

    @Autowired
    public void setCacheProperties(CacheProperties cacheProperties) {
        this.cacheProperties = cacheProperties;
    }

    @Autowired
    public void setApplicationProperties(ApplicationProperties applicationProperties) {
        this.applicationProperties = applicationProperties;
    }
}
