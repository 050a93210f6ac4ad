/*
 * Drives complete requests through the access validators of AccessValidatorConfiguration, against
 * one fixed policy and RSA keys generated locally. Each test builds headers and lets
 * TokenHeaderUtil pick the access type. The resolver then extracts the token, and a TestManager
 * wraps the matching validator and principal converter to authenticate it. The test checks either
 * the resulting AuthPrincipal or the status code at the end of the failure message. setUp must run
 * first: it creates the keys, loads the shared synchronizer and builds the shared configuration.
 * Two tests build their own synchronizer and configuration.
 */
package com.sylatix.enterprise.application.security.core.validation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.JWSHeader;
import com.nimbusds.jose.crypto.RSASSASigner;
import com.nimbusds.jose.jwk.RSAKey;
import com.nimbusds.jose.jwk.gen.RSAKeyGenerator;
import com.nimbusds.jose.util.Base64URL;
import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.SignedJWT;
import com.sylatix.enterprise.application.security.core.authentication.AuthPrincipal;
import com.sylatix.enterprise.application.security.core.authentication.AuthenticationProviderService;
import com.sylatix.enterprise.application.security.core.authentication.UserIdentityDetailsService;
import com.sylatix.enterprise.application.security.core.authentication.manager.AbstractAuthenticationManager;
import com.sylatix.enterprise.application.security.core.authentication.token.AbstractSecurityToken;
import com.sylatix.enterprise.application.security.core.authentication.token.BearerAuthenticationToken;
import com.sylatix.enterprise.application.security.core.common.PolicyUtil;
import com.sylatix.enterprise.application.security.core.common.TokenHeaderUtil;
import com.sylatix.enterprise.application.security.core.common.request.RequestDetails;
import com.sylatix.enterprise.application.security.core.common.request.RequestHeaderValues;
import com.sylatix.enterprise.application.security.core.config.AccessValidatorConfiguration;
import com.sylatix.enterprise.application.security.core.converter.JwtPrincipalConverter;
import com.sylatix.enterprise.application.security.core.converter.MtlsPrincipalConverter;
import com.sylatix.enterprise.application.security.core.converter.PrincipalConverter;
import com.sylatix.enterprise.application.security.core.converter.PublicPrincipalConverter;
import com.sylatix.enterprise.application.security.core.converter.SamlPrincipalConverter;
import com.sylatix.enterprise.application.security.core.converter.UserJwtPrincipalConverter;
import com.sylatix.enterprise.application.security.core.exception.AuthenticationFilterValidationException;
import com.sylatix.enterprise.application.security.core.exception.PolicyNotAvailableException;
import com.sylatix.enterprise.application.security.core.policy.model.SpmAPIPolicy;
import com.sylatix.enterprise.application.security.core.sync.ValidationContextSynchronizer;
import com.sylatix.enterprise.application.security.core.token.resolver.TokenResolverFactory;
import com.sylatix.enterprise.application.security.core.validation.access.AccessType;
import com.sylatix.enterprise.application.security.core.validation.access.AccessValidator;
import com.sylatix.enterprise.application.security.core.validation.context.AuthenticationContext;
import com.sylatix.enterprise.application.security.core.validation.context.CertificatePropertyContext;
import com.sylatix.enterprise.secure.request.core.properties.ApplicationProperties;

import java.text.ParseException;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.TreeMap;
import java.util.function.Consumer;
import java.util.stream.Stream;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.Arguments;
import org.junit.jupiter.params.provider.MethodSource;
import org.springframework.beans.factory.support.StaticListableBeanFactory;

/**
 * Requests go the way the servlet filter and providers take them: access type from the headers, token from the
 * resolver, validation by the access validator of the configuration, principal from the converter.
 */
class AccessValidationTest {

