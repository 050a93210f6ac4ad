package com.sylatix.enterprise.application.security.core.policy;

import com.sylatix.enterprise.secure.request.core.util.HostUtil;
import com.sylatix.enterprise.application.security.core.exception.PolicyAdminServiceConfigurationException;

import lombok.Data;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;

/**
 * Abstract policy administration service handler class that must be implemented in order to retrieve
 * policy documents for specific SecureAccess providers. Services should be implemented for SecureAccess Cloud
 * or SecureAccess on-premise.
 */
@Slf4j
@Data
public abstract class AbstractPolicyAdminService implements PolicyAdminService {
    
    private final String policyEndpoint;
    
    /**
     * Standard constructor requiring a base endpoint for accessing policy administration resources.
     * @param policyEndpoint The endpoint for accessing policy administration resources.
     * @throws PolicyAdminServiceConfigurationException If the endpoint is null or empty.
     */
    protected AbstractPolicyAdminService(String policyEndpoint) throws PolicyAdminServiceConfigurationException {
    
        // Null and empty strings are rejected. A blank string such as one space passes, since
        // isEmpty does not trim.
        if (StringUtils.isEmpty(policyEndpoint)) {
            String missingConfigException = "A valid non-null policyEndpoint is "
                    + "required to instantiate a policy administration service.";
            log.error("A valid non-null policyEndpoint is required to instantiate a policy administration service.");
            throw new PolicyAdminServiceConfigurationException(missingConfigException);
        }
    
        // Stored after trimEndpoint, so getPolicyEndpoint may differ from the constructor
        // argument.
        this.policyEndpoint = HostUtil.trimEndpoint(policyEndpoint);
    }
}
