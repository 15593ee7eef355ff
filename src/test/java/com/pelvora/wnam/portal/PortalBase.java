package com.pelvora.wnam.portal;

import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import com.pelvora.wnam.AccessMethod;
import com.pelvora.wnam.AccessServer;
import com.pelvora.wnam.Settings;
import com.pelvora.wnam.Site;
import com.pelvora.wnam.WnamContextTest;
import com.pelvora.wnam.documents.AuthParams;
import com.pelvora.wnam.documents.PageContainerType;
import com.pelvora.wnam.documents.RedirectParams;
import com.pelvora.wnam.manager.AccessServerManager;
import com.pelvora.wnam.manager.PageContainerManager;
import com.pelvora.wnam.manager.SettingsManager;
import com.pelvora.wnam.manager.SiteManager;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.ThreadLocalRandom;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

/** Portal tests: an access server and a site made through the managers, and the portal opened for a client. */
abstract class PortalBase extends WnamContextTest {

    private static final Pattern WNAM_KEY = Pattern.compile("name=\"wnam\" value=\"([0-9a-f-]{36})\"");

    @Autowired
    protected PageContainerManager pageContainers;
    @Autowired
    protected SiteManager sites;
    @Autowired
    protected AccessServerManager accessServers;
    @Autowired
    protected SettingsManager settingsManager;

    /** A Mikrotik access server and an enabled site whose auth form is the default page of formType. */
    protected Site site(AccessMethod method, PageContainerType formType, RedirectParams rp) {
        AccessServer as = new AccessServer();
        as.setType("MIKROTIK");
        as.setIp("127.0.0.1");
        as.setEnabled(true);
        accessServers.create(as);
        AuthParams ap = new AuthParams();
        ap.setMethod(method);
        ap.setFormName(pageContainers.findDefault(formType).getId());
        if (rp == null) {
            rp = new RedirectParams();
            rp.setMethod(RedirectParams.Method.FORM);
            rp.setFormName(pageContainers.findDefault(PageContainerType.REDIRECT).getId());
        }
        Site site = new Site();
        site.setAddress("portal site " + method);
        site.setEnabled(true);
        site.setAccess_server(as.getId());
        site.setAuthParams(ap);
        site.setRedirectParams(rp);
        return sites.create(site);
    }

    private boolean testInterfacesWere;

    /** The portal tests switch the test interfaces on; the screens tests after them expect the setting as it was. */
    @BeforeEach
    void keepTestInterfaces() {
        testInterfacesWere = settingsManager.find().isTestInterfaces();
    }

    @AfterEach
    void restoreTestInterfaces() {
        testInterfaces(testInterfacesWere);
    }

    protected void testInterfaces(boolean on) {
        Settings s = settingsManager.find();
        s.setTestInterfaces(on);
        settingsManager.update(s);
    }

    /** The client as the access server sends it, through the test form (the program's own way past the licence gate). */
    protected String openPortal(Site site, String mac) throws Exception {
        testInterfaces(true);
        return body(post("/cp/testform").param("mac", mac).param("type", "MIKROTIK").param("ip", "10.8.0.2")
                .param("server-address", "127.0.0.1").param("server-name", "portal").param("dst", "http://portal.example")
                .param("site-id", site.getId()).param("isRedirect", "false"));
    }

    protected String body(MockHttpServletRequestBuilder req) throws Exception {
        return new String(mvc.perform(req).andReturn().getResponse().getContentAsByteArray(), StandardCharsets.UTF_8);
    }

    /** The connection key the page's forms carry. */
    protected static String key(String page) {
        Matcher m = WNAM_KEY.matcher(page);
        return m.find() ? m.group(1) : null;
    }

    protected static String mac() {
        ThreadLocalRandom r = ThreadLocalRandom.current();
        return String.format("02:08:%02X:%02X:%02X:%02X", r.nextInt(256), r.nextInt(256), r.nextInt(256), r.nextInt(256));
    }
}
