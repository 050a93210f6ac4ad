package com.sylatix.enterprise.application.security.core.common.request;

import com.sylatix.enterprise.application.security.core.validation.access.AccessType;

import java.io.Serializable;
import java.util.Collections;
import java.util.List;
import java.util.NavigableMap;
import java.util.TreeMap;

import lombok.Builder;
import lombok.Value;

/**
 * Request contains the details from components of the request that are initially identified prior as it is processed
 * by the SDP components.  These can be modified by the components in the pipeline process.
 *
 */
@Value
@Builder
public class RequestDetails implements Serializable {

    /**
     * Changing this value makes previously serialized instances fail to deserialize.
     */
    private static final long serialVersionUID = 6695666360844988606L;

    String clientDn;

    AccessType accessType;

    String method;

    String requestUri;

    String serverName;

    int serverPort;

    NavigableMap<String, RequestHeaderValues> headers;

    String remoteHost;

    String remoteUser;

    int remotePort;

    String remoteAddr;

    String san;

    /**
     * Builds the current incoming request details.
     *
     * @param clientDn       the SDP client distinguished name (DN)
     * @param accessType     the access type
     * @param method         the HTTP method
     * @param requestUri     the request URI
     * @param serverName     the server name
     * @param serverPort     the server port
     * @param headers        the headers object
     * @param remoteHost     the remote host
     * @param remoteUser     the remote user
     * @param remotePort     the remote port
     * @param remoteAddr     the remote address
     * @param san            the client subject alternative name (SAN)
     */
    public RequestDetails(String clientDn, AccessType accessType, String method, String requestUri,  String serverName,
                          int serverPort, NavigableMap<String, RequestHeaderValues> headers, String remoteHost,
                          String remoteUser, int remotePort, String remoteAddr, String san) {

        this.clientDn = clientDn;
        this.accessType = accessType;

        this.method = method;
        this.requestUri = requestUri;
        this.serverName = serverName;
        this.serverPort = serverPort;

        this.remoteHost = remoteHost;
        this.remoteUser = remoteUser;
        this.remotePort = remotePort;
        this.remoteAddr = remoteAddr;
        this.san = san;

        if (headers != null && ! headers.isEmpty()) {
            // Copying into a new TreeMap means later changes to the caller's map do not show here.
            // Because the argument is a SortedMap, the copy keeps its comparator, so header
            // lookups match names the same way the source map did.
            this.headers = Collections.unmodifiableNavigableMap(new TreeMap<>(headers));
        } else {
            // Null or empty input becomes an empty map, so headers is never null and the lookups
            // below need no null check.
            this.headers = Collections.emptyNavigableMap();
        }
    }

    /**
     * Returns a header value for the specified name or null if there's no
     * header with the specified name or the header has no values.  If there
     * are multiple values for this header, this method will return the first
     * one.
     *
     * @param name the name of the header
     * @return the first value associated with the header or null if there isn't
     * any
     */
    public String getHeader(String name) {
        List<String> headerValues = getHeaders(name);
        // Returns only the first value, or null when the header is absent or has no values.
        return (! headerValues.isEmpty()) ? headerValues.get(0) : null;
    }

    /**
     * Returns an immutable list of all values for the specified header name.
     * If there are no values for the specified header, this method will return
     * an empty list.
     *
     * @param name the name of the header
     * @return a list containing all values for the specified header
     */
    public List<String> getHeaders(String name) {
        RequestHeaderValues headersList = headers.get(name);
        // A missing header yields an empty list rather than null, so getHeader can test isEmpty
        // directly.
        return (headersList != null) ? headersList.getValues() : Collections.emptyList();
    }

    @Override
    public String toString() {
        // Only these four fields are printed; headers, client DN and remote connection details
        // never appear.
        return "RequestDetails{" +
                "accessType=" + accessType +
                ", method='" + method + '\'' +
                ", requestUri='" + requestUri + '\'' +
                ", san='" + san + '\'' +
                '}';
    }
}
