package com.pelvora.wnam.admin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.model;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.view;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.pelvora.wnam.WebInterfaceUser;
import com.pelvora.wnam.manager.AppParameterManager;
import com.pelvora.wnam.manager.WebInterfaceUserManager;
import com.pelvora.wnam.services.EmailService;
import com.pelvora.wnam.utils.Utils;

import java.net.ServerSocket;

import javax.mail.internet.MimeMessage;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.mock.web.MockHttpSession;

/** Web users screen: create, list, edit, delete, the test e-mail and the password-setting link. */
class WebUsersTest extends AdminTest {

    @Autowired
    private WebInterfaceUserManager users;
    @Autowired
    private AppParameterManager parameters;
    @Autowired
    private EmailService emailService;

    @Test
    void webUserIsCreatedListedEditedAndDeleted() throws Exception {
        createUser("p5user", "OPERATOR", true);
        MockHttpSession admin = admin();
        mvc.perform(post("/wnam/users/page").session(admin)).andExpect(jsonPath("$.data[?(@.login == 'p5user')].role").value("OPERATOR"));
        mvc.perform(post("/wnam/users/update").session(admin).param("login", "p5user").param("role", "VIEWER")
                .param("email", "p5user@example.org").param("enabled", "true")).andExpect(status().isOk());
        WebInterfaceUser user = users.find("p5user");
        assertEquals(WebInterfaceUser.Role.VIEWER, user.getRole());
        assertEquals("p5user@example.org", user.getEmail());

        mvc.perform(post("/wnam/users/create").session(admin).param("login", "p5user").param("role", "VIEWER")
                .param("password", "a").param("password2", "a")).andExpect(content().string("Такой пользователь уже существует"));
        mvc.perform(post("/wnam/users/create").session(admin).param("login", "p5user2").param("role", "VIEWER")
                .param("password", "a").param("password2", "b")).andExpect(content().string("Пароли не совпадают"));

        mvc.perform(post("/wnam/users/delete").session(admin).param("login", "p5user")).andExpect(status().isOk());
        assertNull(users.find("p5user"));
    }

    @Test
    void testEmailAndPasswordLinkReachTheMailServer() throws Exception {
        int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        GreenMail mail = new GreenMail(new ServerSetup(port, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
        mail.start();
        try {
            parameters.setProperty("smtp_server", "127.0.0.1", "admin");
            parameters.setProperty("smtp_port", String.valueOf(port), "admin");
            emailService.init(); // the service reads its settings at start
            createUser("p5mail", "OPERATOR", true);
            MockHttpSession admin = admin();
            mvc.perform(post("/wnam/users/update").session(admin).param("login", "p5mail").param("role", "OPERATOR")
                    .param("email", "p5mail@example.org").param("enabled", "true")).andExpect(status().isOk());

            mvc.perform(post("/wnam/users/email").session(admin).param("login", "p5mail").param("isLoginRef", "false")).andExpect(status().isOk());
            assertTrue(mail.waitForIncomingEmail(10000, 1));
            MimeMessage test = mail.getReceivedMessages()[0];
            assertEquals("Тестовое сообщение от WNAM", test.getSubject());
            assertEquals("p5mail@example.org", test.getAllRecipients()[0].toString());

            mvc.perform(post("/wnam/users/email").session(admin).param("login", "p5mail").param("isLoginRef", "true")).andExpect(status().isOk());
            assertTrue(mail.waitForIncomingEmail(10000, 2));
            String body = (String) mail.getReceivedMessages()[1].getContent();
            String key = users.find("p5mail").getResetPasswordUrl();
            assertTrue(body.contains("/wnam/resetpassword?login=p5mail&key=" + key), body);

            MockHttpSession browser = new MockHttpSession();
            mvc.perform(get("/wnam/resetpassword").session(browser).param("login", "p5mail").param("key", key))
                    .andExpect(view().name("resetpassword")).andExpect(model().attribute("login", "p5mail"));
            mvc.perform(post("/wnam/resetpassword").session(browser).param("login", "p5mail").param("password", "new1").param("password2", "new2"))
                    .andExpect(model().attribute("errorLogin", "Пароли не совпадают"));
            mvc.perform(post("/wnam/resetpassword").session(browser).param("login", "p5mail").param("password", "new1").param("password2", "new1"))
                    .andExpect(status().is3xxRedirection());
            assertEquals(Utils.printMD5("p5mail:new1"), users.find("p5mail").getPassword());
        } finally {
            parameters.setProperty("smtp_server", "localhost", "admin");
            parameters.setProperty("smtp_port", "25", "admin");
            emailService.init();
            mail.stop();
        }
    }
}
