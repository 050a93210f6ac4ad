package com.sylatix.enterprise.secure.request.core.util;

import org.apache.http.HttpHost;
import org.springframework.util.StringUtils;

/**
 * Static helpers that turn configured host strings into HttpClient hosts and endpoints.
 */
public class HostUtil {
  private HostUtil() {
    // static methods only
  }

  /**
   * Creates an {@link HttpHost} from the {@code host} URI. The URI _may_
   * include the protocol (scheme). If not supplied, {@code https} is assumed.
   * If
   * a port number is supplied, it will be parsed as an integer and assigned to
   * the host. Otherwise, no port will be assigned.
   * 
   * @param host the host as a URI. May contain a protocol and use 'standard'
   *             port numbers.
   * @return an HttpHost object that can be used in an HttpClient, or when
   *         spawning
   *         proxied connections.
   * @throws IllegalArgumentException If {@code host} is null, empty, or
   *                                  whitespace only.
   */
  public static HttpHost createHttpHost(String host) {
    if (!StringUtils.hasText(host)) {
      throw new IllegalArgumentException("Invalid HTTP host.");
    }

    // Only trailing slashes are removed; a path left after the port makes parseInt throw
    // NumberFormatException.
    host = StringUtils.trimTrailingCharacter(host, '/');

    int pindex = host.indexOf("://");
    String protocol = "https";
    if (pindex > 0) {
      protocol = host.substring(0, pindex);
      host = host.substring(pindex + 3);
    }
    int index = host.indexOf(':');
    int port = -1;
    if (index > 0) {
      port = Integer.parseInt(host.substring(index + 1));
      host = host.substring(0, index);
    }

    return new HttpHost(host, port, protocol);
  }

  /**
   * Removes the protocol (scheme) and any trailing '/' from the {@code endpoint}.
   *
   * @param endpoint the endpoint, with or without a protocol
   * @return the host and path of the endpoint
   */
  public static String trimEndpoint(String endpoint) {
    endpoint = StringUtils.trimTrailingCharacter(endpoint.trim(), '/');
    int pindex = endpoint.indexOf("://");
    return pindex > 0 ? endpoint.substring(pindex + 3) : endpoint;
  }
}
