/*
 * Exposes endpoints that echo the caller's authentication and that call this same service through
 * the configured RestTemplate. The base address built in the constructor is shared by the calls. A
 * call that is answered with an error status becomes a StateConflictException, which ErrorAdvice
 * turns into a 409 response.
 */
package com.sylatix.enterprise.example;

import com.sylatix.enterprise.error.handling.core.http.errors.Error;
import com.sylatix.enterprise.error.handling.core.http.exceptions.StateConflictException;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.client.RestClientResponseException;
import org.springframework.web.client.RestTemplate;

@RestController
public class ExampleController {

    private final RestTemplate restTemplate;
    private final String self;

    public ExampleController(RestTemplate restTemplate, @Value("mc://${application.namespace}/${application.name}/")
                             String self) {
        this.restTemplate = restTemplate;
        this.self = self;
    }

    /** The authenticated principal and its authorities. */
    @GetMapping({"/hello", "/public"})
    public Map<String, Object> hello(Authentication authentication) {
        // The authorities are reduced to their string names, collected in their original order.
        return Map.of("principal", authentication.getPrincipal(), "authorities", authentication.getAuthorities()
            .stream().map(GrantedAuthority::getAuthority).collect(Collectors.toList()));
    }

    /**
     * This returns the same body as /hello, but method security only lets callers with the ADMIN
     * role reach it.
     */
    @GetMapping("/admin")
    @PreAuthorize("hasRole('ADMIN')")
    public Map<String, Object> admin(Authentication authentication) {
        return hello(authentication);
    }

    /** Calls a path of this service itself through the library (token of the token service, identity carried on). */
    @GetMapping("/call")
    public String call(@RequestParam(defaultValue = "hello") String path) {
        try {
            // With no path parameter this fetches self + "hello".
            return restTemplate.getForObject(self + path, String.class);
        } catch (RestClientResponseException e) {
            // Only error responses are caught here, while other client failures propagate
            // unchanged. The error message names the URL and the status, and the raw response body
            // is carried along.
            throw new StateConflictException(List.of(Error.of("", "call.failed", self + path + " answered "
                + e.getRawStatusCode(), false, e.getResponseBodyAsString())));
        }
    }
}
