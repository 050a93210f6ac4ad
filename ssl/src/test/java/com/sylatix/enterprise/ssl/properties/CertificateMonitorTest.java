/*
 * Runs CertificateMonitor.checkCertificateExpiration on a PKCS12 key store whose certificate
 * expires a given number of days from now, then checks the warning printed to standard output. A
 * VCAP_APPLICATION property in a MockEnvironment marks a cloud platform. A monitor without a key
 * store must throw SSLConfigurationException with a message starting APPF-SSL-0001.
 */
package com.sylatix.enterprise.ssl.properties;

import static org.assertj.core.api.Assertions.assertThat;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.sylatix.enterprise.ssl.TestCerts;
import com.sylatix.enterprise.ssl.exceptions.SSLConfigurationException;

import java.nio.file.Path;
import java.time.Duration;
import java.time.Instant;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;
import org.springframework.mock.env.MockEnvironment;

@ExtendWith(OutputCaptureExtension.class)
class CertificateMonitorTest {

    @TempDir
    Path dir;

    @ParameterizedTest
    @CsvSource({
            "10, false, is due to expire in '9' days",  // within the 15 days warned of on premises
            "2, true, is due to expire in '1' days",    // within the 3 days warned of on a cloud platform
            "10, true, ",                               // not yet within 3 days on a cloud platform
            "30, false, ",
            "-1, false, is expired now" })
    void warnsOfCertificatesNearExpiry(long daysLeft, boolean cloud, String warning, CapturedOutput output) throws Exception {
        SSLProperties properties = new SSLProperties();
        // Taking off 60 seconds leaves just under daysLeft whole days, so the message counts one
        // fewer: 10 gives '9' and 2 gives '1'. -1 gives a certificate that expired a day ago.
        properties.setKeyStore(new TestCerts(Instant.now().plus(Duration.ofDays(daysLeft)).minusSeconds(60))
                .pkcs12(dir, "secret").toString());
        properties.setKeyStoreType("PKCS12");
        properties.setKeyStorePassword("secret");
        MockEnvironment environment = new MockEnvironment();
        if (cloud) {
            // Only the property's presence matters to the test; its value is an empty JSON object.
            environment.setProperty("VCAP_APPLICATION", "{}");
        }
        CertificateMonitor monitor = new CertificateMonitor(properties);
        monitor.setEnvironment(environment);

        monitor.checkCertificateExpiration();

        // An empty last CSV column arrives as null, which selects the no-warning check.
        if (warning == null) {
            assertThat(output.getOut()).doesNotContain("APPF-CERT-MONITOR");
        } else {
            // 'client' is TestCerts.ALIAS, the store's only entry.
            assertThat(output.getOut()).contains("APPF-CERT-MONITOR - Client certificate with alias 'client' " + warning);
        }
    }

    @Test
    void refusesToRunWithoutKeyStore() {
        CertificateMonitor monitor = new CertificateMonitor(new SSLProperties());
        monitor.setEnvironment(new MockEnvironment());

        SSLConfigurationException e = assertThrows(SSLConfigurationException.class, monitor::checkCertificateExpiration);
        assertThat(e.getMessage()).startsWith("APPF-SSL-0001");
    }
}
