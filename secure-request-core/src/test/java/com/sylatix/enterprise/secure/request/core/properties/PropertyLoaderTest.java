/*
 * Checks that PropertyLoader builds an initialised key manager factory from an SSLProperties whose
 * fields the test leaves unset.
 */
package com.sylatix.enterprise.secure.request.core.properties;

import static org.assertj.core.api.Assertions.assertThat;

import com.sylatix.enterprise.ssl.properties.SSLProperties;

import javax.net.ssl.KeyManagerFactory;

import org.junit.jupiter.api.Test;

class PropertyLoaderTest {

    @Test
    void buildsKeyManagerFactoryWithoutKeyStore() throws Exception {
        KeyManagerFactory kmf = new PropertyLoader().getKeyManagerFactory(new SSLProperties());

        // getKeyManagers throws on an uninitialised factory, so a non-empty result shows init ran.
        assertThat(kmf.getKeyManagers()).isNotEmpty();
    }
}
