/*
 * Serializable holder pairing a namespace and service name with their APIPolicy and with a map
 * from each gdn value to a set of principal ids. Jackson reads it only through
 * SpmAPIPolicyDeserializer and skips null fields when writing it. Lombok supplies the builder that
 * the deserializer fills.
 */
package com.sylatix.enterprise.application.security.core.policy.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Set;

import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Builder
@EqualsAndHashCode
@ToString
@Getter
@Setter
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonDeserialize(using = SpmAPIPolicyDeserializer.class)
public class SpmAPIPolicy implements Serializable{

    private static final long serialVersionUID = -6444483539453047493L;

    private String namespace;
    private String serviceName;
    private APIPolicy securityPolicy;
    private HashMap<String, Set<String>> gdnMap;    
}
