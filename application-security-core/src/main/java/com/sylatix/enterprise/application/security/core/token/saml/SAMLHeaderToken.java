/*
 * Value object for the user, tenant, authorization level and group memberships read from an
 * assertion. It is created only through its nested Builder, whose build() refuses a missing
 * username and copies the collected fields into a new token.
 */
package com.sylatix.enterprise.application.security.core.token.saml;

import com.sylatix.enterprise.application.security.core.exception.SAMLHeaderException;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;

/**
 * Represents the essential values extracted from the SAML 2.0 assertion.
 */
@Getter
public class SAMLHeaderToken {

    private final String principal;
    private final String tenant;
    private final String authLevel;
    /**
     * Filled by copying, so the builder's list and the token's list are separate.
     */
    private final List<String> memberships = new ArrayList<>();

    private SAMLHeaderToken(String username, String tenant, String authLevel,
                            List<String> memberships) {
        this.principal = username;
        this.tenant = tenant;
        this.authLevel = authLevel;
        this.memberships.addAll(memberships);
    }

    @Override
    public String toString() {
        return new StringBuilder()
                .append("SAMLHeaderToken [user=").append(principal)
                .append(", tenant=").append(tenant)
                .append(", authLevel=").append(authLevel)
                .append(", memberships=").append(memberships)
                .append("]")
                .toString();
    }

    public static class Builder {

        private String username;
        private String tenant;
        private String authLevel;
        private final List<String> memberships = new ArrayList<>();

        private Builder() {

        }

        public Builder withUsername(String username) {
            this.username = username;
            return this;
        }

        public Builder withTenant(String tenant) {
            this.tenant = tenant;
            return this;
        }

        public Builder withAuthLevel(String authLevel) {
            this.authLevel = authLevel;
            return this;
        }

        /**
         * Appends rather than replaces: two calls with [a] and [b] yield [a, b]. A null list
         * throws NullPointerException.
         */
        public Builder withMemberships(List<String> memberships) {
            this.memberships.addAll(memberships);
            return this;
        }

        /**
         * Username is the only required field; tenant and authLevel may be null and memberships
         * may be empty.
         */
        public SAMLHeaderToken build() throws SAMLHeaderException {
            if (username == null) {
                throw new SAMLHeaderException("Username cannot be null!");
            }
            return new SAMLHeaderToken(username, tenant, authLevel, memberships);
        }
    }

    /**
     * Each call starts a fresh builder with an empty membership list.
     */
    public static Builder builder() {
        return new Builder();
    }
}
