/*
 * Holds one Identity per thread in a ThreadLocal. setIdentity and getIdentity act only on the
 * calling thread, and unset removes that thread's entry so a pooled thread does not carry it into
 * the next request.
 */
package com.sylatix.enterprise.application.security.servlet.context;

import com.sylatix.enterprise.application.security.core.identity.Identity;

@Deprecated
public final class IdentityContext {

    private static final ThreadLocal<Identity> IDENTITY = new ThreadLocal<>();

    private IdentityContext() {
    }

    public static void setIdentity(Identity identity) {
        IDENTITY.set(identity);
    }

    public static Identity getIdentity() {
        return IDENTITY.get();
    }

    public static void unset() {
        IDENTITY.remove();
    }
}
