package com.sylatix.enterprise.application.security.core.common;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sylatix.enterprise.application.security.core.exception.ValidationInputException;
import com.sylatix.enterprise.application.security.core.policy.model.APIPolicy;
import com.sylatix.enterprise.application.security.core.policy.model.SpmAPIPolicy;
import com.nimbusds.jose.jwk.JWK;

import java.io.IOException;
import java.text.ParseException;

import lombok.extern.slf4j.Slf4j;

import org.springframework.util.StringUtils;

@Slf4j
public class PolicyUtil {

    /**
     * ObjectMapper object created to parse policy objects.
     */
    private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper().configure(
            DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    private PolicyUtil(){}

    /**
     * hasText rejects null, empty and whitespace-only values alike, for example "  ".
     */
    public static void stringEmptyCheck(String stringValue, String stringParameterName) {
        if (!StringUtils.hasText(stringValue)) {
            log.error("Parameter {} is required. The value is empty.", stringParameterName);
            throw new ValidationInputException("Required parameter, " + stringParameterName + " cannot be empty or null.");
        }
    }

    /**
     * Only null is rejected; empty strings and collections pass.
     */
    public static void validateParam(Object parameterReference, String parameterName) {
        if (parameterReference == null) {
            log.error("Parameter {} is required. The value is null.", parameterName);
            throw new ValidationInputException("Required parameter, " + parameterName + " cannot be null.");
        }
    }

    /**
     * Deserialize the response returned from the security policy microservice into {@link APIPolicy} object.
     *
     * @param jsonContent json serialized representation of {@link APIPolicy}
     * @return APIPolicy representation of json content
     */
    public static APIPolicy convertJSONStringToAPIPolicy(final String jsonContent) {
        // A parse failure is logged with the raw content and returns null instead of throwing, so
        // callers must check for null.
        try {
            log.debug("Security Policy Response: {}", jsonContent);
            return OBJECT_MAPPER.readValue(jsonContent, APIPolicy.class);
        } catch (IOException e) {
            log.error("Exception while parsing security policy JSON: {}", jsonContent, e);
            return null;
        }
    }

    /**
     * Deserialize the response returned from the security policy microservice into {@link SpmAPIPolicy} object.
     *
     * @param jsonContent json serialized representation of {@link SpmAPIPolicy}
     * @return SpmAPIPolicy representation of json content
     */
    public static SpmAPIPolicy convertJSONStringToSpmAPIPolicy(final String jsonContent) {
        // Same contract as convertJSONStringToAPIPolicy: unknown fields are ignored and a parse
        // failure returns null.
        try {
            log.debug("Security Policy Response: {}", jsonContent);

            return OBJECT_MAPPER.readValue(jsonContent, SpmAPIPolicy.class);
        } catch (IOException e) {
            log.error("Exception while parsing security policy JSON: {}", jsonContent, e);
            return null;
        }
    }

    /**
     * Parses a JWK and returns its JSON representation.
     *
     * @param keyString JWK as a string
     * @return JSON string of the JWK, or null when it cannot be parsed.
     */
    public static String parseToken(final String keyString) {
        // Round-trips the key through Nimbus so the result is Nimbus's JSON form of the key.
        // Unparsable input gives null, not an exception.
        try {
            log.debug("Key Response: {}", keyString);
            final JWK responseKey = JWK.parse(keyString);
            return responseKey.toJSONString();
        } catch (ParseException e) {
            log.error("Error while parsing the JWK key: " + keyString, e);
            return null;
        }
    }

}
