/*
 * Implements MCHttpClient's GET by building a new Apache HttpClient for each request. The client
 * uses the injected SSLContext and checks host names against the server certificate. Two separate
 * retry paths exist: one for I/O exceptions and one for 5xx responses. The method returns the body
 * as UTF-8 text only on a 200 status. Any other final status, or an IOException that escapes, is
 * logged and gives null, so callers must handle null.
 */
package com.sylatix.enterprise.application.security.core.net;

import com.nimbusds.jose.util.IOUtils;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import javax.net.ssl.SSLContext;

import lombok.extern.slf4j.Slf4j;

import org.apache.http.HttpResponse;
import org.apache.http.client.ServiceUnavailableRetryStrategy;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.methods.RequestBuilder;
import org.apache.http.conn.ssl.DefaultHostnameVerifier;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.protocol.HttpContext;

@Slf4j
public class HttpClientApache implements MCHttpClient {

  /**
   * Both retry rules compare executionCount to this value with <=, so they allow up to five
   * retries after the first attempt.
   */
  private static final int MAX_RETRIES = 5;

  /**
   * Given in milliseconds through getRetryInterval. The 5xx path can therefore wait up to 5 × 30 s
   * = 150 s before it gives up.
   */
  private static final int RETRY_WAIT_TIME = 30_000;

  private final SSLContext sslContext;

  public HttpClientApache(SSLContext sslContext) {
    this.sslContext = sslContext;
  }

  @Override
  public String get(String url) {
    HttpUriRequest request = RequestBuilder.get(url).build();
    return this.executeRequest(request);
  }

  private String executeRequest(HttpUriRequest request) {
    // The client is created and closed inside try-with-resources for each call. The body is read
    // before the close, and the SSLContext is shared across calls.
    try (CloseableHttpClient httpClient =
        HttpClientBuilder
            .create()
            .setSSLHostnameVerifier(new DefaultHostnameVerifier())
            .setSSLContext(sslContext)
            .setRetryHandler((exception, executionCount, context) -> executionCount <= MAX_RETRIES)
            .setServiceUnavailableRetryStrategy(new ServiceUnavailableRetryStrategy() {

              @Override
              public boolean retryRequest(HttpResponse response, int executionCount,
                  HttpContext context) {
                // Only status codes of 500 and above are retried. 4xx and other codes go straight
                // to the status check below.
                return executionCount <= MAX_RETRIES && response.getStatusLine()
                    .getStatusCode() >= 500;
              }

              @Override
              public long getRetryInterval() {
                return RETRY_WAIT_TIME;
              }

            }).build()) {

      HttpResponse httpResponse = httpClient.execute(request);
      int statusCode = httpResponse.getStatusLine().getStatusCode();

      // Only an exact 200 is accepted. Any other final code, including other 2xx codes, falls
      // through to the error log and a null result.
      if (statusCode == 200) {
        return IOUtils.readInputStreamToString(httpResponse.getEntity().getContent(),
            StandardCharsets.UTF_8);
      }

      log.error("Received a {} status code while executing the request.", statusCode);

    } catch (IOException e) {
      log.error("Exception while attempting to execute request.", e);
    }

    // Reached after a status other than 200, or after an IOException once the retries are used up.
    return null;
  }
}
