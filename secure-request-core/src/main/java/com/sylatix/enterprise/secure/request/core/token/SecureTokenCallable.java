/*
 * Fetches one token from the token service for a single request. The request is turned into JSON
 * by a shared Jackson mapper, posted through the injected HTTP client inside the retry template,
 * and converted by the shared response handler. The result is then checked against its Adler-32
 * checksum when the decision is APPROVED. Each instance is bound to one request and its settings,
 * and TokenCacheService creates a new one for every HTTP fetch.
 */
package com.sylatix.enterprise.secure.request.core.token;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sylatix.enterprise.secure.request.core.properties.TokenProperties;
import com.sylatix.enterprise.secure.request.core.util.HostUtil;

import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Callable;
import java.util.zip.Adler32;
import java.util.zip.Checksum;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.http.HttpEntity;
import org.apache.http.client.entity.EntityBuilder;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.impl.client.CloseableHttpClient;
import org.springframework.retry.support.RetryTemplate;

/**
 * This class encapsulates the calling of the token service over http.
 */
@RequiredArgsConstructor
@Slf4j
public class SecureTokenCallable implements Callable<TokenResponse> {

  private final TokenRequest tokenRequest;
  private final TokenProperties tokenProperties;
  private final CloseableHttpClient httpClient;
  private final RetryTemplate retryTemplate;

  /**
   * Shared by all instances; Jackson mappers can serialize from many threads once set up, and this
   * private one is never reconfigured.
   */
  private static final ObjectMapper MAPPER = new ObjectMapper();
  /**
   * Public and shared, so every instance turns HTTP responses into a TokenResponse the same way.
   */
  public static final TokenResponseHandler TOKEN_RESPONSE_HANDLER = new TokenResponseHandler();

  /**
   * Method call() calls the token service and returns the response if token is fetched
   * successfully. Throws a TokenException if the checksum of an approved token doesn't match.
   *
   * @return TokenResponse for the given TokenRequest
   * @throws IOException If fails to get token, throws an exception
   */
  @Override
  public TokenResponse call() throws IOException {
    return getTokenFromHttp(tokenRequest, tokenProperties);
  }

  private TokenResponse getTokenFromHttp(TokenRequest tokenRequest,
      TokenProperties tokenProperties) throws IOException {
    String tokenHost = tokenProperties.getHost();
    String tokenEndpoint = tokenProperties.getEndpoint();

    // The whole TokenRequest, refresh flag included, becomes the JSON body; a serialization
    // failure is an IOException thrown before any network call.
    HttpEntity requestEntity = EntityBuilder.create().setText(MAPPER.writeValueAsString(tokenRequest))
        .setContentType(ContentType.APPLICATION_JSON).build();

    // The post is built against the host string, and then its URI is replaced by the endpoint; the
    // host is passed separately in executeRequest, so the endpoint can be relative to it.
    HttpPost tokenPost = new HttpPost(tokenHost);
    tokenPost.setURI(URI.create(tokenEndpoint));
    tokenPost.setEntity(requestEntity);

    TokenResponse tokenResponse = executeRequest(tokenHost, tokenPost);

    // Runs after the retries have finished, so a checksum mismatch is never retried and surfaces
    // as a TokenException.
    validateChecksum(tokenResponse);

    log.debug("Received token response {}", tokenResponse);
    return tokenResponse;
  }

  private TokenResponse executeRequest(String tokenHost, HttpPost tokenPost) throws IOException {
    // Every attempt reuses the same HttpPost and body; the retry template decides how many
    // attempts run, and the last failure is rethrown once they are used up.
    return retryTemplate.execute(
            retryContext -> {
              // getRetryCount is zero on the first attempt, one on the second, and so on.
              log.debug("Attempting to get token - attempted {} times.",
                  retryContext.getRetryCount());
              return httpClient.execute(HostUtil.createHttpHost(tokenHost), tokenPost,
                  TOKEN_RESPONSE_HANDLER);
            });
  }

  /**
   * Validate checksum for the returned token.
   *
   * @param tokenResponse returned token
   */
  private void validateChecksum(TokenResponse tokenResponse) {
    // DECLINED and NOT_APPLICABLE responses skip the check, so a null token on them causes no
    // error here.
    if (tokenResponse.getDecision() != Decision.APPROVED) {
      return;
    }
    // Adler-32 over the token's UTF-8 bytes; for example, the token "abc" gives 0x024d0127, and
    // getCheckSum must equal that value exactly.
    final Checksum checksum = new Adler32();
    checksum.update(tokenResponse.getToken().getBytes(StandardCharsets.UTF_8), 0,
        tokenResponse.getToken().getBytes(StandardCharsets.UTF_8).length);

    // Any mismatch throws, even though the token service approved the request.
    if (checksum.getValue() != tokenResponse.getCheckSum()) {
      throw new TokenException("Checksum for token doesn't match");
    }
  }
}
