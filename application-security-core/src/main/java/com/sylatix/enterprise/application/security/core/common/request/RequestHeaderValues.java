/*
 * Holds the values of one request header as an immutable list, collected through a builder whose
 * values method appends each collection it receives instead of replacing it.
 */
package com.sylatix.enterprise.application.security.core.common.request;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import lombok.Builder;
import lombok.Getter;

/**
 * Wraps list of headers for the current request.
 *
 */
@Getter
@Builder
public final class RequestHeaderValues implements Serializable {

    private final List<String> values;

    public static class RequestHeaderValuesBuilder {
        @SuppressWarnings("UnusedReturnValue")
        public RequestHeaderValuesBuilder values(Collection<? extends String> values) {

            if (values == null) {
                throw new NullPointerException("values cannot be null");
            } else {
                // The backing list is created on the first call and appended to afterwards, so
                // values(["a"]) then values(["b"]) builds ["a", "b"].
                if (this.values == null) {
                    this.values = new ArrayList<>();
                }

                this.values.addAll(values);
                return this;
            }
        }

        public RequestHeaderValues build() {

            // This is used to preserve the immutable contract of the header values.
            List<String> values;
            // Chooses the list form by size: none gives an empty list, one a singleton, more a
            // wrapped copy, so later builder calls never change a built instance.
            switch (this.values == null ? 0 : this.values.size()) {
                case 0:
                    values = Collections.emptyList();
                    break;
                case 1:
                    values = Collections.singletonList(this.values.get(0));
                    break;
                default:
                    values = Collections.unmodifiableList(new ArrayList<>(this.values));
            }

            return new RequestHeaderValues(values);
        }
    }
}
