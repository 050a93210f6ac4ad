package com.sylatix.enterprise.application.security.core.common;

import com.sylatix.enterprise.application.security.core.common.request.RequestHeaderValues;
import com.sylatix.enterprise.application.security.core.constants.HeaderConstants;
import com.sylatix.enterprise.application.security.core.policy.manager.process.PolicyContext;
import com.sylatix.enterprise.application.security.core.policy.manager.process.PolicyTreeContainer;
import com.sylatix.enterprise.application.security.core.policy.manager.process.PolicyTreeNode;
import com.sylatix.enterprise.application.security.core.sync.ValidationContext;
import com.sylatix.enterprise.application.security.core.token.BaseTokenEngine;
import com.sylatix.enterprise.application.security.core.token.JWTCustomClaimSetAttribute;
import com.sylatix.enterprise.application.security.core.token.TokenSpecification;
import com.sylatix.enterprise.application.security.core.validation.access.AccessType;
import com.nimbusds.jwt.JWTClaimsSet;

import java.text.ParseException;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.regex.Pattern;

import lombok.extern.slf4j.Slf4j;

import org.springframework.util.StringUtils;

/**
 * The type Token header util.
 *
 */
@Slf4j
public class TokenHeaderUtil {

    /**
     * This class holds static helpers only and is not meant to be instantiated.
     */
    private TokenHeaderUtil() { }

    /**
     * Determine the access type for the client sending the request.  First check if a policy exists for the request,
     * and if the policy defines the endpoint as public.  If not public policy, then determine access type based on
     * authorization headers.
     *
     * @param headers           the map of headers
     * @param action            the action
     * @param resource          the resource
     * @param validationContext the validation context
     * @return the access type
     */
    public static AccessType determineAccessType(NavigableMap<String, RequestHeaderValues> headers, String action,
                                                 String resource, ValidationContext validationContext) {
        // Check if a policy exists for the request.  If so, and if the endpoint is defined as public,
        // then treat the request as public access
        if (validationContext != null) {
            // A null at any step of the policy lookup falls through to detection from the headers.
            PolicyTreeContainer policyContainer = validationContext.getPolicyContainer();
            if (policyContainer != null) {
                PolicyTreeNode pathNode = policyContainer.getPathNode(resource, action);
                if (pathNode != null) {
                    List<PolicyContext> contextList = pathNode.getProviderPolicyContextList(action);
                    // The request is public only when exactly one policy context exists and its
                    // group DN contains "PUBLIC" as a case-sensitive substring. Two contexts never
                    // qualify, even if both are public.
                    if (contextList != null && contextList.size() == 1
                            && contextList.get(0).getGroupDn().contains("PUBLIC")) {
                        return AccessType.PUBLIC;
                    }
                }
            }
        }

        // Otherwise, determine access type from the authorization headers
        return getAccessType(headers);
    }

    private static AccessType getAccessType(Map<String, RequestHeaderValues> headers) {

        // Only the first value of each header counts. A header that is present but has no values
        // throws IndexOutOfBoundsException.
        String authorizationHeader = headers.containsKey(HeaderConstants.AUTHORIZATION) ? headers.get(HeaderConstants.AUTHORIZATION).getValues().get(0) : null;
        String websealToken = headers.containsKey(HeaderConstants.MCWSSAML) ? headers.get(HeaderConstants.MCWSSAML).getValues().get(0) : null;

        // Check which token type the header carries
        if (authorizationHeader != null && authorizationHeader.startsWith(TokenSpecification.JWS.toString())) {
            return determineJWSAccessType(authorizationHeader);
        } else if (authorizationHeader != null && authorizationHeader.startsWith(TokenSpecification.J2S.toString())) {
            return AccessType.J2S;
        } else if ((authorizationHeader != null && authorizationHeader.startsWith(TokenSpecification.SAML.toString()))
                || websealToken != null) {
            return AccessType.SAML;
        } else {
            log.debug("Unknown authorization header '{}' detected. MTLS validator started.", authorizationHeader);
            // Anything unrecognised, including a request with no Authorization header at all, is
            // treated as MTLS.
            return AccessType.MTLS;
        }
    }

