/*
 * Acts as a minimal service carrying the security library and serves as the tests' Spring Boot
 * configuration. orders echoes the authenticated principal, its authorities and any propagated
 * identity token, while admin demands a role through method security.
 */
package com.sylatix.enterprise.application.security.servlet.service;

import com.sylatix.enterprise.application.security.core.authentication.AuthPrincipal;
import com.sylatix.enterprise.application.security.identity.IdentityTokenProvider;
import com.sylatix.enterprise.application.security.identity.IdentityTokenSpecification;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.annotation.Bean;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.security.config.annotation.method.configuration.EnableGlobalMethodSecurity;
import org.springframework.security.config.annotation.web.configuration.WebSecurityCustomizer;
import org.springframework.security.core.Authentication;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RestController;

/** A service that has the library on its classpath: one controller and method security of its own. */
@SpringBootApplication
@EnableGlobalMethodSecurity(prePostEnabled = true)
@RestController
public class TestApplication {

    /**
     * An ObjectProvider lets the application start whether or not an IdentityTokenProvider bean
     * exists; the bean is looked up on each request.
     */
    private final ObjectProvider<IdentityTokenProvider> identityTokenProvider;

    public TestApplication(ObjectProvider<IdentityTokenProvider> identityTokenProvider) {
        this.identityTokenProvider = identityTokenProvider;
    }

    /** Neutralised by the library (AF-ASF-0006): /orders stays secured. */
    @Bean
    public WebSecurityCustomizer ignoreOrders() {
        return web -> web.ignoring().antMatchers("/orders");
    }

    /** The subject, the roles and the propagated identity token of the request. */
    @GetMapping({"/orders", "/ping"})
    public String orders(Authentication authentication) {
        IdentityTokenProvider identity = identityTokenProvider.getIfAvailable();
        // The cast expects an AuthPrincipal even on public requests. Authorities print as a list,
        // e.g. [ROLE_buyers]. A present JWT is appended after one space, giving "{test}client
        // [ROLE_buyers] user-token"; nothing is appended when the provider or the token is
        // missing.
        return ((AuthPrincipal) authentication.getPrincipal()).getSubject() + " " + authentication.getAuthorities()
            + (identity == null ? "" : identity.getIdentityToken(IdentityTokenSpecification.JWT).map(" "::concat).orElse(""));
    }

    /**
     * hasRole('ADMIN') matches the authority ROLE_ADMIN, which an ADMIN membership turns into.
     */
    @GetMapping("/admin")
    @PreAuthorize("hasRole('ADMIN')")
    public String admin() {
        return "admin";
    }
}
