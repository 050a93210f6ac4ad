/*
 * Rejects a propagated identity token whose expiry time is missing or not in the future. It reads
 * the claims stored on the security context, which IdentityTokenSecurityChainValidator sets when
 * parsing succeeds; without them the result is IDENTITY_TOKEN_NOT_PRESENT. An expired token is
 * cleared from the context and EXPIRED is returned. Nothing is thrown or caught.
 */
package com.sylatix.enterprise.application.security.core.validation.validator;

import com.sylatix.enterprise.application.security.core.constants.HeaderConstants;
import com.sylatix.enterprise.application.security.core.sync.ValidationContext;
import com.sylatix.enterprise.application.security.core.validation.SecurityValidationStatus;
import com.sylatix.enterprise.application.security.core.validation.SecurityValidationStatusCode;
import com.sylatix.enterprise.application.security.core.validation.context.InterceptorSecurityContext;

import java.util.Date;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class IdentityTokenExpiryValidator implements ContextValidator {
	@Override
	public SecurityValidationStatus isValid(InterceptorSecurityContext interceptorSecurityContext,
											ValidationContext validationContext) {

		if (interceptorSecurityContext.getPropagatedJwtAttributes() != null &&
				interceptorSecurityContext.getPropagatedJwtAttributes().getClaimsSet() != null) {
			Date expirationTime = interceptorSecurityContext.getPropagatedJwtAttributes().getClaimsSet().getExpirationTime();
			// Date.after is strict, so an expiry equal to the current millisecond already counts
			// as expired. A token with no exp claim is also treated as expired, and its message
			// prints 'null'.
			if (expirationTime == null || !expirationTime.after(new Date())) {
				log.warn("AF-ASF-0004: Identity token present in {} header has expired, hence not adding " +
								"authorities.",
						HeaderConstants.USER_TOKEN_HEADER);
				String tokenExpiryMessage = "AF-ASF-0004: The provided identity token expired on '" +
						expirationTime + "' and can no longer be used.";
				// setting it to null ensures the propagation flow does not occur.
				interceptorSecurityContext.setPropagatedJwtAttributes(null);
				return new SecurityValidationStatus(SecurityValidationStatusCode.EXPIRED, tokenExpiryMessage);
			}
			return SecurityValidationStatus.VALID_STATUS;
		} else {
			String identityTokenNotPresentMessage = "No identity token present in " +
					HeaderConstants.USER_TOKEN_HEADER + " header for expiry validation.";
			log.debug(identityTokenNotPresentMessage);
			return new SecurityValidationStatus(SecurityValidationStatusCode.IDENTITY_TOKEN_NOT_PRESENT,
					identityTokenNotPresentMessage);
		}
	}
}
