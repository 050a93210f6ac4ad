/*
 * Verifies the propagated identity token's signature with the validation key named by its key ID.
 * The key ID comes from the parsed header stored on the security context. The raw user token
 * header is read again from the request and passed to the TokenBuilder mapped to that key. The
 * result starts as INVALID_SIGNATURE and changes only on success or when no token is present. An
 * unknown key ID returns UNKNOWN_VALIDATION_KEY early. No exception leaves the method.
 */
package com.sylatix.enterprise.application.security.core.validation.validator;

import com.sylatix.enterprise.application.security.core.constants.HeaderConstants;
import com.sylatix.enterprise.application.security.core.exception.TokenVerificationException;
import com.sylatix.enterprise.application.security.core.sync.ValidationContext;
import com.sylatix.enterprise.application.security.core.token.TokenBuilder;
import com.sylatix.enterprise.application.security.core.validation.SecurityValidationStatus;
import com.sylatix.enterprise.application.security.core.validation.SecurityValidationStatusCode;
import com.sylatix.enterprise.application.security.core.validation.context.InterceptorSecurityContext;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class IdentityTokenSignatureValidator implements ContextValidator {
	@Override
	public SecurityValidationStatus isValid(InterceptorSecurityContext interceptorSecurityContext,
											ValidationContext validationContext) {

		String tokenSignatureMessage = "AF-ASF-0004: The identity token signature was invalid.";
		// Default result: every path that does not reassign it, including both catch blocks,
		// returns INVALID_SIGNATURE.
		SecurityValidationStatus statusCode = new SecurityValidationStatus(
				SecurityValidationStatusCode.INVALID_SIGNATURE, tokenSignatureMessage);
		try {
			// A null context, missing propagated attributes or attributes without a parsed header
			// all count as no token present.
			if (interceptorSecurityContext != null && interceptorSecurityContext.getPropagatedJwtAttributes() != null
					&& interceptorSecurityContext.getPropagatedJwtAttributes().getHeader() != null) {
				String userJWTHeader = interceptorSecurityContext.getRequestDetails().getHeader(HeaderConstants.USER_TOKEN_HEADER);
				String keyId = interceptorSecurityContext.getPropagatedJwtAttributes().getHeader().getKeyID();
				// Checked before the lookup so that an unmapped key gets its own status instead of
				// failing on a missing TokenBuilder.
				if (!validationContext.getValidationKeysMap().containsKey(keyId)) {
					String validationKeyException = "AF-ASF-0004: An issue occurred while verifying identity token signature. " +
							"Validation context doesn't contain a mapping for key " + keyId + '.';
					log.warn(validationKeyException);
					return new SecurityValidationStatus(SecurityValidationStatusCode.UNKNOWN_VALIDATION_KEY, validationKeyException);
				}
				TokenBuilder tokenBuilder = validationContext.getValidationKeysMap().get(keyId).getTokenBuilder();
				// Verification runs on the raw header string taken from the request, not on the
				// stored claims.
				boolean isTokenValid = tokenBuilder.verifyClaim(userJWTHeader);
				if (!isTokenValid) {
					log.warn("AF-ASF-0004: Identity token present in {} header is not valid, hence not adding authorities.",
							HeaderConstants.USER_TOKEN_HEADER);

					// Clearing the attributes stops later steps from using claims whose signature
					// failed; the default INVALID_SIGNATURE status is kept.
					interceptorSecurityContext.setPropagatedJwtAttributes(null);
				} else {
					statusCode = SecurityValidationStatus.VALID_STATUS;
				}
			} else {
				String identityTokenNotPresentMessage = "No identity token present in " +
						HeaderConstants.USER_TOKEN_HEADER + " header for signature validation.";
				log.debug(identityTokenNotPresentMessage);
				statusCode = new SecurityValidationStatus(
						SecurityValidationStatusCode.IDENTITY_TOKEN_NOT_PRESENT, identityTokenNotPresentMessage);
			}
		} catch (TokenVerificationException ex) {
			log.warn("AF-ASF-0004: An exception occurred while validating the identity token signature.", ex);
			// interceptorSecurityContext is non-null here because this exception can only come
			// from inside the null-checked branch.
			interceptorSecurityContext.setPropagatedJwtAttributes(null);
		} catch (Exception e) {
			// Other failures, such as a missing request or key map, return INVALID_SIGNATURE but
			// leave the stored attributes in place.
			log.warn("AF-ASF-0004: An exception occurred while getting identity token from security context.", e);
		}

		return statusCode;
	}
}
