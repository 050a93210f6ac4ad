package com.sylatix.enterprise.application.security.core.validation.validator;

import com.sylatix.enterprise.application.security.core.certificate.CertificateParser;
import com.sylatix.enterprise.application.security.core.exception.InvalidMembershipException;
import com.sylatix.enterprise.application.security.core.exception.SecurityContextException;
import com.sylatix.enterprise.application.security.core.policy.model.AuthStatus;
import com.sylatix.enterprise.application.security.core.policy.model.DecisionAttribute;
import com.sylatix.enterprise.application.security.core.policy.model.ValidationStatus;
import com.sylatix.enterprise.application.security.core.sync.ValidationContext;
import com.sylatix.enterprise.application.security.core.validation.SecurityValidationStatus;
import com.sylatix.enterprise.application.security.core.validation.SecurityValidationStatusCode;
import com.sylatix.enterprise.application.security.core.validation.context.InterceptorSecurityContext;

import java.util.List;
import java.util.Set;

import javax.xml.namespace.QName;

import lombok.extern.slf4j.Slf4j;

/**
 * Implementation of {@link ContextValidator} to validate the group membership of a token-less request.
 */
@Slf4j
public class TokenlessGroupMembershipValidator implements ContextValidator {

    /**
     * Seven characters long, matching the substring length in isMtlsGroup.
     */
    private static final String VENDOR_PREFIX = "vendor-";

    /**
     * Any exception from group or membership validation is wrapped in InvalidMembershipException.
     */
    @Override
    public SecurityValidationStatus isValid(InterceptorSecurityContext interceptorSecurityContext, ValidationContext validationContext) throws SecurityContextException {
        try {
            ValidationStatus status = validateGroup(interceptorSecurityContext, validationContext);

            // Only a VALID group lookup goes on to the client DN check; any other status is
            // NOT_MEMBER.
            if (status.getStatus() == AuthStatus.VALID) {
                // group validation was successful
                return validateMembership(interceptorSecurityContext, validationContext, status);
            } else {
                final String resourceOrMethodNotInGdnMessage = "AF-ASF-0001: The group resource '[" + interceptorSecurityContext.getAction() + "]" + interceptorSecurityContext.getResource() + " ' is not a part of this application's security policy.";
                log.error(resourceOrMethodNotInGdnMessage);
                return new SecurityValidationStatus(SecurityValidationStatusCode.NOT_MEMBER, resourceOrMethodNotInGdnMessage);
            }

        } catch (Exception e) {
            throw new InvalidMembershipException("An exception occurred when attempting to validate the group membership.", e);
        }
    }

    /**
     * This method validates a group against the GDN to check the presence of the resource and the method applied to it.
     *
     * @param interceptorSecurityContext The interceptor security context.
     * @param validationContext The validation context.
     * @return The validation status.
     */
    private ValidationStatus validateGroup(InterceptorSecurityContext interceptorSecurityContext, ValidationContext validationContext) {

        // The service is named by a QName of the policy namespace and service name, checked
        // against the request resource and action.
        return validationContext.getPolicyTreeManager().isValidGroup(
                validationContext.getPolicyContainer(),
                new QName(validationContext.getApiPolicy().getNamespace(), validationContext.getApiPolicy().getServiceName()),
                interceptorSecurityContext.getResource(),
                interceptorSecurityContext.getAction());
    }

    /**
     * Method that actually validates if the client dn is among the list of "vendor-" prepended client dns in the GDN.
     * @param interceptorSecurityContext The interceptor security context.
     * @param validationContext The validation context.
     * @param status The validation status.
     * @return The validation of the membership of the client dn.
     */
    private SecurityValidationStatus validateMembership(InterceptorSecurityContext interceptorSecurityContext, ValidationContext validationContext, ValidationStatus status) {

        // All vendor groups are scanned with no early exit; one DN match in any of them is enough.
        boolean clientDnIsMember = false;
        // Only groups whose name starts with the vendor prefix are checked against the client DN.
        List<String> groups = status.getDecisionMapAttribute().get(DecisionAttribute.GROUP);
        for (String group : groups) {
            if (!isMtlsGroup(group)) {
                // We only care about "vendor-" groups
                continue;
            }
            // The DNs registered for the group in the GDN map are matched against the request's
            // client DN.
            Set<String> clientDNs = validationContext.getGdnMap().get(group);
            for (String dn : clientDNs) {
                // The test expects "O=Acme,CN=acme" to match a registered "CN=acme, O=Acme", so
                // RDN order and spacing may differ.
                if (CertificateParser.compareCertificatesClientDn(interceptorSecurityContext.getClientDn(), dn)) {
                    clientDnIsMember = true;
                }
            }
        }

        if (clientDnIsMember) {
            return SecurityValidationStatus.VALID_STATUS;
        } else {
            final String notMemberMessage = "AF-ASF-0001: The consumer does not have access to the endpoint '" + interceptorSecurityContext.getResource() + "' with the method '" + interceptorSecurityContext.getAction() + "'.";
            log.error(notMemberMessage);
            return new SecurityValidationStatus(SecurityValidationStatusCode.NOT_MEMBER, notMemberMessage);
        }

    }

    /**
     * Utility method to check if a certain group is in our 'mtls' group syntax.
     * 
     * @param group The group to check.
     * @return if the group follows the mtls group syntax.
     */
    private boolean isMtlsGroup(String group) {
        log.debug("Checking if group '{}' starts with '{}' prefix", group, VENDOR_PREFIX);
        try {
            // The prefix match ignores case, so "Vendor-acme" counts; a name shorter than 7
            // characters throws and is treated as not a vendor group.
            return group.substring(0, 7).equalsIgnoreCase(VENDOR_PREFIX);
        } catch (IndexOutOfBoundsException iobe) {
            return false;
        }
    }
}
