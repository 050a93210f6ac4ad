package com.sylatix.enterprise.secure.request.core.properties;

import java.net.URI;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.ToString;

/**
 * The URI of a request and the namespace and name of the target service, if known
 */
@Getter
@ToString
@AllArgsConstructor
public class RequestDetails {
    private final String namespace;

    private final String name;

    private final URI uri;

    /**
     * For URIs that don't follow the namespace and service convention; namespace and name stay
     * null.
     */
    public RequestDetails(URI uri) {
        this(null, null, uri);
    }
}
