/*
 * Confirms that the group named in the token's "gdn" claim may use the requested resource and
 * action. The policy tree manager looks up the policy container under the API policy's namespace
 * and service name, for this resource and action. A VALID result with a non-empty decision map
 * must list the claim under DecisionAttribute.GROUP. Every failure returns NOT_MEMBER; the message
 * distinguishes a group missing from the policy from an endpoint the group cannot reach.
 * Exceptions become InvalidMembershipException.
 */
package com.sylatix.enterprise.application.security.core.validation.validator;

import com.sylatix.enterprise.application.security.core.exception.InvalidMembershipException;
import com.sylatix.enterprise.application.security.core.exception.SecurityContextException;
import com.sylatix.enterprise.application.security.core.policy.model.AuthStatus;
import com.sylatix.enterprise.application.security.core.policy.model.DecisionAttribute;
import com.sylatix.enterprise.application.security.core.policy.model.ValidationStatus;
import com.sylatix.enterprise.application.security.core.sync.ValidationContext;
import com.sylatix.enterprise.application.security.core.validation.SecurityValidationStatus;
import com.sylatix.enterprise.application.security.core.validation.SecurityValidationStatusCode;
import com.sylatix.enterprise.application.security.core.validation.context.InterceptorSecurityContext;

import javax.xml.namespace.QName;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class GroupMembershipValidator implements ContextValidator {
	@Override
	public SecurityValidationStatus isValid(InterceptorSecurityContext interceptorSecurityContext,
											ValidationContext validationContext) throws SecurityContextException {
		try {
			// PublicEndpointValidator uses the same lookup; the decision map carries the groups
			// the policy grants for this resource and action.
			ValidationStatus status = validationContext.getPolicyTreeManager()
					.isValidGroup(validationContext.getPolicyContainer(),
							new QName(
									validationContext.getApiPolicy().getNamespace(),
									validationContext.getApiPolicy().getServiceName()
							),
							interceptorSecurityContext.getResource(), interceptorSecurityContext.getAction());

			String groupClaim = interceptorSecurityContext.getAuthJwtAttributes().getClaimAsString("gdn");
			// An empty decision map is handled like a non-VALID status and falls through to the
			// endpoint-access message below.
			if (status.getStatus() == AuthStatus.VALID && !status.getDecisionMapAttribute().isEmpty()) {
				// If the map has no GROUP entry, get returns null, and the resulting
				// NullPointerException is caught below and rethrown as InvalidMembershipException.
				if (status.getDecisionMapAttribute().get(DecisionAttribute.GROUP).contains(groupClaim)) {
					return SecurityValidationStatus.VALID_STATUS;
				} else {
					String notMemberMessage = "AF-ASF-0001: The consumer is specifying a group dependency (GDN) " +
							"'" + groupClaim + "' that is not a part of this application's security policy.";
					log.error(notMemberMessage);
					return new SecurityValidationStatus(SecurityValidationStatusCode.NOT_MEMBER , notMemberMessage);
				}
			} else {
				String resourceOrMethodNotInGdnMessage = "AF-ASF-0001: The group dependency (GDN) '" + groupClaim +
						"' does not have access to the endpoint " +
						"'" + interceptorSecurityContext.getResource() +
						"' with the method '" + interceptorSecurityContext.getAction() + "'.";
				log.error(resourceOrMethodNotInGdnMessage);
				return new SecurityValidationStatus(SecurityValidationStatusCode.NOT_MEMBER ,
						resourceOrMethodNotInGdnMessage);
			}
		} catch (Exception e) {
			// Unlike AudienceValidator, nothing is logged before the exception is wrapped.
			throw new InvalidMembershipException("An exception occurred when attempting to validate the group " +
					"membership.", e);
		}
	}
}