    /**
     * Service ns/orders grants GET on /orders/{orderId} to ns-consumers and to the vendor group,
     * and GET on /health to the public group. ns-billing appears only as a dependency, so no grant
     * names it. The client data maps one certificate DN to the vendor group.
     */
    static final String POLICY = "{\"namespace\":\"ns\",\"serviceName\":\"orders\",\"securityPolicy\":{\"sacl\":["
            + "{\"gdn\":\"ns-consumers\",\"ace\":[{\"resource\":\"/orders/{orderId}\",\"capabilities\":[\"GET\"]}]},"
            + "{\"gdn\":\"vendor-acme\",\"ace\":[{\"resource\":\"/orders/{orderId}\",\"capabilities\":[\"GET\"]}]},"
            + "{\"gdn\":\"public\",\"ace\":[{\"resource\":\"/health\",\"capabilities\":[\"GET\"]}]}],"
            + "\"dependencies\":[{\"name\":\"{ns}billing\",\"gdn\":[\"ns-billing\"]}]},"
            + "\"clientData\":{\"clients\":[{\"gdn\":[\"vendor-acme\"],\"principals\":[{\"id\":\"CN=acme, O=Acme\"}]}]}}";
    /**
     * Sent as the client DN of every token request and placed in the cdn claim of the default
     * token, so the consumer check passes unless a test changes one side.
     */
    static final String CONSUMER_DN = "CN=consumer,O=Example";

    static RSAKey key;
    static RSAKey otherKey;
    static TestSynchronizer synchronizer;
    static AccessValidatorConfiguration configuration;

    @BeforeAll
    static void setUp() throws Exception {
        // Both keys share key ID k1. A token signed with otherKey therefore still finds the
        // published key by its ID and can fail only at the signature check.
        key = new RSAKeyGenerator(2048).keyID("k1").algorithm(JWSAlgorithm.RS256).generate();
        otherKey = new RSAKeyGenerator(2048).keyID("k1").algorithm(JWSAlgorithm.RS256).generate();
        synchronizer = new TestSynchronizer(POLICY);
        // run() must load the policy and keys before the configuration is built from this
        // synchronizer, and before request() reads its last valid context.
        synchronizer.run();
        // The certificate context has no trust store location, password or vault label, so its
        // password resolves to null.
        configuration = new AccessValidatorConfiguration(applicationProperties(), synchronizer,
                new CertificatePropertyContext("PKCS12", null, null, null));
    }

    static ApplicationProperties applicationProperties() {
        ApplicationProperties applicationProperties = new ApplicationProperties();
        applicationProperties.setNamespace("ns");
        applicationProperties.setName("orders");
        return applicationProperties;
    }

    /**
     * Serves the policy and validation keys from memory in place of a remote download. A null
     * policy makes downloadPolicy return null, and the key list always holds one active entry, the
     * public JWK of validationKey.
     */
    static class TestSynchronizer extends ValidationContextSynchronizer {
        String policy;
        /**
         * Copied from the static key when an instance is created, so instances must be made after
         * setUp generates the key, or this field is null and downloadValidationKey throws.
         */
        RSAKey validationKey = key;

        TestSynchronizer(String policy) {
            this.policy = policy;
        }

        @Override
        protected SpmAPIPolicy downloadPolicy() {
            // Returning null here is what missingPolicyFailsWithPolicyNotAvailable relies on.
            return policy == null ? null : PolicyUtil.convertJSONStringToSpmAPIPolicy(policy);
        }

        @Override
        protected String downloadValidationKey() {
            // toPublicJWK drops the private key parts, so only the public key is published.
            return "[{\"publicKey\":" + validationKey.toPublicJWK().toJSONString() + ",\"active\":true}]";
        }
    }

    /** The authentication manager as the servlet providers extend it. */
    static class TestManager extends AbstractAuthenticationManager<AbstractSecurityToken> {
        private final PrincipalConverter principalConverter;

        /**
         * Both bean providers come from empty factories, so no AuthenticationProviderService or
         * UserIdentityDetailsService takes part, and every principal comes from the converter
         * alone.
         */
        TestManager(AccessValidator accessValidator, PrincipalConverter principalConverter) {
            super(accessValidator, new StaticListableBeanFactory().getBeanProvider(AuthenticationProviderService.class),
                    new StaticListableBeanFactory().getBeanProvider(UserIdentityDetailsService.class));
            this.principalConverter = principalConverter;
        }

        @Override
        protected AbstractSecurityToken buildAuthenticatedToken(AuthenticationContext context) throws ParseException {
            // Whatever the access type, the result is a BearerAuthenticationToken with no
            // authorities, and the converter always receives an empty map.
            return new BearerAuthenticationToken(context.getTokenDetails(), context.getRequestDetails(),
                    principalConverter.convert(context, Map.of()), List.of());
        }

