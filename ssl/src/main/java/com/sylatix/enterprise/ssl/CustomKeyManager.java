/*
 * Wraps a JDK X509ExtendedKeyManager. When an alias is configured for one side, every alias choice
 * for that side returns it, whatever the key type, issuers, socket or engine. A null alias leaves
 * the choice to the wrapped manager. Alias lists, certificate chains and private keys always come
 * from the wrapped manager, so a configured alias only yields a key and chain if the wrapped
 * manager holds that entry.
 */
package com.sylatix.enterprise.ssl;

import java.net.Socket;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLEngine;
import javax.net.ssl.X509ExtendedKeyManager;

/**
 * Key manager that presents the configured server and client aliases, and otherwise
 * leaves the choice to the key manager it wraps.
 */
class CustomKeyManager extends X509ExtendedKeyManager {

    /**
     * Answers every alias list, chain and key lookup, and every alias choice for a side whose
     * configured alias is null.
     */
    private final X509ExtendedKeyManager delegate;
    /**
     * Null means server-side choices go to the delegate.
     */
    private final String serverAlias;
    /**
     * Null means client-side choices go to the delegate.
     */
    private final String clientAlias;

    CustomKeyManager(final X509ExtendedKeyManager delegate, final String serverAlias, final String clientAlias) {
        this.delegate = delegate;
        this.serverAlias = serverAlias;
        this.clientAlias = clientAlias;
    }

    @Override
    public String chooseClientAlias(final String[] keyType, final Principal[] issuers, final Socket socket) {
        // Example: with clientAlias "client", a request for key types {"EC"} still returns
        // "client" and the delegate is never asked.
        return clientAlias != null ? clientAlias : delegate.chooseClientAlias(keyType, issuers, socket);
    }

    @Override
    public String chooseEngineClientAlias(final String[] keyType, final Principal[] issuers, final SSLEngine engine) {
        return clientAlias != null ? clientAlias : delegate.chooseEngineClientAlias(keyType, issuers, engine);
    }

    @Override
    public String chooseServerAlias(final String keyType, final Principal[] issuers, final Socket socket) {
        return serverAlias != null ? serverAlias : delegate.chooseServerAlias(keyType, issuers, socket);
    }

    @Override
    public String chooseEngineServerAlias(final String keyType, final Principal[] issuers, final SSLEngine engine) {
        return serverAlias != null ? serverAlias : delegate.chooseEngineServerAlias(keyType, issuers, engine);
    }

    @Override
    public String[] getClientAliases(final String keyType, final Principal[] issuers) {
        return delegate.getClientAliases(keyType, issuers);
    }

    @Override
    public String[] getServerAliases(final String keyType, final Principal[] issuers) {
        return delegate.getServerAliases(keyType, issuers);
    }

    /**
     * Not filtered by the configured aliases: any alias the delegate knows is answered.
     */
    @Override
    public X509Certificate[] getCertificateChain(final String alias) {
        return delegate.getCertificateChain(alias);
    }

    @Override
    public PrivateKey getPrivateKey(final String alias) {
        return delegate.getPrivateKey(alias);
    }
}
