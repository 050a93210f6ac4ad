/*
 * Boots the test application with the security and secure-request frameworks turned off, and
 * checks through MockMvc that the principal comes from request headers. SUBJECT gives the subject
 * and the comma-separated MEMBERSHIP_LIST gives the authorities, which method security then uses
 * to grant or refuse /admin.
 */
package com.sylatix.enterprise.application.security.servlet.service;

import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.web.servlet.MockMvc;

/** Local testing: no policy server, the principal and its roles come from the request headers. */
@SpringBootTest(classes = TestApplication.class,
    properties = {"application.frameworks.security.enabled=false", "application.name=orders",
        "server.ssl.key-store-password=changeit", "application.frameworks.secure.request.enabled=false"})
@AutoConfigureMockMvc
class LocalWebSecurityConfigurationTest {

    @Autowired
    MockMvc mvc;

    @Test
    void principalAndRolesComeFromHeaders() throws Exception {
        // "ADMIN, buyers" yields [ROLE_ADMIN, ROLE_buyers]: each entry is trimmed, prefixed with
        // ROLE_ and kept in header order, and the body is the subject followed by that list.
        mvc.perform(get("/orders").header("SUBJECT", "alice").header("MEMBERSHIP_LIST", "ADMIN, buyers"))
            .andExpect(status().isOk()).andExpect(content().string("alice [ROLE_ADMIN, ROLE_buyers]"));
        mvc.perform(get("/admin").header("SUBJECT", "alice").header("MEMBERSHIP_LIST", "ADMIN"))
            .andExpect(status().isOk());
    }

    @Test
    void missingRoleIsForbidden() throws Exception {
        // Only ROLE_buyers is present, so hasRole('ADMIN') fails and the refusal arrives as a JSON
        // error body rather than a bare 403.
        mvc.perform(get("/admin").header("SUBJECT", "bob").header("MEMBERSHIP_LIST", "buyers"))
            .andExpect(status().isForbidden()).andExpect(jsonPath("$.Errors.Error[0].ReasonCode").value("Forbidden"));
    }

    @Test
    void requestWithoutHeadersIsPublic() throws Exception {
        // Without headers the subject is the literal not_available with no roles, yet /orders
        // still answers 200.
        mvc.perform(get("/orders")).andExpect(status().isOk()).andExpect(content().string("not_available []"));
    }
}
