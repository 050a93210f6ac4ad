/*
 * Jackson serializer that writes a Nimbus JWK as its JSON object map, with the x5c certificate
 * chain written as a list of Base64 strings. The typed variant wraps that same output in the
 * TypeSerializer's type-id prefix and suffix.
 */
package com.sylatix.enterprise.application.security.core.common;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.core.type.WritableTypeId;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.jsontype.TypeSerializer;
import com.nimbusds.jose.jwk.JWK;
import com.nimbusds.jose.util.Base64;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.util.CollectionUtils;

public class JwkSerializer extends JsonSerializer<JWK> {
    @Override
    public void serialize(JWK jwk, JsonGenerator jsonGenerator, SerializerProvider serializerProvider) throws IOException {
        Map<String, Object> jsonObject = jwk.toJSONObject();
        // Only a non-empty chain overwrites x5c, replacing the map's own entry with each
        // certificate's Base64 text in chain order.
        if (!CollectionUtils.isEmpty(jwk.getX509CertChain())) {
            List<String> certChains = jwk.getX509CertChain().stream().map(Base64::toString).collect(Collectors.toList());
            jsonObject.put("x5c", certChains);
        }
        jsonGenerator.writeObject(jsonObject);
    }

    @Override
    public void serializeWithType(JWK jwk, JsonGenerator jsonGenerator, SerializerProvider serializers, TypeSerializer typeSer) throws IOException {

        WritableTypeId typeId = typeSer.typeId(jwk, JsonToken.FIELD_NAME);
        // Prefix and suffix must bracket the serialize call so the type id written by the
        // TypeSerializer encloses the key's JSON map.
        typeSer.writeTypePrefix(jsonGenerator, typeId);

        serialize(jwk, jsonGenerator, serializers);

        typeSer.writeTypeSuffix(jsonGenerator, typeId);
    }
}
