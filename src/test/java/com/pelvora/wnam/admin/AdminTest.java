package com.pelvora.wnam.admin;

import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.pelvora.wnam.WnamContextTest;

import org.springframework.mock.web.MockHttpSession;

/** Shared steps of the admin screen tests (same context as every WnamContextTest). */
abstract class AdminTest extends WnamContextTest {

    MockHttpSession admin() throws Exception {
        return login("admin", "admin");
    }

    /** Creates a web user with password "admin" through the users screen, as the admin. */
    void createUser(String login, String role, boolean enabled) throws Exception {
        mvc.perform(post("/wnam/users/create").session(admin()).param("login", login).param("role", role)
                .param("enabled", String.valueOf(enabled)).param("password", "admin").param("password2", "admin"))
                .andExpect(status().isOk());
    }
}
