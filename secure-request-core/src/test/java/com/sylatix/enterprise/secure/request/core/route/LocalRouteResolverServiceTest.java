/*
 * Checks how LocalRouteResolverService maps an mc URI to a route read from the Spring environment;
 * the URI's host is the namespace and its first path segment is the service name.
 */
package com.sylatix.enterprise.secure.request.core.route;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.sylatix.enterprise.secure.request.core.exceptions.InvalidURIException;

import java.net.URI;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;
import org.springframework.mock.env.MockEnvironment;

class LocalRouteResolverServiceTest {

    private final LocalRouteResolverService resolver = new LocalRouteResolverService();

    LocalRouteResolverServiceTest() {
        // 'NS_MYSVC' is in environment-variable form for 'ns.my-svc': upper case, underscore for
        // the dot, and the hyphen dropped.
        resolver.setEnvironment(new MockEnvironment()
            .withProperty("ns.svc", "mc://localhost:8443")
            .withProperty("NS_MYSVC", "https://other.host:9443")
            .withProperty("ns.bad", "ftp://localhost"));
    }

    /**
     * The route replaces scheme and authority while path and query are kept. An unknown service
     * leaves the URI unchanged but still reports its name.
     */
    @ParameterizedTest
    @CsvSource({
        "mc://ns/svc/a/b?q=1, mc://localhost:8443/a/b?q=1, svc",
        "mc://ns/my-svc/a, https://other.host:9443/a, my-svc",
        "mc://ns/unknown/a, mc://ns/unknown/a, unknown"})
    void resolvesRouteFromPropertyOrEnvironmentVariable(String requested, String resolved, String name) {
        var details = resolver.getRequestDetails(URI.create(requested));

        assertThat(details.getUri()).isEqualTo(URI.create(resolved));
        assertThat(details.getName()).isEqualTo(name);
    }

    @Test
    void rejectsResolvedRouteWithUnsupportedScheme() {
        // 'ns.bad' resolves to an ftp route, which is outside the accepted resolved schemes.
        assertThatThrownBy(() -> resolver.getRequestDetails(URI.create("mc://ns/bad/a")))
            .isInstanceOf(InvalidURIException.class).hasMessageStartingWith("AF-ASR-0001");
    }
}
