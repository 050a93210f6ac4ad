package com.sylatix.enterprise.application.security.core.common;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sylatix.enterprise.application.security.core.sync.model.SignerPublicKey;

import java.util.List;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class JwkParseUtil {
    private JwkParseUtil() {
    }

    /**
     * Serializes the signer public keys to a JSON string.
     *
     * @param keys list of {@link SignerPublicKey}
     * @return JSON string of the keys
     */
    public static String parseKeyObject(final List<SignerPublicKey> keys) throws JsonProcessingException {
        // A fresh mapper with default settings is used on each call, so unknown properties fail
        // the read in parseKeys.
        ObjectMapper mapper = new ObjectMapper();
        return mapper.writeValueAsString(keys);
    }

    public static List<SignerPublicKey> parseKeys(String keyString) throws JsonProcessingException {
        ObjectMapper mapper = new ObjectMapper();
        // The TypeReference keeps the generic element type, so list entries become SignerPublicKey
        // rather than maps.
        return mapper.readValue(keyString, new TypeReference<List<SignerPublicKey>>() {
        });
    }
}
