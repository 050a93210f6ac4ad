/*
 * Ties the caller's client certificate to the bearer token. The token's "cdn" claim is compared
 * with the certificate's client DN, and only if that fails is the token's "san" claim compared
 * with the certificate's SAN. Either match returns VALID. Otherwise the result is
 * UNKNOWN_CONSUMER, with a message naming the certificate value checked last. Exceptions are
 * rethrown as UnidentifiedConsumerException without being logged.
 */
package com.sylatix.enterprise.application.security.core.validation.validator;

import com.sylatix.enterprise.application.security.core.certificate.CertificateParser;
import com.sylatix.enterprise.application.security.core.exception.SecurityContextException;
import com.sylatix.enterprise.application.security.core.exception.UnidentifiedConsumerException;
import com.sylatix.enterprise.application.security.core.sync.ValidationContext;
import com.sylatix.enterprise.application.security.core.validation.SecurityValidationStatus;
import com.sylatix.enterprise.application.security.core.validation.SecurityValidationStatusCode;
import com.sylatix.enterprise.application.security.core.validation.context.InterceptorSecurityContext;

import lombok.extern.slf4j.Slf4j;

import org.springframework.util.StringUtils;

@Slf4j
public class ConsumerIdentityValidator implements ContextValidator {
	@Override
	public SecurityValidationStatus isValid(InterceptorSecurityContext interceptorSecurityContext,
											ValidationContext validationContext) throws SecurityContextException {
		try {
			String clientDn = interceptorSecurityContext.getClientDn();

			// The DN comparison comes first, so a matching DN accepts the request even when the
			// SAN claim would not match.
			if (CertificateParser.compareCertificatesClientDn(
					interceptorSecurityContext.getAuthJwtAttributes().getClaimAsString("cdn"),
					clientDn)) {
				return SecurityValidationStatus.VALID_STATUS;
			} else {
				String jwsSan = interceptorSecurityContext.getAuthJwtAttributes().getClaimAsString("san");
				String certSan = interceptorSecurityContext.getSAN();
				// hasLength is false for null or an empty string, so a token without a "san" claim
				// is judged on the DN alone and fails with the DN message.
				if (StringUtils.hasLength(jwsSan)) {
					if (CertificateParser.compareCertificatesSAN(jwsSan, certSan)) {
						return SecurityValidationStatus.VALID_STATUS;
					} else {
						String unidentifiedConsumerMessage = "AF-ASF-0001: The client certificate used has a san '" +
								certSan + "' that does not match the values on the Bearer token.";
						log.error(unidentifiedConsumerMessage);
						return new SecurityValidationStatus(SecurityValidationStatusCode.UNKNOWN_CONSUMER,
								unidentifiedConsumerMessage);
					}
				} else {
					String unidentifiedConsumerMessage = "AF-ASF-0001: The client certificate used has a " +
							"clientDn '" + clientDn + "' that does not match the values on the Bearer token.";
					log.error(unidentifiedConsumerMessage);
					return new SecurityValidationStatus(SecurityValidationStatusCode.UNKNOWN_CONSUMER,
							unidentifiedConsumerMessage);
				}
			}
		} catch (Exception e) {
			// Wraps any exception raised inside the try, such as one from the claim lookups or the
			// certificate comparisons.
			throw new UnidentifiedConsumerException("An exception occurred while validating the consumer.", e);
		}
	}
}
