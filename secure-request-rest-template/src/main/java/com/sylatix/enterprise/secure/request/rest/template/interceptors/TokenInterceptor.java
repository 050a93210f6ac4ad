/*
 * Final interceptor that sends each request to a URI resolved by RouteResolver. Plain http or
 * https results pass through with the resolved URI. An mc result is rewritten to https and gets a
 * bearer Authorization header from TokenClient. Any other scheme throws InvalidURIException. The
 * request is never copied: a SecureRequestWrapper overrides only its URI and delegates headers and
 * method to the original.
 */
package com.sylatix.enterprise.secure.request.rest.template.interceptors;

import com.sylatix.enterprise.secure.request.core.constants.SchemeConstants;
import com.sylatix.enterprise.secure.request.core.exceptions.InvalidURIException;
import com.sylatix.enterprise.secure.request.core.properties.RequestDetails;
import com.sylatix.enterprise.secure.request.core.route.RouteResolver;
import com.sylatix.enterprise.secure.request.core.token.TokenClient;
import com.sylatix.enterprise.secure.request.rest.template.wrappers.SecureRequestWrapper;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Objects;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpRequest;
import org.springframework.http.client.ClientHttpRequestExecution;
import org.springframework.http.client.ClientHttpRequestInterceptor;
import org.springframework.http.client.ClientHttpResponse;
import org.springframework.stereotype.Component;
import org.springframework.web.util.UriComponentsBuilder;

@Component
@Slf4j
public class TokenInterceptor implements ClientHttpRequestInterceptor {

    /**
     * Both collaborators are set through the autowired setters below and must be present before
     * intercept is called.
     */
    private RouteResolver routeResolver;
    private TokenClient tokenClient;

    @Override
    public ClientHttpResponse intercept(HttpRequest httpRequest, byte[] body,
                                        ClientHttpRequestExecution execution) throws IOException {
        // Runs for every request; resolution or token errors propagate to the RestTemplate caller.
        SecureRequestWrapper requestWrapper = createSecureRequestWrapper(httpRequest);

        return execution.execute(requestWrapper, body);
    }

    public SecureRequestWrapper createSecureRequestWrapper(HttpRequest request) throws IOException {
        // The resolved details supply the target URI plus the namespace and name used for token
        // lookup and error messages.
        RequestDetails requestDetails = routeResolver.getRequestDetails(request.getURI());
        URI resolvedURI = requestDetails.getUri();

        switch (resolvedURI.getScheme()) {
            case "http":
            case "https":
                // Even without token retrieval, the resolved URI replaces the original one.
                log.debug("Mastercard scheme '{}' not found on the request, skipping token retrieval...", "mc");

                return new SecureRequestWrapper(request, resolvedURI);
            case "mc":
                log.debug("Mastercard scheme '{}' found on the request, retrieving token...", "mc");
                try {
                    URI actualUri = new URI(UriComponentsBuilder.fromUri(resolvedURI)
                            .scheme("https")
                            .build()
                            .toString());
                    SecureRequestWrapper secureRequestWrapper = new SecureRequestWrapper(request, actualUri);
                    // Runs after wrapping, so the token client receives the https URI that will
                    // actually be called.
                    addAuthorizationHeader(requestDetails, secureRequestWrapper);

                    return secureRequestWrapper;
                } catch (URISyntaxException e) {
                    // Names the service as namespace.name so the failing route can be traced.
                    String errorMessage = "AF-ASR-0001: Failed to resolve URI for service '"
                            + requestDetails.getNamespace() + '.' + requestDetails.getName()
                            + "'. The syntax of '" + resolvedURI + "' is incorrect or it contains invalid characters.";

                    log.error(errorMessage, e);

                    throw new InvalidURIException(errorMessage);
                }
            default:
                // Lists the accepted schemes joined with "|".
                String errorMessage = "AF-ASR-0001: Invalid scheme detected in the request: '"
                        + resolvedURI + "'. Supported schemes are '"
                        + String.join("|", SchemeConstants.VALID_RESOLVED_SCHEMES) + "'.";

                log.error(errorMessage);

                throw new InvalidURIException(errorMessage);
        }
    }

    /**
     * An empty token leaves the request without an Authorization header instead of failing.
     */
    private void addAuthorizationHeader(RequestDetails requestDetails, SecureRequestWrapper secureRequestWrapper) throws IOException {
        // requireNonNull throws NullPointerException when the request method is null, instead of
        // passing null to the token client.
        String token = tokenClient.getToken(Objects.requireNonNull(secureRequestWrapper.getMethod()),
                secureRequestWrapper.getURI(), requestDetails.getNamespace(), requestDetails.getName());

        if (token.isEmpty()) {
            log.debug("Token is empty, not setting {} header", HttpHeaders.AUTHORIZATION);
        } else {
            // Headers belong to the wrapped original request, and add appends, so an Authorization
            // value already present stays alongside this one.
            secureRequestWrapper.getHeaders().add(HttpHeaders.AUTHORIZATION, "Bearer " + token);
            log.debug("Added token to {} header", HttpHeaders.AUTHORIZATION);
        }
    }

    @Autowired
    public void setTokenClient(TokenClient tokenClient) {
        this.tokenClient = tokenClient;
    }

    @Autowired
    public void setRouteResolver(RouteResolver routeResolver) {
        this.routeResolver = routeResolver;
    }
}