        /**
         * Exposes the inherited authenticateRequest; the rejection tests expect it to throw
         * AuthenticationFilterValidationException, or PolicyNotAvailableException when no policy
         * is loaded.
         */
        AbstractSecurityToken authenticate(AbstractSecurityToken token) {
            return authenticateRequest(token);
        }
    }

    /**
     * Builds a token that passes every check for GET /orders/42 under POLICY. The claims and
     * header consumers run after the defaults are set, so each case overrides just the field it
     * targets.
     */
    static String systemToken(RSAKey signingKey, Consumer<JWTClaimsSet.Builder> claims,
                              Consumer<JWSHeader.Builder> header) throws Exception {
        Date now = new Date();
        // Expiry is 300_000 ms (five minutes) ahead and not-before is 60_000 ms (one minute)
        // behind now. The audience is the namespaced service name, ept equals the policy resource
        // template, act is GET, cdn equals CONSUMER_DN and gdn is a granted group.
        JWTClaimsSet.Builder claimsSet = new JWTClaimsSet.Builder().issuer("/authorization/pdp").subject("svc")
                .audience("{ns}orders").expirationTime(new Date(now.getTime() + 300_000))
                .notBeforeTime(new Date(now.getTime() - 60_000)).issueTime(now).jwtID("jti-1")
                .claim("cid", "{ns}consumer").claim("ept", "/orders/{orderId}").claim("act", "GET")
                .claim("cdn", CONSUMER_DN).claim("gdn", "ns-consumers").claim("tid", "tenant-1").claim("scp", "read");
        claims.accept(claimsSet);
        // The x5t#S256 header carries the JWK thumbprint of the signing key; the rejection cases
        // expect a different value to give INVALID_THUMBPRINT and a null one to give
        // PROCESSING_EXCEPTION.
        JWSHeader.Builder jwsHeader = new JWSHeader.Builder(JWSAlgorithm.RS256).keyID(signingKey.getKeyID())
                .x509CertSHA256Thumbprint(signingKey.computeThumbprint());
        header.accept(jwsHeader);
        SignedJWT jwt = new SignedJWT(jwsHeader.build(), claimsSet.build());
        // Signing happens after both consumers have run, so overridden claims and headers are
        // covered by the signature, and only the choice of signing key decides whether it
        // verifies.
        jwt.sign(new RSASSASigner(signingKey));
        return jwt.serialize();
    }

    /**
     * Shortcut that signs with the published key and leaves the header at its defaults.
     */
    static String systemToken(Consumer<JWTClaimsSet.Builder> claims) throws Exception {
        return systemToken(key, claims, h -> { });
    }

    /**
     * Headers come as name, value pairs; an odd count throws ArrayIndexOutOfBoundsException when
     * the missing value is read.
     */
    static RequestDetails request(String method, String uri, String clientDn, String... headers) {
        // Case-insensitive ordering lets header lookups match names in any case.
        NavigableMap<String, RequestHeaderValues> headerMap = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        for (int i = 0; i < headers.length; i += 2) {
            headerMap.put(headers[i], RequestHeaderValues.builder().values(List.of(headers[i + 1])).build());
        }
        // The access type is chosen from the headers, method and path against the shared
        // synchronizer's context, even in tests that validate with their own configuration.
        AccessType accessType = TokenHeaderUtil.determineAccessType(headerMap, method, uri,
                synchronizer.getLastValidValidationContext());
        return RequestDetails.builder().headers(headerMap).accessType(accessType).method(method).requestUri(uri)
                .clientDn(clientDn).build();
    }

