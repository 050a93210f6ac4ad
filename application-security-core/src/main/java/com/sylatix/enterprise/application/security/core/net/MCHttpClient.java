package com.sylatix.enterprise.application.security.core.net;

/**
 * HttpClientApache returns null rather than throwing when a request fails.
 */
public interface MCHttpClient {

  /**
   * Sends an HTTP GET request to the specified {@code url}.
   *
   * @param url Url to send request to
   * @return The response received from the provided {@code url}
   */
  String get(String url);

}
