/*
 * Jackson deserializer that turns a JSON node into a Nimbus JWK. The node is read as a tree and
 * re-parsed into a map, its x5c entry is normalised, and the map is serialized again and handed to
 * JWK.parse. I/O and parse failures surface as PublicKeyDeserializationException.
 */
package com.sylatix.enterprise.application.security.core.common;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.ObjectCodec;
import com.fasterxml.jackson.core.TreeNode;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.jsontype.TypeDeserializer;
import com.sylatix.enterprise.application.security.core.exception.PublicKeyDeserializationException;
import com.nimbusds.jose.jwk.JWK;
import com.nimbusds.jose.util.JSONObjectUtils;

import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Map;

public class JwkDeSerializer extends JsonDeserializer<JWK> {

    @Override
    public JWK deserialize(JsonParser jsonParser, DeserializationContext deserializationContext) {
        try {
            ObjectCodec oc = jsonParser.getCodec();
            // Without a codec the parser cannot build a tree, so null is returned instead of a
            // key.
            if (oc == null) {
                return null;
            }
            TreeNode node = oc.readTree(jsonParser);
            if (node == null) {
                return null;
            }
            // Converting the tree to text and back gives a plain map that can be edited before
            // JWK.parse sees it.
            Map<String, Object> jsonObject = JSONObjectUtils.parse(node.toString());

            formatJsonObject(jsonObject);
            return JWK.parse(JSONObjectUtils.toJSONString(jsonObject));
        } catch (IOException | ParseException e) {
            throw new PublicKeyDeserializationException("Error occurred de-serializing JWK public key", e);
        }
    }

    /**
     * If x5c holds a non-string element, the first such element replaces the whole array; for
     * example [["a","b"]] becomes ["a","b"], while ["a","b"] stays as it is.
     */
    private void formatJsonObject(Map<String, Object> jsonObject) {
        if (!jsonObject.containsKey("x5c")) {
            return;
        }
        ArrayList x5c = (ArrayList) jsonObject.get("x5c");
        x5c.stream().filter(element -> !(element instanceof String)).findFirst()
                .ifPresent(certChain -> jsonObject.put("x5c", certChain));

    }

    /**
     * Type information is ignored, so a typed context reads the key exactly like a plain one.
     */
    @Override
    public JWK deserializeWithType(JsonParser p, DeserializationContext ctxt, TypeDeserializer typeDeserializer) {
        return deserialize(p, ctxt);
    }
}