    /** Picks the access validator and principal converter that the servlet provider of the access type uses. */
    static AuthPrincipal authenticate(AccessValidatorConfiguration config, RequestDetails requestDetails) {
        AccessType accessType = requestDetails.getAccessType();
        TestManager manager;
        // Mirrors the servlet providers. The default branch covers JWS, GATEWAY_JWS and J2S, which
        // all use the JWS validator and the JWT converter.
        switch (accessType) {
            case USER_JWS:
                manager = new TestManager(config.userJWSAccessValidator(), new UserJwtPrincipalConverter());
                break;
            case SAML:
                manager = new TestManager(config.samlAccessValidator(), new SamlPrincipalConverter());
                break;
            case MTLS:
                manager = new TestManager(config.mtlsAccessValidator(), new MtlsPrincipalConverter());
                break;
            case PUBLIC:
                manager = new TestManager(config.publicAccessValidator(), new PublicPrincipalConverter());
                break;
            default:
                manager = new TestManager(config.jwsAccessValidator(), new JwtPrincipalConverter());
        }
        // The resolver chosen by access type extracts the token from the request details before
        // the unauthenticated token is built.
        AbstractSecurityToken token = new BearerAuthenticationToken(
                TokenResolverFactory.getTokenResolver(accessType).getToken(requestDetails), requestDetails);
        AbstractSecurityToken authenticated = manager.authenticate(token);
        // A successful authentication must yield an authenticated token whose principal is an
        // AuthPrincipal, or the cast below throws ClassCastException.
        assertTrue(authenticated.isAuthenticated());
        return (AuthPrincipal) authenticated.getPrincipal();
    }

    /**
     * Uses the shared configuration built in setUp.
     */
    static AuthPrincipal authenticate(RequestDetails requestDetails) {
        return authenticate(configuration, requestDetails);
    }

    @Test
    void systemTokenIsAccepted() throws Exception {
        // A default token with the matching client DN is classified as JWS. The system identity
        // comes from cid, the tenant from tid, and the realms from the single audience.
        RequestDetails request = request("GET", "/orders/42", CONSUMER_DN,
                "Authorization", "Bearer " + systemToken(c -> { }));
        assertEquals(AccessType.JWS, request.getAccessType());
        AuthPrincipal principal = authenticate(request);
        assertEquals("{ns}consumer", principal.getSystemIdentity());
        assertEquals("tenant-1", principal.getTenantId());
        assertEquals(List.of("{ns}orders"), principal.getRealms());
    }

    @Test
    void gatewayTokenIsAcceptedWithUserIdentity() throws Exception {
        // A cid without the {ns} prefix makes the request GATEWAY_JWS, and the cid then becomes
        // the user identity rather than the system identity.
        RequestDetails request = request("GET", "/orders/42", CONSUMER_DN,
                "Authorization", "Bearer " + systemToken(c -> c.claim("cid", "gateway-client")));
        assertEquals(AccessType.GATEWAY_JWS, request.getAccessType());
        AuthPrincipal principal = authenticate(request);
        assertEquals("gateway-client", principal.getUserIdentity());
    }

    @Test
    void j2sTokenIsTurnedIntoJwsAndAccepted() throws Exception {
        // A compact JWS splits into header, payload and signature at index 0, 1 and 2. These are
        // rewrapped as the J2S JSON and sent under the J2SBearer scheme.
        String[] parts = systemToken(c -> { }).split("\\.");
        String j2s = "{\"payload\":\"" + parts[1] + "\",\"accessSignature\":{\"protectedHeader\":\"" + parts[0]
                + "\",\"signature\":\"" + parts[2] + "\"}}";
        RequestDetails request = request("GET", "/orders/42", CONSUMER_DN, "Authorization", "J2SBearer " + j2s);
        assertEquals(AccessType.J2S, request.getAccessType());
        assertEquals("{ns}consumer", authenticate(request).getSystemIdentity());
    }

    @Test
    void userTokenIsAccepted() throws Exception {
        // The user issuer and a grp claim turn the same signed token into USER_JWS. subject,
        // given_name and tenant feed the principal, and the tenant claim, tenant-9, is expected to
        // win over the tid claim, tenant-1.
        String token = systemToken(c -> c.issuer("Mastercard").subject("user-1").claim("grp", List.of("admins"))
                .claim("given_name", "Ada").claim("tenant", "tenant-9"));
        RequestDetails request = request("GET", "/orders/42", CONSUMER_DN, "Authorization", "Bearer " + token);
        assertEquals(AccessType.USER_JWS, request.getAccessType());
        AuthPrincipal principal = authenticate(request);
        assertEquals("user-1", principal.getSubject());
        assertEquals("Ada", principal.getFirstName());
        assertEquals("tenant-9", principal.getTenantId());
    }

