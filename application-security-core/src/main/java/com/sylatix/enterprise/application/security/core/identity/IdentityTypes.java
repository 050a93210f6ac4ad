package com.sylatix.enterprise.application.security.core.identity;

/**
 * Represents the type of identity used to access an API.
 */
public enum IdentityTypes {
  /**
   * These constant names are fixed strings for name() and valueOf(), so renaming one changes those
   * values.
   */
  SYSTEM, USER;
}
