package com.sylatix.enterprise.secure.request.core.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.retry.annotation.Retryable;

/**
 * Marks a class or method whose calls are retried on failure (spring-retry defaults: 3 attempts, 1 s apart).
 */
@Target({ElementType.TYPE, ElementType.METHOD})
@Retention(RetentionPolicy.RUNTIME)
@Documented
@Retryable
public @interface MCRetriable {
}
