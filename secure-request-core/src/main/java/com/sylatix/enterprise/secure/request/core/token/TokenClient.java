package com.sylatix.enterprise.secure.request.core.token;

import java.io.IOException;
import java.net.URI;

import org.springframework.http.HttpMethod;

/**
 * This is a client API to interact with the Token Provider Service.
 */
public interface TokenClient {

    /**
     * Accessor method to retrieve a token.
     *
     * @param httpMethod        HTTP method that's used in the actual request
     * @param uri               URI that's used in the actual request
     * @param producerNamespace Namespace of the producer
     * @param producerName      Service name of the producer
     * @return SecureToken as String
     */
    String getToken(HttpMethod httpMethod, URI uri, String producerNamespace, String producerName) throws
        IOException;
}
