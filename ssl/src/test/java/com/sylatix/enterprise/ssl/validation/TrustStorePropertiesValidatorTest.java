/*
 * Checks the class-level TrustStoreProperties constraint on SSLProperties in two ways. A Bean
 * Validation validator checks combinations of store, password and label. Binding server.ssl
 * properties in a Spring context checks that a trust store without password or label makes startup
 * fail with the constraint's message.
 */
package com.sylatix.enterprise.ssl.validation;

import static org.assertj.core.api.Assertions.assertThat;

import com.sylatix.enterprise.ssl.constants.SslConstants;
import com.sylatix.enterprise.ssl.properties.SSLProperties;

import java.util.Set;

import javax.validation.ConstraintViolation;
import javax.validation.Validation;
import javax.validation.Validator;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.boot.test.context.runner.ApplicationContextRunner;

class TrustStorePropertiesValidatorTest {

    private final Validator validator = Validation.buildDefaultValidatorFactory().getValidator();

    @ParameterizedTest
    @CsvSource({
            ",,,true",
            "truststore.p12,secret,,true",
            "truststore.p12,,label,true",
            "truststore.p12,,,false",
            ",secret,,false",
            ",,label,false" })
    void trustStoreAndItsPasswordOrLabelGoTogether(String store, String password, String label, boolean valid) {
        // Empty CSV cells arrive as null, so "truststore.p12,,,false" is a store with neither
        // password nor label, which must give exactly one violation.
        SSLProperties properties = new SSLProperties();
        properties.setTrustStore(store);
        properties.setTrustStorePassword(password);
        properties.setTrustStoreCryptovaultLabel(label);

        Set<ConstraintViolation<SSLProperties>> violations = validator.validate(properties);

        // allMatch holds trivially on an empty set, so the message is only checked in the invalid
        // rows.
        assertThat(violations).hasSize(valid ? 0 : 1)
                .allMatch(v -> SslConstants.TRUSTSTORE_VALIDATION_MESSAGE.equals(v.getMessage()));
    }

    @EnableConfigurationProperties(SSLProperties.class)
    static class Config {
    }

    @Test
    void bindingServerSslRejectsTrustStoreWithoutPassword() {
        new ApplicationContextRunner().withUserConfiguration(Config.class)
                .withPropertyValues("server.ssl.trust-store=classpath:truststore.p12")
                .run(context -> assertThat(context).getFailure().hasStackTraceContaining(SslConstants.TRUSTSTORE_VALIDATION_MESSAGE));
    }
}
