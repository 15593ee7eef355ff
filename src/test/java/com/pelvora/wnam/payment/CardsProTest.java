/*
 * Creates a site whose tag carries a CardsPro partner id and a customer with a formatted phone,
 * then checks three things. The card lookup for that customer returns ERROR with no reference. A
 * portal login with cardspro=1 redirects to a CardsPro page built from the normalized phone and
 * the partner id. The CardsPro test form is served while test interfaces are on. The shared
 * Settings flag is changed for the form check and restored in a finally block.
 */
package com.pelvora.wnam.payment;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import com.pelvora.wnam.Customer;
import com.pelvora.wnam.Settings;
import com.pelvora.wnam.Site;
import com.pelvora.wnam.WnamContextTest;
import com.pelvora.wnam.manager.CustomerManager;
import com.pelvora.wnam.manager.SettingsManager;
import com.pelvora.wnam.manager.SiteManager;
import com.pelvora.wnam.services.cardspro.CardsProResult;
import com.pelvora.wnam.services.cardspro.CardsProService;
import com.pelvora.wnam.services.cardspro.CardsProStatus;
import com.pelvora.wnam.services.connection.ConnectionInfo;
import com.pelvora.wnam.services.connection.ConnectionInfoCache;

import java.nio.charset.StandardCharsets;
import java.util.Random;

import javax.servlet.http.Cookie;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.mock.web.MockHttpServletResponse;

/**
 * CardsPro: its API address is fixed in the code (api.cardspro.ru, client certificate), so the
 * lookup is followed up to that call: without a partner and key store it never leaves the
 * program. The portal's card buttons send the customer to the CardsPro pages.
 */
class CardsProTest extends WnamContextTest {

    @Autowired
    private CardsProService cardsPro;
    @Autowired
    private CustomerManager customers;
    @Autowired
    private SiteManager sites;
    @Autowired
    private ConnectionInfoCache cic;
    @Autowired
    private SettingsManager settings;

    @Test
    void cardLookupAndPortalCardButtons() throws Exception {
        Random r = new Random();
        Site site = new Site();
        // The site id is random in 700000–799998, and the MAC has three random bytes after 0C.
        site.setId(String.valueOf(700000 + r.nextInt(99999)));
        site.setAddress("CardsPro site");
        // The value after cardspro_partner= is what the redirects below carry as p=guid-42.
        site.setTag("cafe;cardspro_partner=guid-42");
        sites.create(site);
        Customer c = new Customer();
        c.setMac(String.format("0C:00:00:%02X:%02X:%02X", r.nextInt(256), r.nextInt(256), r.nextInt(256)));
        // The redirects expect this phone as +79161234567, percent-encoded as %2B79161234567.
        c.setPhone("7 (916) 123-45-67");
        customers.create(c);

        // no partner configured: the lookup stops before the fixed call and reports ERROR
        CardsProResult lookup = cardsPro.existsCards(c);
        assertEquals(CardsProStatus.ERROR, lookup.getStatus());
        assertNull(lookup.getReference());

        // This connection ties the customer's MAC to the site. Its cache key, sent as the wnam
        // cookie, is how /cp/login finds the customer and the site.
        ConnectionInfo ci = new ConnectionInfo();
        ci.setMac(c.getMac());
        ci.setSite(site.getId());
        ci.setDst("http://example.test/");
        cic.put(ci);
        // action_type selects the target: register_now leads to the activation page with
        // type=issue and a product code, and check_balance leads to the plain auth page.
        MockHttpServletResponse now = mvc.perform(post("/cp/login").cookie(new Cookie("wnam", ci.getKey()))
                .param("cardspro", "1").param("action_type", "register_now")).andReturn().getResponse();
        assertEquals(302, now.getStatus());
        assertEquals("https://cardspro.ru/client/auth/activation;productCode=kalimera_loyal;type=issue;phone=%2B79161234567?p=guid-42",
                now.getHeader("Location"));
        MockHttpServletResponse bonus = mvc.perform(post("/cp/login").cookie(new Cookie("wnam", ci.getKey()))
                .param("cardspro", "1").param("action_type", "check_balance")).andReturn().getResponse();
        assertEquals("https://cardspro.ru/client/auth;phone=%2B79161234567?p=guid-42", bonus.getHeader("Location"));

        // the portal's test form for CardsPro, shown while test requests are on
        Settings s = settings.find();
        // Settings are shared by all tests in the context, so the earlier flag is put back in
        // finally even when the form assertion fails.
        boolean was = s.isTestInterfaces();
        try {
            s.setTestInterfaces(true);
            settings.update(s);
            String form = mvc.perform(get("/cp/testform").param("test", "cardspro").param("form", "cp-form"))
                    .andReturn().getResponse().getContentAsString(StandardCharsets.UTF_8);
            // The requested form name comes back as an option value, next to the cardspro_issue
            // field.
            assertTrue(form.contains("name='cardspro_issue'") && form.contains("<option value='cp-form'>"), form);
        } finally {
            s.setTestInterfaces(was);
            settings.update(s);
        }
    }
}
