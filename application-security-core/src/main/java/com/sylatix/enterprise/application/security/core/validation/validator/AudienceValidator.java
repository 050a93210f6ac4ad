/*
 * Checks that a JWT's audience names this service. The QName fixed at construction must equal the
 * QName built from the validation context's API policy, and the token's single "aud" value must
 * equal that policy QName's string form, ignoring case. A mismatch returns INVALID_AUDIENCE, and a
 * missing or multi-valued audience returns INVALID_AUDIENCE_NUMBER. Any exception is logged and
 * rethrown as InvalidAudienceException.
 */
package com.sylatix.enterprise.application.security.core.validation.validator;

import com.sylatix.enterprise.application.security.core.common.PolicyUtil;
import com.sylatix.enterprise.application.security.core.exception.InvalidAudienceException;
import com.sylatix.enterprise.application.security.core.exception.SecurityContextException;
import com.sylatix.enterprise.application.security.core.sync.ValidationContext;
import com.sylatix.enterprise.application.security.core.validation.SecurityValidationStatus;
import com.sylatix.enterprise.application.security.core.validation.SecurityValidationStatusCode;
import com.sylatix.enterprise.application.security.core.validation.context.InterceptorSecurityContext;

import java.util.List;

import javax.xml.namespace.QName;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class AudienceValidator implements ContextValidator {
	/**
	 * Service identity fixed at construction; QName equality compares the namespace and the local
	 * part.
	 */
	private final QName serviceQName;

	public AudienceValidator(String namespace, String name) {
		serviceQName = new QName(namespace, name);
	}

	@Override
	public SecurityValidationStatus isValid(InterceptorSecurityContext interceptorSecurityContext,
											ValidationContext validationContext) throws SecurityContextException {

		try {
			// This runs inside the try, so a failed parameter check is also rethrown as
			// InvalidAudienceException.
			PolicyUtil.validateParam(validationContext, "validationContext");

			QName policyQName = new QName(
					validationContext.getApiPolicy().getNamespace(),
					validationContext.getApiPolicy().getServiceName()
			);

			List<String> audience = interceptorSecurityContext.getAuthJwtAttributes().getClaimAsList("aud");

			// QName.toString gives "{namespace}local", or just the local part when the namespace
			// is empty. With namespace "urn:x" and name "orders", an "aud" of ["{URN:X}Orders"]
			// passes.
			if (audience != null && audience.size() == 1
					&& serviceQName.equals(policyQName) &&
					policyQName.toString().equalsIgnoreCase(audience.get(0))) {
				return SecurityValidationStatus.VALID_STATUS;
			} else if (audience != null && audience.size() == 1) {
				String invalidAudienceMessage = "AF-ASF-0001: Invalid audience detected. Token generated for " +
						"'" + audience.get(0) + "' while received by '" + serviceQName + "'.";
				log.error(invalidAudienceMessage);
				return new SecurityValidationStatus(SecurityValidationStatusCode.INVALID_AUDIENCE , invalidAudienceMessage);
			} else {
				String invalidAudienceSizeMessage = "AF-ASF-0001: The audience size is invalid. The audience was " +
						"'" + audience + "'.";
				log.error(invalidAudienceSizeMessage);
				return new SecurityValidationStatus(SecurityValidationStatusCode.INVALID_AUDIENCE_NUMBER ,
						invalidAudienceSizeMessage);
			}
		} catch (Exception e) {
			log.error("An exception occurred while validating the audience.", e);
			throw new InvalidAudienceException("An exception occurred while validating the audience.", e);
		}
	}
}
