/*
 * Names the LocalPrincipal header fields, with one constant per principal attribute.
 */
package com.sylatix.enterprise.application.security.core.constants;

/**
 * Enum of LocalPrincipal headers
 *
 */
public enum LocalPrincipalHeader {

    SUBJECT,
    TENANT_ID,
	CONSUMER_ID,
	ALIAS,
    FIRST_NAME,
    LAST_NAME,
	EMAIL,
	COMPANY_ID,
	ISSUER_ID,
	ACCESS_TYPE
}
