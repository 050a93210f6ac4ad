/*
 * Checked exception for a certificate problem; it is built either from a causing exception or from
 * a message alone.
 */
package com.sylatix.enterprise.application.security.core.exception;

public class InvalidCertificateException extends Exception {

  private static final long serialVersionUID = -9044240556835163036L;

  public InvalidCertificateException(Exception exp) {
    super(exp);
  }


  public InvalidCertificateException(String message) {

    super(message);

  }

}
