package com.sylatix.enterprise.application.security.core.sync.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.sylatix.enterprise.application.security.core.common.JwkDeSerializer;
import com.sylatix.enterprise.application.security.core.common.JwkSerializer;
import com.nimbusds.jose.jwk.JWK;

import lombok.Data;

/**
 * Holds info about a public key including a crypto key and a flag indicating if this key is currently in use.
 */
@Data
public class SignerPublicKey {

    /**
     * The JWK is written and read only by the custom serializer pair. Type id NONE keeps Jackson
     * from adding type metadata, and unknown JWK fields are ignored when reading.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    @JsonSerialize(using = JwkSerializer.class)
    @JsonDeserialize(using = JwkDeSerializer.class)
    @JsonTypeInfo(use = JsonTypeInfo.Id.NONE)
    private JWK publicKey;

    /**
     * Marks whether this key is currently in use.
     */
    private boolean active;
}
