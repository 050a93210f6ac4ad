/*
 * Stand-in for the platform's token service (POST /authorization/pdp/token), for the signing key that the policy
 * server publishes (GET /api/publicKey/JWT) and for the sign-in services that issue user and gateway tokens
 * (POST /signin/jws). One RSA key, made at start, signs everything. Not part of the library.
 */
package com.sylatix.enterprise.stubs;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.JOSEObjectType;
import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.JWSHeader;
import com.nimbusds.jose.crypto.RSASSASigner;
import com.nimbusds.jose.jwk.KeyUse;
import com.nimbusds.jose.jwk.RSAKey;
import com.nimbusds.jose.jwk.gen.RSAKeyGenerator;
import com.nimbusds.jose.util.Base64URL;
import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.SignedJWT;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.BiFunction;
import java.util.zip.Adler32;

import javax.xml.namespace.QName;

/**
 * Issues system tokens the way the library's JWSValidationStrategy checks them, and signs caller-supplied claims.
 */
final class TokenService {

    static final String ISSUER = "/authorization/pdp";
    static final long MAX_AGE_SECONDS = 300;

    private final BiFunction<String, String, JsonNode> policies;
    private final RSAKey key;
    private final Base64URL thumbprint;
    private final RSASSASigner signer;

    TokenService(BiFunction<String, String, JsonNode> policies) throws JOSEException {
        this.policies = policies;
        RSAKey generated = new RSAKeyGenerator(2048).generate();
        thumbprint = generated.computeThumbprint(); // RFC 7638, SHA-256
        key = new RSAKey.Builder(generated).keyID(thumbprint.toString()).algorithm(JWSAlgorithm.RS256)
            .keyUse(KeyUse.SIGNATURE).build();
        signer = new RSASSASigner(key);
    }

    /** The body of GET /api/publicKey/JWT. */
    List<Map<String, Object>> publicKeys() {
        return List.of(Map.of("publicKey", key.toPublicJWK().toJSONObject(), "active", true));
    }

    String sign(JWTClaimsSet claims) throws JOSEException {
        JWSHeader header = new JWSHeader.Builder(JWSAlgorithm.RS256).type(JOSEObjectType.JWT).keyID(key.getKeyID())
            .x509CertSHA256Thumbprint(thumbprint).build();
        SignedJWT jwt = new SignedJWT(header, claims);
        jwt.sign(signer);
        return jwt.serialize();
    }

    /** POST /signin/jws: signs the posted claims, adding iat, exp and jti when missing. */
    String signClaims(String claimsJson) throws Exception {
        JWTClaimsSet claims = JWTClaimsSet.parse(claimsJson);
        JWTClaimsSet.Builder builder = new JWTClaimsSet.Builder(claims);
        Date now = new Date();
        if (claims.getIssueTime() == null) {
            builder.issueTime(now);
        }
        if (claims.getExpirationTime() == null) {
            builder.expirationTime(new Date(now.getTime() + MAX_AGE_SECONDS * 1000));
        }
        if (claims.getJWTID() == null) {
            builder.jwtID(UUID.randomUUID().toString());
        }
        return sign(builder.build());
    }

