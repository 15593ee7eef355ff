/*
 * Tests social sign-in at the captive portal through MockMvc, with each test set up by
 * portalClient. portalClient builds a site that uses SMS access with the test SMS provider,
 * optionally gives it VK settings, and registers a device by MAC. It then enters the portal and
 * returns a key, which every request sends as the "wnam" cookie. The tests cover the VK authorize
 * redirect and its callback, provider error answers, turning a VK user answer into a
 * SocialProfile, and the private profile merge in SocialnetController, which is called through
 * reflection.
 */
package com.pelvora.wnam.socnet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.pelvora.wnam.AccessMethod;
import com.pelvora.wnam.Site;
import com.pelvora.wnam.SmsProviders;
import com.pelvora.wnam.documents.AuthParams;
import com.pelvora.wnam.documents.Sex;
import com.pelvora.wnam.documents.SocialProfile;
import com.pelvora.wnam.documents.SocnetParams;
import com.pelvora.wnam.documents.SocnetType;
import com.pelvora.wnam.services.socnet.vk.VkUser;
import com.pelvora.wnam.sms.PortalSupport;
import com.pelvora.wnam.web.cp.SocialnetController;

import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Collections;

import javax.servlet.http.Cookie;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.test.web.servlet.MvcResult;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

/** Social sign-in at the portal: the provider's authorize address, the callback, provider refusals, the profile. */
class SocnetTest extends PortalSupport {

    @Autowired
    private SocialnetController socialnetController;

    /**
     * Returns the response without checking its status, so callers can read error pages and
     * redirect headers directly.
     */
    private MockHttpServletResponse perform(MockHttpServletRequestBuilder rb) throws Exception {
        return mvc.perform(rb).andReturn().getResponse();
    }

    private String body(MockHttpServletRequestBuilder rb) throws Exception {
        return perform(rb).getContentAsString(StandardCharsets.UTF_8);
    }

    /**
     * With vk null the site gets no social settings at all. Otherwise the singleton map replaces
     * the site's whole socnet map, and siteManager.update must run so the change is stored before
     * the portal is entered.
     */
    private String portalClient(SocnetParams vk) throws Exception {
        AuthParams ap = new AuthParams();
        ap.setMethod(AccessMethod.SMS);
        ap.setSmsProvider(SmsProviders.TEST);
        Site site = site(ap);
        if (vk != null) {
            site.setSocnet(Collections.singletonMap(SocnetType.VK, vk));
            siteManager.update(site);
        }
        String mac = mac();
        knownDevice(mac, -1);
        return enterPortal(site, mac);
    }

    @Test
    void vkSignInGoesToProviderAndCallbackReachesItsTokenCall() throws Exception {
        SocnetParams vk = new SocnetParams();
        vk.setEnabled(true);
        vk.setClientId("51234");
        vk.setClientSecret("secret");
        vk.setRedirectUri("http://127.0.0.1:8080/cp/social/vk");
        String key = portalClient(vk);

        // The whole query before the state is compared, so a change in parameter order, API
        // version or scope fails this assertion.
        MvcResult sr = mvc.perform(get("/cp/sr/vk").cookie(new Cookie("wnam", key))).andReturn();
        String location = sr.getResponse().getHeader("Location");
        assertTrue(location.startsWith("https://oauth.vk.com/authorize?client_id=51234"
                + "&redirect_uri=http://127.0.0.1:8080/cp/social/vk&response_type=code&scope=offline&v=5.63&state="), location);
        // The offset 7 is the length of "&state=", so the state is everything after it. This
        // assumes state is the last parameter, as the prefix check requires.
        String state = location.substring(location.indexOf("&state=") + 7);
        // Later requests reuse this session so the callback looks like it comes from the same
        // browser that was given the state.
        MockHttpSession browser = (MockHttpSession) sr.getRequest().getSession();

        // A callback without the state this browser was given is refused before the code is used.
        assertTrue(body(get("/cp/social/vk").cookie(new Cookie("wnam", key)).param("code", "c0de").param("state", state))
                .contains("ответ не к этому входу"));
        // This request has the right session but no state parameter, and it is refused in the same
        // way as a wrong session.
        assertTrue(body(get("/cp/social/vk").session(browser).cookie(new Cookie("wnam", key)).param("code", "c0de"))
                .contains("ответ не к этому входу"));
        // The callback exchanges the code at VK's fixed token address, which can't be reached here.
        String mac = cic.get(key).getMac();
        // Session and state now both match, so the controller goes on to exchange the code. The
        // resulting failure comes back as the general authorization error, not the state error.
        assertTrue(body(get("/cp/social/vk").session(browser).cookie(new Cookie("wnam", key)).param("code", "c0de").param("state", state))
                .contains("Общая ошибка авторизации"));
        // A failed exchange must leave the customer found by this device's MAC without a social
        // profile.
        assertNull(customerManager.findByMac(mac).getSocial());
    }

