/*
 * Accepts a request as public only when two things hold: the policy grants the requested resource
 * and action solely to the group "PUBLIC", and the request's origin access is PUBLIC. It uses the
 * same policy tree lookup as GroupMembershipValidator, and any other outcome returns
 * INVALID_PUBLIC_REQUEST. Nothing is caught, so exceptions from the lookup or the checks reach the
 * caller unwrapped.
 */
package com.sylatix.enterprise.application.security.core.validation.validator;

import com.sylatix.enterprise.application.security.core.policy.model.AuthStatus;
import com.sylatix.enterprise.application.security.core.policy.model.DecisionAttribute;
import com.sylatix.enterprise.application.security.core.policy.model.OriginAccess;
import com.sylatix.enterprise.application.security.core.policy.model.ValidationStatus;
import com.sylatix.enterprise.application.security.core.sync.ValidationContext;
import com.sylatix.enterprise.application.security.core.validation.SecurityValidationStatus;
import com.sylatix.enterprise.application.security.core.validation.SecurityValidationStatusCode;
import com.sylatix.enterprise.application.security.core.validation.context.InterceptorSecurityContext;

import javax.xml.namespace.QName;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class PublicEndpointValidator implements ContextValidator {
	@Override
	public SecurityValidationStatus isValid(InterceptorSecurityContext interceptorSecurityContext,
											ValidationContext validationContext) {

		ValidationStatus status = validationContext.getPolicyTreeManager()
				.isValidGroup(validationContext.getPolicyContainer(),
						new QName(
								validationContext.getApiPolicy().getNamespace(),
								validationContext.getApiPolicy().getServiceName()
						),
						interceptorSecurityContext.getResource(), interceptorSecurityContext.getAction());
		// All four conditions must hold. Groups {"PUBLIC"} with PUBLIC origin pass. {"PUBLIC",
		// "ADMIN"} fails the size check, and {"PUBLIC"} with any other origin access fails the
		// origin test. The group name is matched exactly, case included.
		if (status.getStatus() == AuthStatus.VALID
				&& status.getDecisionMapAttribute().get(DecisionAttribute.GROUP).size() == 1
				&& interceptorSecurityContext.getOriginAccess().equals(OriginAccess.PUBLIC)
				&& status.getDecisionMapAttribute().get(DecisionAttribute.GROUP).contains("PUBLIC")) {
			return SecurityValidationStatus.VALID_STATUS;
		} else {
			String invalidPublicRequestMessage = "AF-ASF-0001: Requested endpoint '" +
					interceptorSecurityContext.getResource() +
					"' with HTTP method '" + interceptorSecurityContext.getAction() +
					"' is a protected endpoint, but no token is present on the request.";
			log.error(invalidPublicRequestMessage);
			return new SecurityValidationStatus(SecurityValidationStatusCode.INVALID_PUBLIC_REQUEST ,
					invalidPublicRequestMessage);
		}
	}
}
