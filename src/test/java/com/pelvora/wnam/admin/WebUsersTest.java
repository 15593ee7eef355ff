/*
 * Tests the web user administration screens and the two mails sent from them. Users are made with
 * createUser, edited and deleted over MockMvc, and read back from WebInterfaceUserManager. For
 * mail, a GreenMail SMTP server is started on a free local port, the SMTP settings are pointed at
 * it and EmailService is reinitialised; the test mail and the password link are then caught and
 * checked. The finally block puts the settings back and reinitialises again, and the link test
 * follows the mailed key to the reset form and checks the stored hash.
 */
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
        createUser("sampleuser", "OPERATOR", true);
        MockHttpSession admin = admin();
        // The users page is a POST; the new user is listed with its OPERATOR role.
        mvc.perform(post("/wnam/users/page").session(admin)).andExpect(jsonPath("$.data[?(@.login == 'sampleuser')].role").value("OPERATOR"));
        // Update changes the role and email, and both are read back from the manager.
        mvc.perform(post("/wnam/users/update").session(admin).param("login", "sampleuser").param("role", "VIEWER")
                .param("email", "sampleuser@example.org").param("enabled", "true")).andExpect(status().isOk());
        WebInterfaceUser user = users.find("sampleuser");
        assertEquals(WebInterfaceUser.Role.VIEWER, user.getRole());
        assertEquals("sampleuser@example.org", user.getEmail());

        // Creating an existing login is refused; a new login with differing passwords is refused
        // by the mismatch check.
        mvc.perform(post("/wnam/users/create").session(admin).param("login", "sampleuser").param("role", "VIEWER")
                .param("password", "a").param("password2", "a")).andExpect(content().string("Такой пользователь уже существует"));
        mvc.perform(post("/wnam/users/create").session(admin).param("login", "sampleuser2").param("role", "VIEWER")
                .param("password", "a").param("password2", "b")).andExpect(content().string("Пароли не совпадают"));

        mvc.perform(post("/wnam/users/delete").session(admin).param("login", "sampleuser")).andExpect(status().isOk());
        assertNull(users.find("sampleuser"));
    }

    @Test
    void testEmailAndPasswordLinkReachTheMailServer() throws Exception {
        int port;
        // Binding port 0 lets the system choose a free port; the socket is closed again before
        // GreenMail binds that same port.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        GreenMail mail = new GreenMail(new ServerSetup(port, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
        mail.start();
        try {
            // Points the SMTP settings at the local GreenMail server, saved under admin; the init
            // call below puts them into effect.
            parameters.setProperty("smtp_server", "127.0.0.1", "admin");
            parameters.setProperty("smtp_port", String.valueOf(port), "admin");
            emailService.init(); // the service reads its settings at start
            createUser("samplemail", "OPERATOR", true);
            MockHttpSession admin = admin();
            // The address set here is the recipient the test mail must reach.
            mvc.perform(post("/wnam/users/update").session(admin).param("login", "samplemail").param("role", "OPERATOR")
                    .param("email", "samplemail@example.org").param("enabled", "true")).andExpect(status().isOk());

            // isLoginRef=false sends the plain test mail; waitForIncomingEmail waits up to 10 s
            // for the first message.
            mvc.perform(post("/wnam/users/email").session(admin).param("login", "samplemail").param("isLoginRef", "false")).andExpect(status().isOk());
            assertTrue(mail.waitForIncomingEmail(10000, 1));
            MimeMessage test = mail.getReceivedMessages()[0];
            assertEquals("Тестовое сообщение от WNAM", test.getSubject());
            assertEquals("samplemail@example.org", test.getAllRecipients()[0].toString());

            // isLoginRef=true sends the password-setting link; its body must hold the reset URL
            // with the key now stored for the user.
            mvc.perform(post("/wnam/users/email").session(admin).param("login", "samplemail").param("isLoginRef", "true")).andExpect(status().isOk());
            assertTrue(mail.waitForIncomingEmail(10000, 2));
            String body = (String) mail.getReceivedMessages()[1].getContent();
            String key = users.find("samplemail").getResetPasswordUrl();
            assertTrue(body.contains("/wnam/resetpassword?login=samplemail&key=" + key), body);

            // A fresh session with no login plays the user's browser opening the mailed link.
            MockHttpSession browser = new MockHttpSession();
            mvc.perform(get("/wnam/resetpassword").session(browser).param("login", "samplemail").param("key", key))
                    .andExpect(view().name("resetpassword")).andExpect(model().attribute("login", "samplemail"));
            // Mismatched passwords come back as the errorLogin model attribute; matching ones
            // redirect and store Utils.printMD5 of login:password, here samplemail:new1.
            mvc.perform(post("/wnam/resetpassword").session(browser).param("login", "samplemail").param("password", "new1").param("password2", "new2"))
                    .andExpect(model().attribute("errorLogin", "Пароли не совпадают"));
            mvc.perform(post("/wnam/resetpassword").session(browser).param("login", "samplemail").param("password", "new1").param("password2", "new1"))
                    .andExpect(status().is3xxRedirection());
            assertEquals(Utils.printMD5("samplemail:new1"), users.find("samplemail").getPassword());
        } finally {
            // Settings go back to localhost and port 25 and the service is reinitialised before
            // the server stops, so later tests don't send to the closed port.
            parameters.setProperty("smtp_server", "localhost", "admin");
            parameters.setProperty("smtp_port", "25", "admin");
            emailService.init();
            mail.stop();
        }
    }
}
