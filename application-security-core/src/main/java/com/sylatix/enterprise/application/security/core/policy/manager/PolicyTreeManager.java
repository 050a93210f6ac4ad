package com.sylatix.enterprise.application.security.core.policy.manager;

import com.sylatix.enterprise.application.security.core.policy.manager.process.PolicyContext;
import com.sylatix.enterprise.application.security.core.policy.manager.process.PolicyTreeContainer;
import com.sylatix.enterprise.application.security.core.policy.manager.process.PolicyTreeNode;
import com.sylatix.enterprise.application.security.core.policy.model.APIPolicy;
import com.sylatix.enterprise.application.security.core.policy.model.AccessController;
import com.sylatix.enterprise.application.security.core.policy.model.AccessEntity;
import com.sylatix.enterprise.application.security.core.policy.model.AuthStatus;
import com.sylatix.enterprise.application.security.core.policy.model.DecisionAttribute;
import com.sylatix.enterprise.application.security.core.policy.model.ValidationStatus;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.namespace.QName;

import lombok.extern.slf4j.Slf4j;

/**
 * Manages policy nodes for services. Retrieves credentials based on policy claim group information.
 */
@Slf4j
public class PolicyTreeManager {
    
    /**
     * Builds a policy container based on the given API policy.
     * @param policy API policy with service information to use in containers.
     * @return A policy container with all policy information based on input document.
     */
    public PolicyTreeContainer buildPolicyContainer(APIPolicy policy) {
        return getAPIPolicyNode(policy);
    }
    
    /**
     * Builds a policy container for a service.
     * @param policy API policy with service information to use in containers.
     * @return A policy container with all policy information based on input document.
     */
    private static PolicyTreeContainer getAPIPolicyNode(APIPolicy policy) {
        
        final PolicyTreeContainer policyContainer = new PolicyTreeContainer();
        
        // The controller, entity and capability lists are iterated directly, so a null list throws
        // NullPointerException. Empty lists yield an empty container.
        for (AccessController ac : policy.getSacl()) {
            for (AccessEntity ae : ac.getAce()) {
                
                String resource = ae.getResource();
                // One context per entity holds its controller's group DN and is shared by all of
                // that entity's capabilities.
                PolicyContext policyContext = new PolicyContext(ac.getGdn(), ae);
                
                // Resources are stored in wildcard form, so lookups against this container must
                // use the same placeholder format.
                String resourceToAdd = sanitizeWildcards(resource);
                PolicyTreeNode policyNode = policyContainer.addPath(resourceToAdd);
                
                for (String capability : ae.getCapabilities()) {
                    // Each capability registers this entity's context under that action on the
                    // resource node.
                    policyNode.addProviderPolicyContextList(capability, policyContext);
                }
            }
        }
        return policyContainer;
    }
    
    /**
     * Convert a wildcard variable into the expected wildcard replacement placeholder.
     * <pre>
     * {@code
     * resource: /root/foldersName/{myVariable}/subfolder/anotherOne
     * becomes: /root/foldersName/{wildcard}/subfolder/anotherOne
     * }
     * </pre>
     * @param resource the resource name to check and sanitize
     * @return sanitized resource
     */
    protected static String sanitizeWildcards(String resource) {
        
        // convert resource that uses variables for wildcards into SecureAccess API Gateway format
        final Pattern p = Pattern.compile("\\{(.*?)\\}"); // matches `{variableName}`
        // The reluctant match stops at the first closing brace, so "/a/{x}/b/{y}" becomes
        // "/a/{wildcard}/b/{wildcard}" instead of one match spanning both. A null resource throws
        // NullPointerException.
        final Matcher m = p.matcher(resource);
        // Trimming runs after replacement and removes only leading and trailing whitespace.
        return m.replaceAll("{wildcard}").trim(); // replaces with API Gateway wildcard `{wildcard}`
    }
    
    /**
     * Checks the policy container for groups allowed to perform the action on the resource of the service.
     * @param treeContainer container with all resource and policy information associated with the service.
     * @param serviceQName QName of the service being checked for credentials.
     * @param resource The resource being interacted with.
     * @param action the user action to check credentials against a service.
     * @return the validation status, holding the matching groups when valid.
     */
    public ValidationStatus isValidGroup(final PolicyTreeContainer treeContainer, QName serviceQName,
            String resource, String action) {
        
        // The status keeps its initial state unless one of the branches below sets it. The
        // distinct codes show whether the container, the node or the action context was missing.
        ValidationStatus status = new ValidationStatus();
        
        if (treeContainer != null) {
            
            PolicyTreeNode pathNode = treeContainer.getPathNode(resource, action);
            
            if (pathNode != null) {
                List<PolicyContext> contextList = pathNode.getProviderPolicyContextList(action);
                
                if (contextList != null) {
                    
                    // add all associated groups to policy attributes used for JWT signing
                    for (PolicyContext pContext : contextList) {
                        
                        // Contexts without a group DN are skipped and grant nothing.
                        if (pContext.getGroupDn() != null) {
                            status.addDecisionMapAttribute(DecisionAttribute.GROUP, pContext.getGroupDn());
                        }
                        
                    }
                    
                    final List<String> groupList = status.getDecisionMapAttribute(DecisionAttribute.GROUP);
                    
                    // Valid only when at least one non-null group DN was collected. An empty
                    // context list, or one whose group DNs are all null, leaves the status as
                    // constructed.
                    if (groupList != null && !status.getDecisionMapAttribute(DecisionAttribute.GROUP).isEmpty()) {
                   
                        status.setStatus(AuthStatus.VALID);
                    }
                    
                } else {
                    // The allowed actions are logged so that a request using the wrong method can
                    // be told apart from an unknown path.
                    log.info("Failed to find a valid context list for request to service '{}' with endpoint '{}' "
                            + "and action '{}'. Allowed actions are: {}",
                            serviceQName, resource, action, pathNode.getActions());
                    status.setStatus(AuthStatus.NO_CONTEXT_NO_METHOD);
                }

            } else {
                status.setStatus(AuthStatus.NO_NODE);
            }
            
        } else {
            status.setStatus(AuthStatus.NO_CONTAINER);
        }
        
        return status;
    }
}