    @Test
    void mtlsClientOfVendorGroupIsAccepted() {
        // No token is sent. The DN is the policy's client principal with its parts reordered and
        // its spacing changed, and it is still expected to match the vendor group.
        RequestDetails request = request("GET", "/orders/42", "O=Acme,CN=acme");
        assertEquals(AccessType.MTLS, request.getAccessType());
        AuthPrincipal principal = authenticate(request);
        assertEquals(AccessType.MTLS, principal.getAccessType());
        assertEquals("O=Acme,CN=acme", principal.getClientDn());
    }

    @Test
    void publicEndpointPassesWithoutToken() {
        // The trailing slash on /health/ is expected to match the public /health resource.
        RequestDetails request = request("GET", "/health/", null);
        assertEquals(AccessType.PUBLIC, request.getAccessType());
        assertEquals(AccessType.PUBLIC, authenticate(request).getAccessType());
    }

    static Stream<Arguments> propagatedIdentities() throws Exception {
        // Only the first case changes the subject, a valid user token giving user-1. A system
        // token, a malformed string, and a user token whose key ID k2 is unpublished are all
        // ignored, leaving the system token's subject svc.
        String userToken = systemToken(c -> c.issuer("Mastercard").subject("user-1").claim("grp", List.of("admins")));
        return Stream.of(
                Arguments.of(userToken, "user-1"),
                Arguments.of(systemToken(c -> c.subject("other-svc")), "svc"),
                Arguments.of("not-a-token", "svc"),
                Arguments.of(systemToken(key, c -> c.issuer("Mastercard").subject("user-1")
                        .claim("grp", List.of("admins")), h -> h.keyID("k2")), "svc"));
    }

    /** A valid user token in x-client-identity gives the principal; an invalid one is ignored. */
    @ParameterizedTest
    @MethodSource("propagatedIdentities")
    void identityTokenIsPropagatedWhenValid(String identityToken, String subject) throws Exception {
        RequestDetails request = request("GET", "/orders/42", CONSUMER_DN,
                "Authorization", "Bearer " + systemToken(c -> { }), "x-client-identity", identityToken);
        AuthPrincipal principal = authenticate(request);
        assertEquals(subject, principal.getSubject());
        // In every case the system identity still comes from the token in the Authorization
        // header.
        assertEquals("{ns}consumer", principal.getSystemIdentity());
    }

    static Stream<Arguments> rejectedSystemTokens() throws Exception {
        // Computed outside the lambdas so that the INVALID_SIGNATURE case can copy the published
        // key's thumbprint onto a token signed with otherKey.
        Base64URL keyThumbprint = key.computeThumbprint();
        // Each case breaks one field of an otherwise valid token. Two audiences give
        // INVALID_AUDIENCE_NUMBER, key ID k2 finds no published key, and removing scp gives
        // INVALID_TOKEN. gdn ns-billing is a dependency group with no grant, so it gives
        // NOT_MEMBER.
        return Stream.of(
                Arguments.of("INVALID_AUDIENCE", systemToken(c -> c.audience("{ns}other"))),
                Arguments.of("INVALID_AUDIENCE_NUMBER", systemToken(c -> c.audience(List.of("{ns}orders", "{ns}b")))),
                Arguments.of("EXPIRED", systemToken(c -> c.expirationTime(new Date(System.currentTimeMillis() - 1000)))),
                Arguments.of("INVALID_SIGNATURE", systemToken(otherKey, c -> { },
                        h -> h.x509CertSHA256Thumbprint(keyThumbprint))),
                Arguments.of("INVALID_THUMBPRINT", systemToken(key, c -> { },
                        h -> h.x509CertSHA256Thumbprint(Base64URL.encode("other")))),
                Arguments.of("PROCESSING_EXCEPTION", systemToken(key, c -> { }, h -> h.x509CertSHA256Thumbprint(null))),
                Arguments.of("UNKNOWN_VALIDATION_KEY", systemToken(key, c -> { }, h -> h.keyID("k2"))),
                Arguments.of("INVALID_TOKEN", systemToken(c -> c.claim("scp", null))),
                Arguments.of("PROCESSING_EXCEPTION", "not-a-token"),
                Arguments.of("INVALID_ACTION", systemToken(c -> c.claim("act", "POST"))),
                Arguments.of("UNKNOWN_CONSUMER", systemToken(c -> c.claim("cdn", "CN=someone,O=Else"))),
                Arguments.of("INVALID_ISSUER", systemToken(c -> c.issuer("/authorization/other"))),
                Arguments.of("INVALID_ENDPOINT", systemToken(c -> c.claim("ept", "/invoices/42"))),
                Arguments.of("NOT_MEMBER", systemToken(c -> c.claim("gdn", "ns-billing"))));
    }

