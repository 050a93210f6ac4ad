/*
 * Parses the user token header into claims and stores them on the security context as propagated
 * JWT attributes, where the expiry and signature validators read them. A parsed token returns
 * VALID. A header that fails to parse gives INVALID_TOKEN, and a blank or missing header gives
 * IDENTITY_TOKEN_NOT_PRESENT; both cases clear any attributes already on the context. This method
 * checks neither signature nor expiry.
 */
package com.sylatix.enterprise.application.security.core.validation.validator;

import com.sylatix.enterprise.application.security.core.constants.HeaderConstants;
import com.sylatix.enterprise.application.security.core.converter.RequestHeaderProcessorUtil;
import com.sylatix.enterprise.application.security.core.sync.ValidationContext;
import com.sylatix.enterprise.application.security.core.token.ClaimsSetWrapper;
import com.sylatix.enterprise.application.security.core.validation.SecurityValidationStatus;
import com.sylatix.enterprise.application.security.core.validation.SecurityValidationStatusCode;
import com.sylatix.enterprise.application.security.core.validation.context.InterceptorSecurityContext;

import java.util.Optional;

import lombok.extern.slf4j.Slf4j;

import org.springframework.util.StringUtils;

@Slf4j
public class IdentityTokenSecurityChainValidator implements ContextValidator {
	/**
	 * Message returned with INVALID_TOKEN below.
	 */
	String invalidTokenMessage = "AF-ASF-0004: Identity user token is invalid.";

	@Override
	public SecurityValidationStatus isValid(InterceptorSecurityContext interceptorSecurityContext,
											ValidationContext validationContext) {
		String userJWTHeader = interceptorSecurityContext.getRequestDetails()
				.getHeader(HeaderConstants.USER_TOKEN_HEADER);

		// hasText is false for null, empty or whitespace-only values, so a header made only of
		// spaces counts as absent rather than invalid.
		if (StringUtils.hasText(userJWTHeader)) {
			// An empty Optional means the header value could not be turned into a claims set.
			Optional<ClaimsSetWrapper> userJWTHeaderWrapper = RequestHeaderProcessorUtil.getUserTokenHeader(userJWTHeader);

			if (userJWTHeaderWrapper.isPresent()) {
				interceptorSecurityContext.setPropagatedJwtAttributes(userJWTHeaderWrapper.get());
				return SecurityValidationStatus.VALID_STATUS;
			} else {
				// If there's an invalid user token, we will set this to null and return.
				interceptorSecurityContext.setPropagatedJwtAttributes(null);
				log.warn("AF-ASF-0004: Identity token present in {} header is not valid.", HeaderConstants.USER_TOKEN_HEADER);
				return new SecurityValidationStatus(SecurityValidationStatusCode.INVALID_TOKEN, invalidTokenMessage);
			}
		} else {
			String identityTokenNotPresentMessage = "No identity token present in " +
					HeaderConstants.USER_TOKEN_HEADER + " header for security chain validation.";
			// If there is no user jwt, we will set this to null and return.
			interceptorSecurityContext.setPropagatedJwtAttributes(null);
			log.debug(identityTokenNotPresentMessage);
			return new SecurityValidationStatus(SecurityValidationStatusCode.IDENTITY_TOKEN_NOT_PRESENT,
					identityTokenNotPresentMessage);
		}
	}
}
