/*
 * Signals that a requested resource is missing by passing one Error with CODE, plus an optional
 * description, to ServiceException. The variants taking a Throwable also use its message as this
 * exception's message and attach it as the cause. Every constructor requires the resource name to
 * be non-null and to contain text.
 */
package com.sylatix.enterprise.error.handling.core.http.exceptions;

import java.util.Collections;

import com.sylatix.enterprise.error.handling.core.http.errors.Error;

import org.springframework.util.Assert;

/**
 * A ResourceNotFoundException represents a service error wrapper indicating that
 * a resource could not be found by the server.
 *
 */
public class ResourceNotFoundException extends ServiceException {

  public static final String CODE = "resource.not.found";

  private static final String MSG_RESOURCE_NULL = "The resource provided is null";
  private static final String MSG_RESOURCE_EMPTY = "The resource provided is empty";

  public ResourceNotFoundException(final String resource) {
    super(Error.of("", CODE, null, false, null));

    // Java requires the super call first, so these checks run after the Error is built; a null or
    // blank name then fails with IllegalArgumentException.
    Assert.notNull(resource, MSG_RESOURCE_NULL);
    Assert.hasText(resource, MSG_RESOURCE_EMPTY);
  }

  public ResourceNotFoundException(final String resource, final Throwable t) {
    // t must be non-null, since its message is read here.
    super(t.getMessage(), Collections.singletonList(Error.of("", CODE, null, false, null)));
    // The list-based base constructor sets no cause, so it is attached afterwards.
    initCause(t);
    Assert.notNull(resource, MSG_RESOURCE_NULL);
    Assert.hasText(resource, MSG_RESOURCE_EMPTY);
  }

  public ResourceNotFoundException(final String resource, final String description) {
    super(Error.of("", CODE, description, false, null));
    Assert.notNull(resource, MSG_RESOURCE_NULL);
    Assert.hasText(resource, MSG_RESOURCE_EMPTY);
  }

  public ResourceNotFoundException(
      final String resource, final String description, final Throwable t) {
    super(t.getMessage(), Collections.singletonList(Error.of("", CODE, description, false, null)));
    initCause(t);
    Assert.notNull(resource, MSG_RESOURCE_NULL);
    Assert.hasText(resource, MSG_RESOURCE_EMPTY);
  }
}
