/*
 * Delegates everything to the wrapped request except getURI, which returns the given URI, so
 * interceptors can change the target without copying the request.
 */
package com.sylatix.enterprise.secure.request.rest.template.wrappers;

import java.net.URI;

import lombok.extern.slf4j.Slf4j;

import org.springframework.http.HttpRequest;
import org.springframework.http.client.support.HttpRequestWrapper;

@Slf4j
public class SecureRequestWrapper extends HttpRequestWrapper {
    private URI uri;

    public SecureRequestWrapper(HttpRequest httpRequest, URI uri) {
        super(httpRequest);

        this.uri = uri;
    }

    @Override
    public URI getURI() {
        log.debug("Setting uri to {}", uri);

        return uri;
    }
}
