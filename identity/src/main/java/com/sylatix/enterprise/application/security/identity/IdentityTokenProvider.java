package com.sylatix.enterprise.application.security.identity;

import java.util.EnumMap;
import java.util.Map;
import java.util.Optional;

/**
 * Provider of Identity Tokens.
 * <br/>
 * A single Provider can hold one Identity Token object per each
 * IdentityTokenSpecification.
 * <br/>
 * Any call in which an IdentityTokenSpecification has no value associated in
 * the Provider will return Optional.empty().
 */
public class IdentityTokenProvider {

    /**
     * An EnumMap keyed by the specification holds at most one token per constant and rejects null
     * keys.
     */
    private final Map<IdentityTokenSpecification, String> identityMap =
        new EnumMap<>(IdentityTokenSpecification.class);

    /**
     * Puts an Identity Token to the Provider.
     * <br/>
     * An IdentityTokenSpecification enum is expected to identify the Identity Token.
     * <br/>
     * Note: If the provided IdentityTokenSpecification has been already associated with an
     * Identity Token, it will ignore the second call.
     *
     * @param tokenSpecification IdentityTokenSpecification to which the Identity Token represents
     * @param token Identity Token in the format of the given IdentityTokenSpecification
     */
    public void putIdentityToken(IdentityTokenSpecification tokenSpecification, String token) {
        // The first token stored for a specification wins, and later calls for it leave it
        // unchanged. A null specification throws NullPointerException here.
        identityMap.putIfAbsent(tokenSpecification, token);
    }

    /**
     * Gets an Identity Token for that IdentityTokenSpecification.
     * <br/>
     * If the provided IdentityTokenSpecification is not available, returns Optional.empty().
     * <br/>
     * If this Provider is empty, it will return Optional.empty for any call.
     *
     * @param tokenSpecification IdentityTokenSpecification to fetch the Identity Token for
     *
     * @return Optional Identity Token according tokenSpecification format, if available or
     *         Optional.empty if it is not made available in the provider or no
     *         IdentityTokenSpecification was provided
     */
    public Optional<String> getIdentityToken(final IdentityTokenSpecification tokenSpecification) {
        // EnumMap.containsKey(null) returns false, so a null specification yields Optional.empty()
        // instead of throwing.
        return (identityMap.containsKey(tokenSpecification))
            ? Optional.of(identityMap.get(tokenSpecification))
            : Optional.empty();
    }

}
