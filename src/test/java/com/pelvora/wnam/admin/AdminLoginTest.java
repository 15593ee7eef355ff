/*
 * Tests login, logout, login errors and role rules on the shared context. Most tests use MockMvc
 * sessions; they switch to real HTTP where a JSP must render or the client address matters. Most
 * tests start with an admin login so later steps can rely on that account. Failed logins are
 * followed to their redirect target so the error text can be read from the model.
 */
package com.pelvora.wnam.admin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.model;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.redirectedUrl;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.view;

import com.pelvora.wnam.WebInterfaceUser;
import com.pelvora.wnam.manager.WebInterfaceUserManager;
import com.pelvora.wnam.services.StatisticService;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.ResponseEntity;
import org.springframework.mock.web.MockHttpSession;

/** Admin login/logout, the login errors, the security rules and the home/main screens. */
class AdminLoginTest extends AdminTest {

    @Autowired
    private WebInterfaceUserManager users;
    @Autowired
    private StatisticService statistics;

    @Test
    void adminLoginCreatesAdminAndLogoutEndsTheSession() throws Exception {
        MockHttpSession session = login("admin", "admin");
        assertEquals(WebInterfaceUser.Role.ADMIN, users.find("admin").getRole());
        mvc.perform(get("/wnam/home").session(session))
                .andExpect(view().name("home")).andExpect(model().attributeExists("stat"));
        mvc.perform(post("/logout").session(session)).andExpect(redirectedUrl("/login"));
        // Reusing the session after logout gets the login redirect, which shows the logout ended
        // the session rather than only redirecting.
        mvc.perform(get("/wnam/home").session(session)).andExpect(redirectedUrl("http://localhost/login"));
    }

    @Test
    void loginOverHttpSeesTheRequestAndKeepsTheClientAddress() throws Exception {
        // The MockMvc login runs first so the admin account exists before the real-port login.
        login("admin", "admin");
        // over a real port (MockMvc would hand the request to the login itself)
        httpLogin("admin", "admin");
        // The real connection comes from loopback, so the stored last IP is 127.0.0.1.
        assertEquals("127.0.0.1", users.find("admin").getLastIp());
    }

    @Test
    void homeShowsTheResponseTimeOfTheProgramsOwnRadiusServer() {
        // The delay is measured right before the check so the statistic is filled in. The text
        // must end with the seconds unit and the "good" rating, and the assertion message shows
        // the actual text when it fails.
        statistics.checkRadiusDelay();
        assertTrue(statistics.getStatistic().getRadiusResponse().endsWith(" с., [хорошо]"), statistics.getStatistic().getRadiusResponse());
    }

    @Test
    void wrongPasswordAndDisabledAccountGiveTheirMessages() throws Exception {
        login("admin", "admin");
        // A wrong password redirects to a failure URL. Requesting that URL puts the
        // bad-credentials message in the model under errorLogin.
        String failed = mvc.perform(post("/login").param("username", "admin").param("password", "wrong"))
                .andReturn().getResponse().getRedirectedUrl();
        mvc.perform(get(failed)).andExpect(model().attribute("errorLogin", "Неверное имя пользователя или пароль"));

        createUser("sampledisabled", "OPERATOR", false);
        // The disabled user gives the correct password, so its different message shows a locked
        // account is told apart from a wrong password.
        failed = mvc.perform(post("/login").param("username", "sampledisabled").param("password", "admin"))
                .andReturn().getResponse().getRedirectedUrl();
        mvc.perform(get(failed)).andExpect(model().attribute("errorLogin", "Учетная запись блокирована"));
    }

    @Test
    void pageNeedingLoginRedirectsAndWrongRoleIsRefused() throws Exception {
        // Anonymous requests to both the admin area and the /lk area are sent to login, while the
        // login page itself opens without a session.
        mvc.perform(get("/wnam/sites")).andExpect(redirectedUrl("http://localhost/login"));
        mvc.perform(get("/lk/sessions")).andExpect(redirectedUrl("http://localhost/login"));
        mvc.perform(get("/login")).andExpect(status().isOk());

        createUser("sampleviewer", "VIEWER", true);
        MockHttpSession viewer = login("sampleviewer", "admin");
        // A viewer creating an ADMIN user gets 500 with the invalid-role message.
        mvc.perform(post("/wnam/users/create").session(viewer).param("login", "sampleviewer2").param("role", "ADMIN")
                .param("password", "admin").param("password2", "admin"))
                .andExpect(status().isInternalServerError()).andExpect(content().string("Недопустимая роль"));
        // The viewer's site delete and site create are answered with the insufficient-rights text
        // in the body, while the connection cache page is refused outright with 403.
        mvc.perform(delete("/wnam/sites/delete").session(viewer).param("number", "1"))
                .andExpect(content().string("Недостаточно прав для данной операции"));
        mvc.perform(post("/wnam/sites/create").session(viewer).param("id", "samplex"))
                .andExpect(content().string("Недостаточно прав для данной операции"));
        mvc.perform(get("/wnam/cache_ci").session(viewer)).andExpect(status().isForbidden());
    }

    @Test
    void homeAndMainScreensRender() throws Exception {
        login("admin", "admin");
        String cookie = httpLogin("admin", "admin");
        ResponseEntity<String> home = page(cookie, "/wnam/home");
        assertEquals(200, home.getStatusCodeValue());
        assertTrue(home.getBody().contains("Состояние системы"), home.getBody());
        // the traffic chart asks for hourly rows (the period is in seconds)
        assertTrue(home.getBody().contains("period: 3600}"), home.getBody());
        // The admin is redirected away from /wnam/main (302), while a site owner gets the page
        // with the "My sites" heading.
        assertEquals(302, page(cookie, "/wnam/main").getStatusCodeValue());

        createUser("sampleowner", "SITEOWNER", true);
        ResponseEntity<String> main = page(httpLogin("sampleowner", "admin"), "/wnam/main");
        assertEquals(200, main.getStatusCodeValue(), main.getBody());
        assertTrue(main.getBody().contains("Мои площадки"), main.getBody());
    }
}