    /**
     * POST /authorization/pdp/token: APPROVED when the consumer's policy lists the producer as a dependency with a
     * group that the producer's policy grants for the uriExpression and action; otherwise DECLINED with status 401.
     */
    StubServer.Reply token(JsonNode request, String clientDn) throws Exception {
        JsonNode service = request.path("service");
        QName producer = service.isTextual() ? QName.valueOf(service.asText())
            : new QName(service.path("namespaceURI").asText(""), service.path("localPart").asText());
        QName consumer = new QName(request.path("consumerNamespace").asText(""), request.path("consumerName").asText());
        String action = request.path("action").asText();
        String endpoint = request.hasNonNull("uriExpression") ? request.get("uriExpression").asText() : request.path("resource").asText();

        if (clientDn == null) {
            return declined("No client certificate was presented.");
        }
        JsonNode consumerPolicy = policies.apply(consumer.getNamespaceURI(), consumer.getLocalPart());
        JsonNode producerPolicy = policies.apply(producer.getNamespaceURI(), producer.getLocalPart());
        if (consumerPolicy == null || producerPolicy == null) {
            return declined("No policy for " + (consumerPolicy == null ? consumer : producer) + ".");
        }
        List<String> wanted = new ArrayList<>();
        for (JsonNode dependency : consumerPolicy.path("securityPolicy").path("dependencies")) {
            if (producer.toString().equals(dependency.path("name").asText())) {
                dependency.path("gdn").forEach(gdn -> wanted.add(gdn.asText()));
            }
        }
        Set<String> granted = grantedGroups(producerPolicy, endpoint, action);
        String group = wanted.stream().filter(granted::contains).findFirst().orElse(null);
        if (group == null) {
            return declined(consumer + " has no dependency group " + wanted + " that " + producer + " grants "
                + action + " " + endpoint + " " + granted + ".");
        }

        long now = System.currentTimeMillis() / 1000 * 1000;
        JWTClaimsSet claims = new JWTClaimsSet.Builder()
            .issuer(ISSUER)
            .subject(consumer.toString())
            .audience(producer.toString())
            .expirationTime(new Date(now + MAX_AGE_SECONDS * 1000))
            .notBeforeTime(new Date(now - 1000))
            .issueTime(new Date(now))
            .jwtID(UUID.randomUUID().toString())
            .claim("cid", consumer.toString())
            .claim("cdn", clientDn)
            .claim("gdn", group)
            .claim("act", action)
            .claim("ept", endpoint)
            .claim("tid", consumer.getNamespaceURI())
            .claim("scp", "")
            .build();
        String token = sign(claims);
        Adler32 checksum = new Adler32();
        checksum.update(token.getBytes(StandardCharsets.UTF_8));
        ObjectNode body = response("APPROVED", token, "Approved for group " + group + ".", MAX_AGE_SECONDS, checksum.getValue());
        return new StubServer.Reply(200, "application/json", StubServer.JSON.writeValueAsString(body),
            Map.of("Cache-Control", "max-age=" + MAX_AGE_SECONDS));
    }

    /** Groups of the sacl of a policy that grant the action on a resource matching the endpoint expression. */
    private static Set<String> grantedGroups(JsonNode policy, String endpoint, String action) {
        Set<String> groups = new LinkedHashSet<>();
        for (JsonNode controller : policy.path("securityPolicy").path("sacl")) {
            for (JsonNode entity : controller.path("ace")) {
                boolean actionGranted = false;
                for (JsonNode capability : entity.path("capabilities")) {
                    actionGranted |= capability.asText().equalsIgnoreCase(action);
                }
                if (actionGranted && sameEndpoint(entity.path("resource").asText(), endpoint)) {
                    groups.add(controller.path("gdn").asText());
                }
            }
        }
        return groups;
    }

    /** Segment by segment equal, where a '{...}' segment on either side matches any segment. */
    private static boolean sameEndpoint(String resource, String endpoint) {
        String[] left = segments(resource);
        String[] right = segments(endpoint);
        if (left.length != right.length) {
            return false;
        }
        for (int i = 0; i < left.length; i++) {
            if (!left[i].startsWith("{") && !right[i].startsWith("{") && !left[i].equals(right[i])) {
                return false;
            }
        }
        return true;
    }

    private static String[] segments(String path) {
        return Arrays.stream(path.split("\\?")[0].split("/")).filter(s -> !s.isEmpty()).toArray(String[]::new);
    }

    private static StubServer.Reply declined(String comments) throws IOException {
        return StubServer.Reply.json(401, response("DECLINED", null, comments, 0, 0));
    }

    private static ObjectNode response(String decision, String token, String comments, long maxAge, long checkSum) {
        ObjectNode body = StubServer.JSON.createObjectNode();
        body.put("decision", decision).put("token", token).put("comments", comments).put("maxAge", maxAge)
            .put("checkSum", checkSum);
        return body;
    }
}
