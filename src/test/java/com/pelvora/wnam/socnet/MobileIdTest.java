/*
 * Signs a portal client in by MobileID. The test sets mobileid_url and the client id, brings a
 * MOBILEID client into the portal and requests a code. The portal then sends an authorization
 * request to si-authorize with a JWT in its request parameter. The test reads login_hint, nonce
 * and client_notification_token from that JWT's payload and posts a notification to /api/mobileid,
 * using the token as a bearer token and an id_token that repeats the nonce. Only after that
 * notification does the client's code submission return the welcome page.
 */
package com.pelvora.wnam.socnet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.pelvora.wnam.AccessMethod;
import com.pelvora.wnam.SmsProviders;
import com.pelvora.wnam.documents.AuthParams;
import com.pelvora.wnam.manager.AppParameterManager;
import com.pelvora.wnam.sms.PortalSupport;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.Cookie;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

/** Portal sign-in by MobileID: the request goes to the provider at mobileid_url, its answer comes to /api/mobileid. */
class MobileIdTest extends PortalSupport {

    @Autowired
    private AppParameterManager environment;

    /**
     * Posts the phone to /cp/sms. With a null code it only asks for a code; otherwise it also
     * submits the code. It returns the page as UTF-8 text.
     */
    private String sms(String key, String phone, String code) throws Exception {
        MockHttpServletRequestBuilder rb = post("/cp/sms").cookie(new Cookie("wnam", key)).param("phone", phone);
        return mvc.perform(code == null ? rb : rb.param("smscode", code)).andReturn().getResponse()
                .getContentAsString(StandardCharsets.UTF_8);
    }

    @Test
    void operatorConfirmationSignsIn() throws Exception {
        environment.setProperty("mobileid_url", signInUrl() + "/si-authorize", "test");
        environment.setProperty("mobileid_client_id", "wnam-test", "test");
        AuthParams ap = new AuthParams();
        ap.setMethod(AccessMethod.MOBILEID);
        ap.setSmsProvider(SmsProviders.TEST);
        ap.setSmsLength("4");
        String mac = mac();
        knownDevice(mac, -1);
        String key = enterPortal(site(ap), mac);
        String phone = phone();
        Matcher code = Pattern.compile("smscode=(\\d{4})").matcher(sms(key, phone, null));
        assertTrue(code.find());

        String request = received(signInUrl(), "/si-authorize");
        assertNotNull(request);
        assertTrue(request.contains("client_id=wnam-test"), request);
        // The +8 skips "request="; the JWT runs up to the next "&".
        String jwt = request.substring(request.indexOf("request=") + 8).split("&")[0];
        ObjectMapper mapper = new ObjectMapper();
        // A JWT has three dot-separated base64url parts, and index 1 is the JSON payload holding
        // the claims.
        JsonNode claims = mapper.readTree(Base64.getUrlDecoder().decode(jwt.split("\\.")[1]));
        assertEquals("MSISDN:" + phone, claims.path("login_hint").asText());

        // Only the middle part carries content: a JSON object whose nonce is copied from the
        // request. The outer parts are fixed strings.
        String idToken = "e30." + Base64.getUrlEncoder().withoutPadding().encodeToString(
                ("{\"nonce\":\"" + claims.path("nonce").asText() + "\"}").getBytes(StandardCharsets.UTF_8)) + ".c2ln";
        // The bearer token is the client_notification_token read from the authorization request.
        mvc.perform(post("/api/mobileid").header("Authorization", "Bearer " + claims.path("client_notification_token").asText())
                .contentType("application/json").content("{\"id_token\":\"" + idToken + "\"}"));
        // The same four-digit code from the portal page now completes sign-in.
        assertTrue(sms(key, phone, code.group(1)).contains("welcome=" + phone));
    }
}
