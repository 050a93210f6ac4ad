package com.sylatix.enterprise.secure.request.core.expression;

import com.sylatix.enterprise.secure.request.core.properties.SecurityPolicyProperties;
import com.sylatix.enterprise.secure.request.core.util.HostUtil;

import javax.xml.namespace.QName;

import lombok.extern.slf4j.Slf4j;

import org.springframework.web.client.RestTemplate;

/**
 * Fetches the endpoint expressions of a producer from the policy server.
 */
@Slf4j
public class ExpressionService {

    private static final String SERVICE_PATH = "/namespace/{namespace}/servicename/{name}";

    private final SecurityPolicyProperties securityPolicyProperties;
    private final RestTemplate restTemplate;

    /**
     * Create a new ExpressionService.
     *
     * @param securityPolicyProperties endpoint and expression endpoint of the policy server
     * @param restTemplate             client for the policy server (not a customized one, so no token is requested)
     */
    public ExpressionService(SecurityPolicyProperties securityPolicyProperties, RestTemplate restTemplate) {
        this.securityPolicyProperties = securityPolicyProperties;
        this.restTemplate = restTemplate;
    }

    /**
     * Fetches the endpoint expressions of a producer.
     *
     * @param service namespace and name of the producer
     * @return the endpoint expressions of the producer
     */
    public EndpointExpressionResponse fetchEndpointExpression(QName service) {
        // The endpoint is always prefixed with https; RestTemplate expands and encodes the path
        // variables, e.g. namespace 'ns' and name 'svc' give '.../namespace/ns/servicename/svc'.
        String url = "https://" + HostUtil.trimEndpoint(securityPolicyProperties.getEndpoint())
            + securityPolicyProperties.getExpressionEndpoint() + SERVICE_PATH;

        log.debug("Fetching endpoint expressions for {}", service);
        // Variables fill by position: the namespace URI goes to {namespace} and the local part to
        // {name}.
        return restTemplate.getForObject(url, EndpointExpressionResponse.class,
            service.getNamespaceURI(), service.getLocalPart());
    }
}
