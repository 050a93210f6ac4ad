/*
 * Outcomes a token response can carry; only APPROVED gets its checksum checked.
 */
package com.sylatix.enterprise.secure.request.core.token;

public enum Decision {
  APPROVED, DECLINED, NOT_APPLICABLE
}