    @Test
    void providerRefusalsAreShown() throws Exception {
        String key = portalClient(null);
        // The ESIA callback joins error and error_description with a space.
        assertTrue(body(get("/cp/social/esia").cookie(new Cookie("wnam", key))
                .param("error", "access_denied").param("error_description", "Пользователь отказался"))
                .contains("Ошибка ЕСИА: access_denied Пользователь отказался"));
        // The VK check endpoint takes a POST and joins the same two fields with ". " instead.
        assertTrue(body(post("/cp/socialcheck/vk").cookie(new Cookie("wnam", key))
                .param("error", "access_denied").param("error_description", "denied"))
                .contains("Ошибка авторизации: access_denied. denied"));
        // A provider name with no handler gives the unsupported-access-method page, not an error
        // status.
        assertTrue(body(get("/cp/sr/myspace").cookie(new Cookie("wnam", key))).contains("Метод доступа не поддерживается"));
        // Requested without the portal cookie, /cp/esia redirects to "#".
        assertEquals("#", perform(get("/cp/esia")).getHeader("Location"));
    }

    @Test
    void vkUserAnswerBecomesProfile() throws Exception {
        // The expected values trace from this JSON: sex 2 gives MALE, the city title (not
        // home_town or country) becomes the location, and id 17 gives the profile URL. The
        // day-first bdate "1.2.1990" gives 1 February 1990.
        VkUser user = new ObjectMapper().readValue("{\"id\":17,\"first_name\":\"Иван\",\"last_name\":\"Петров\","
                + "\"screen_name\":\"ivan\",\"sex\":2,\"bdate\":\"1.2.1990\",\"city\":{\"id\":2,\"title\":\"Санкт-Петербург\"},"
                + "\"country\":{\"id\":1,\"title\":\"Россия\"},\"home_town\":\"Тверь\",\"online\":1}", VkUser.class);
        SocialProfile sp = user.convert();
        assertEquals(SocnetType.VK, sp.getType());
        assertEquals("Иван Петров", sp.getName());
        assertEquals(Sex.MALE, sp.getSex());
        assertEquals("Санкт-Петербург", sp.getLocation());
        assertEquals("https://vk.com/id17", sp.getUrl());
        assertEquals("1990-02-01", new SimpleDateFormat("yyyy-MM-dd").format(sp.getBirthdate()));
    }

    @Test
    void profileMergeKeepsCountersAndCreation() throws Exception {
        // The method is private, so it is looked up by its exact parameter list (new profile,
        // previous profile, time) and opened with setAccessible.
        Method merge = SocialnetController.class.getDeclaredMethod("updateSocialProfile", SocialProfile.class, SocialProfile.class, long.class);
        merge.setAccessible(true);
        SocialProfile first = new SocialProfile(SocnetType.VK);
        // With no previous profile the update count starts at 1 and the creation time is the time
        // passed in, here 1000.
        merge.invoke(socialnetController, first, null, 1000L);
        assertEquals(1, first.getNum_updates());
        assertEquals(1000L, first.getCreated());

        SocialProfile again = new SocialProfile(SocnetType.VK);
        // Each call carries counters from the previous profile into the new one, so after the
        // third call the FB profile shows 3 updates. Its creation time is still the 1000 from the
        // first call, not 2000 or 3000.
        merge.invoke(socialnetController, again, first, 2000L);
        SocialProfile other = new SocialProfile(SocnetType.FB);
        merge.invoke(socialnetController, other, again, 3000L);
        assertEquals(3, other.getNum_updates());
        assertEquals(1, other.getNum_changes());
        assertEquals(1000L, other.getCreated());
    }
}