    /**
     * Determine if JWS access type is a gateway token, user token, or basic JWS token.
     *
     * @param jwsHeader   the JWS header
     * @return the access type
     */
    public static AccessType determineJWSAccessType(String jwsHeader) {

        JWTClaimsSet jwtClaimsSet;

        try {
            jwtClaimsSet = BaseTokenEngine.getClaimSet(jwsHeader);
        } catch (ParseException e) {
            // A header that cannot be parsed is not rejected here; it falls back to plain JWS
            // access.
            log.error("Unable to parse authorization header. Default to {} access type.", AccessType.JWS, e);
            return AccessType.JWS;
        }

        return determineJWSAccessType(jwtClaimsSet);
    }

    /**
     * Determine JWS access type based on the token claims.
     *
     * @param jwtClaimsSet the JWT claims set
     * @return the access type
     */
    public static AccessType determineJWSAccessType(JWTClaimsSet jwtClaimsSet) {

        if (jwtClaimsSet != null) {
            String issuer = jwtClaimsSet.getIssuer();

            boolean isFollowingNamespaceFormat = verifyConsumerIdClaimFormat(jwtClaimsSet);

            // Perform the following checks:
            //   - If the token is issued by the user token issuer, use AccessType.USER_JWS
            //   - If the token is issued by the Gateway and its consumer ID is not namespaced,
            //     use AccessType.GATEWAY_JWS
            //   - If none of above apply, then assign the token to a baseline jws header.
            if (issuer != null && issuer.equals(HeaderConstants.MASTERCARD_ISSUER)) {
                return AccessType.USER_JWS;
            } else if (issuer != null && issuer.equals(HeaderConstants.INTERNAL_SYSTEM_ISSUER)
                    && !isFollowingNamespaceFormat) {
                return AccessType.GATEWAY_JWS;
            }

        }

        // Null claims, any other issuer, and a namespaced cid from the internal issuer all end
        // here as plain JWS.
        return AccessType.JWS;
    }

    /**
     * Verifies the consumer ID claim format in the given JWTClaimsSet.
     * <p>
     * This method checks if the "cid" claim in the provided JWTClaimsSet
     * adheres to the expected format, which is a namespace enclosed in curly braces
     * followed by a name.
     * </p>
     *
     * @param jwtClaimsSet The JWTClaimsSet containing the claims to be checked.
     * @return true if the "cid" claim is present, has a valid format,
     *         and conforms to the namespace format; false otherwise.
     */
    public static boolean verifyConsumerIdClaimFormat(JWTClaimsSet jwtClaimsSet) {

        String consumerID;
        if (jwtClaimsSet != null) {
            try {
                consumerID = jwtClaimsSet.getStringClaim(JWTCustomClaimSetAttribute.CONSUMER_ID_CLAIM);
                if (!StringUtils.hasText(consumerID)) {
                    return false;
                }
                // matches() must cover the whole value: "{ns}name" and "{}" pass, while "name" and
                // "x{ns}name" fail.
                Pattern pattern = Pattern.compile("\\{(.*?)\\}(.*?)");
                return pattern.matcher(consumerID).matches();
            } catch (ParseException e) {
                log.error("Failed to get the {} claim from the token.", JWTCustomClaimSetAttribute.CONSUMER_ID_CLAIM, e);
                return false;
            }
        }
        return false;
    }

    /**
     * Merge lists request header values.
     *
     * @param oldValue the old value
     * @param newValue the new value
     * @return the request header values
     */
    public static RequestHeaderValues mergeLists(RequestHeaderValues oldValue, RequestHeaderValues newValue) {

        // Both lists are merged only when both values are present. Otherwise the non-null one is
        // returned, and null when both are null.
        if (oldValue != null && newValue != null) {
            return RequestHeaderValues.builder()
                    .values(oldValue.getValues())
                    .values(newValue.getValues())
                    .build();
        } else if (oldValue == null) {
            return newValue;
        } else {
            return oldValue;
        }
    }
}
