/*
 * Spring component that keeps one injected SSLContext. Each create() call returns a new
 * HttpClientApache, and every instance shares that same context.
 */
package com.sylatix.enterprise.application.security.core.net;

import javax.net.ssl.SSLContext;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class MCHttpClientFactory {

  private final SSLContext sslContext;

  @Autowired
  public MCHttpClientFactory(SSLContext sslContext) {
    this.sslContext = sslContext;
  }

  public MCHttpClient create() {
    return new HttpClientApache(this.sslContext);
  }

}
