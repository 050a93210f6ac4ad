/*
 * Base for exceptions that carry one or more Error values as a single throwable. Subclass
 * constructors pass either one Error or a list, which is copied into a private list that callers
 * read back through a read-only view.
 */
package com.sylatix.enterprise.error.handling.core.http.exceptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import com.sylatix.enterprise.error.handling.core.http.errors.Error;

import lombok.ToString;

import org.springframework.util.Assert;

/**
 * A ServiceException wraps one-or-more HTTP errors as a single entity which can be thrown.
 *
 */
@ToString
public abstract class ServiceException extends RuntimeException {

  /**
   * The list of HTTP errors represented by this exception.
   */
  private final transient List<Error> errors = new ArrayList<>();

  protected ServiceException(final List<Error> errors) {
    this(null, errors);
  }

  protected ServiceException(final Error error) {
    this(null, Collections.singletonList(error));
  }

  protected ServiceException(final String description, final List<Error> errors) {
    super(description);

    // A null or empty list fails with IllegalArgumentException.
    Assert.notNull(errors, "The error List provided is null");
    Assert.notEmpty(errors, "The error List provided is empty");

    this.errors.addAll(errors);
  }

  protected ServiceException(final Error error, final Throwable t) {
    // super(t) sets the cause and uses its toString as the message.
    super(t);

    this.errors.add(error);
  }

  public List<Error> getErrors() {
    return Collections.unmodifiableList(errors);
  }
}
