/*
 * Accepts a token only when its "iss" claim equals HeaderConstants.INTERNAL_SYSTEM_ISSUER; any
 * other value is logged and returns INVALID_ISSUER.
 */
package com.sylatix.enterprise.application.security.core.validation.validator;

import com.sylatix.enterprise.application.security.core.constants.HeaderConstants;
import com.sylatix.enterprise.application.security.core.sync.ValidationContext;
import com.sylatix.enterprise.application.security.core.validation.SecurityValidationStatus;
import com.sylatix.enterprise.application.security.core.validation.SecurityValidationStatusCode;
import com.sylatix.enterprise.application.security.core.validation.context.InterceptorSecurityContext;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class IssuerValidator implements ContextValidator {
	@Override
	public SecurityValidationStatus isValid(InterceptorSecurityContext interceptorSecurityContext,
											ValidationContext validationContext) {
		// equals is called on the constant, so a missing claim (null) gives INVALID_ISSUER rather
		// than an exception, and unlike AudienceValidator no case-insensitive match is made.
		if (HeaderConstants.INTERNAL_SYSTEM_ISSUER.equals(interceptorSecurityContext.getAuthJwtAttributes().getClaim("iss"))) {
			return SecurityValidationStatus.VALID_STATUS;
		} else {
			String invalidIssuerMessage = "AF-ASF-0001: The token was not issued by a valid issuer.";
			log.error(invalidIssuerMessage);
			return new SecurityValidationStatus(SecurityValidationStatusCode.INVALID_ISSUER, invalidIssuerMessage);
		}
	}
}
