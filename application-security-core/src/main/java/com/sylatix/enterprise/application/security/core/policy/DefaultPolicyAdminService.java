package com.sylatix.enterprise.application.security.core.policy;

import com.sylatix.enterprise.application.security.core.common.PolicyUtil;
import com.sylatix.enterprise.application.security.core.exception.PolicyAdminServiceConfigurationException;
import com.sylatix.enterprise.application.security.core.net.MCHttpClient;
import com.sylatix.enterprise.application.security.core.policy.model.SpmAPIPolicy;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class DefaultPolicyAdminService extends AbstractPolicyAdminService {
    
    /**
     * The two %s placeholders are filled in order, namespace then name; for example "ns" and "svc"
     * give "/api/policies/getActivePolicy/namespace/ns/servicename/svc".
     */
    private static final String SECURE_ACCESS_POLICY_ENDPOINT = "/api/policies/getActivePolicy/namespace/%s/servicename/%s";
    private static final String SECURE_ACCESS_VALIDATION_KEY_ENDPOINT = "/api/publicKey/JWT";
    
    private final MCHttpClient httpClient;

    /**
     * SecureAccess policy administration service constructor.
     * @param policyEndpoint Policy endpoint to utilize for the policy administration service.
     * @param httpClient HTTP client used to download policies and validation keys.
     */
    public DefaultPolicyAdminService(String policyEndpoint, MCHttpClient httpClient) throws PolicyAdminServiceConfigurationException {
        // The superclass throws PolicyAdminServiceConfigurationException on a null or empty
        // endpoint before httpClient is assigned.
        super(policyEndpoint);
        this.httpClient = httpClient;
    }
    
    @Override
    public SpmAPIPolicy downloadPolicy(String applicationNamespace, String applicationName) {
        
        // Both parameters are checked before any request is sent.
        PolicyUtil.validateParam(applicationNamespace, "applicationNamespace");
        PolicyUtil.validateParam(applicationName, "applicationName");
        
        final String baseUrl = "https://" + getPolicyEndpoint() + SECURE_ACCESS_POLICY_ENDPOINT;
        final String url = String.format(baseUrl, applicationNamespace, applicationName);
        
        final String response = httpClient.get(url);
        
        // A null response gives a null policy instead of an exception, so callers must check for
        // null.
        if (response != null) {
            return PolicyUtil.convertJSONStringToSpmAPIPolicy(response);
        } else {
            return null;
        }
    }
    
    @Override
    public String downloadValidationKey() {
        
        final String url = "https://" + getPolicyEndpoint() + SECURE_ACCESS_VALIDATION_KEY_ENDPOINT;
        
        // The key is returned as the raw response body, or null if the client returned null.
        return httpClient.get(url);
    }
}