    @ParameterizedTest(name = "{0}")
    @MethodSource("rejectedSystemTokens")
    void rejectedSystemTokenFailsAuthentication(String statusCode, String token) {
        RequestDetails request = request("GET", "/orders/42", CONSUMER_DN, "Authorization", "Bearer " + token);
        AuthenticationFilterValidationException e = assertThrows(AuthenticationFilterValidationException.class,
                () -> authenticate(request));
        // The status code is matched as the suffix of the message, and the whole message is passed
        // as the failure text.
        assertTrue(e.getMessage().endsWith("Received status code: " + statusCode), e.getMessage());
    }

    static Stream<Arguments> rejectedRequests() throws Exception {
        // A user token whose not-before lies one minute ahead, so it is rejected with
        // INVALID_USAGE_TIME before any membership check.
        String userToken = systemToken(c -> c.issuer("Mastercard").claim("grp", List.of("admins"))
                .notBeforeTime(new Date(System.currentTimeMillis() + 60_000)));
        // Three requests end as NOT_MEMBER. The first is an mTLS DN not listed among the clients.
        // The second is the listed vendor DN using DELETE, which is not among its capabilities.
        // The third is a tokenless path under /health that is not itself a public resource.
        return Stream.of(
                Arguments.of("NOT_MEMBER", request("GET", "/orders/42", "CN=intruder,O=Acme")),
                Arguments.of("NOT_MEMBER", request("DELETE", "/orders/42", "CN=acme,O=Acme")),
                Arguments.of("NOT_MEMBER", request("GET", "/health/deep", null)),
                Arguments.of("INVALID_USAGE_TIME", request("GET", "/orders/42", CONSUMER_DN,
                        "Authorization", "Bearer " + userToken)));
    }

    @ParameterizedTest(name = "{0} {1}")
    @MethodSource("rejectedRequests")
    void rejectedRequestFailsAuthentication(String statusCode, RequestDetails request) {
        // The requests were built while the stream was created, so access types already reflect
        // the shared synchronizer.
        AuthenticationFilterValidationException e = assertThrows(AuthenticationFilterValidationException.class,
                () -> authenticate(request));
        assertTrue(e.getMessage().endsWith("Received status code: " + statusCode), e.getMessage());
    }

    @Test
    void relativeResourceOfPolicyAndTokenIsMatched() throws Exception {
        // Removes the leading slash from the policy resources. With ept also relative, the token
        // is still expected to match the absolute request path /orders/42.
        TestSynchronizer relative = new TestSynchronizer(POLICY.replace("\"/orders/{orderId}\"", "\"orders/{orderId}\""));
        relative.run();
        AccessValidatorConfiguration config = new AccessValidatorConfiguration(applicationProperties(), relative,
                new CertificatePropertyContext("PKCS12", null, null, null));
        RequestDetails request = request("GET", "/orders/42", CONSUMER_DN,
                "Authorization", "Bearer " + systemToken(c -> c.claim("ept", "orders/{orderId}")));
        assertEquals("{ns}consumer", authenticate(config, request).getSystemIdentity());
    }

    @Test
    void missingPolicyFailsWithPolicyNotAvailable() throws Exception {
        // With no policy loaded, authenticate is expected to throw PolicyNotAvailableException
        // itself, not a validation exception carrying a status code.
        TestSynchronizer noPolicy = new TestSynchronizer(null);
        noPolicy.run();
        AccessValidatorConfiguration config = new AccessValidatorConfiguration(applicationProperties(), noPolicy,
                new CertificatePropertyContext("PKCS12", null, null, null));
        // request() classifies with the shared synchronizer, which does hold the policy, so the
        // request still reaches validation as JWS.
        RequestDetails request = request("GET", "/orders/42", CONSUMER_DN,
                "Authorization", "Bearer " + systemToken(c -> { }));
        assertThrows(PolicyNotAvailableException.class, () -> authenticate(config, request));
    }
}
