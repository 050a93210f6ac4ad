package com.sylatix.enterprise.example;

import com.sylatix.enterprise.secure.request.core.configuration.IdentityTokenInterceptorConfigurer;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.web.client.RestTemplateBuilder;
import org.springframework.context.annotation.Bean;
import org.springframework.core.env.Environment;
import org.springframework.security.config.annotation.method.configuration.EnableGlobalMethodSecurity;
import org.springframework.web.client.RestTemplate;

/**
 * A service that puts the library on its classpath: the library authenticates every request against the service's
 * security policy; the service itself only demands roles ({@code @PreAuthorize}) and calls other services.
 */
@SpringBootApplication
@EnableGlobalMethodSecurity(prePostEnabled = true)
public class ExampleApplication {

    public static void main(String[] args) {
        SpringApplication.run(ExampleApplication.class, args);
    }

    /** Built from Spring's builder, so {@code mc://} calls get a token from the token service. */
    @Bean
    public RestTemplate restTemplate(RestTemplateBuilder restTemplateBuilder) {
        return restTemplateBuilder.build();
    }

    /** Calls to this service itself carry on the caller's identity token. */
    @Bean
    public IdentityTokenInterceptorConfigurer identityTokenInterceptorConfigurer(Environment environment) {
        IdentityTokenInterceptorConfigurer.ServiceDetails self = new IdentityTokenInterceptorConfigurer.ServiceDetails();
        self.setNamespace(environment.getRequiredProperty("application.namespace"));
        self.setName(environment.getRequiredProperty("application.name"));
        IdentityTokenInterceptorConfigurer configurer = new IdentityTokenInterceptorConfigurer();
        configurer.getServices().add(self);
        return configurer;
    }
}
