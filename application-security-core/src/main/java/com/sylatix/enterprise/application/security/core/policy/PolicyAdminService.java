package com.sylatix.enterprise.application.security.core.policy;

import com.sylatix.enterprise.application.security.core.policy.model.SpmAPIPolicy;

/**
 * Public policy administration service interface allow implementation classes to abstract HTTP calls necessary for
 * downloading policies and validation keys.
 */
public interface PolicyAdminService {
    
    /**
     * Downloads the relevant policy model
     * @param applicationNamespace the namespace for which the SecureAccess policy should be downloaded.
     * @param applicationName the name of the application for which the SecureAccess policy should be downloaded.
     * @return The policy corresponding to the given application name and namespace.
     */
    SpmAPIPolicy downloadPolicy(String applicationNamespace, String applicationName);
    
    /**
     * Downloads an application-specific validation key.
     * @return A validation key provided by SecureAccess which can be used to build a suitable SigningKey.
     */
    String downloadValidationKey();
}
