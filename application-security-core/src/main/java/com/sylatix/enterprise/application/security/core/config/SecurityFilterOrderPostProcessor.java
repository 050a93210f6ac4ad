/*
 * Sets spring.security.filter.order to Integer.MIN_VALUE before the application context is
 * created, so the Spring Security filter chain takes the lowest possible order value and sorts
 * ahead of filters with any higher order.
 */
package com.sylatix.enterprise.application.security.core.config;

import java.util.HashMap;
import java.util.Map;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.env.EnvironmentPostProcessor;
import org.springframework.core.env.ConfigurableEnvironment;
import org.springframework.core.env.MapPropertySource;

public class SecurityFilterOrderPostProcessor implements EnvironmentPostProcessor {
  private static final String SECURITY_FILTER_ORDER_PROPERTY = "spring.security.filter.order";
  private static final Integer SECURITY_FILTER_ORDER = Integer.MIN_VALUE;
  private static final String SECURITY_PROPERTY_SOURCE = "application-security";

  @Override
  public void postProcessEnvironment(ConfigurableEnvironment environment, SpringApplication application) {

    Map<String, Object> defaults = new HashMap<>();
    defaults.put(SECURITY_FILTER_ORDER_PROPERTY, SECURITY_FILTER_ORDER);
    // addFirst gives this source top precedence, overriding the same key set in property files,
    // environment variables or command-line arguments.
    environment.getPropertySources().addFirst(new MapPropertySource(SECURITY_PROPERTY_SOURCE, defaults));
  }
}
