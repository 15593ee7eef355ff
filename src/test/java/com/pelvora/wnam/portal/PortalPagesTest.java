/*
 * Checks the portal's static side and its entry points while there is no licence. It confirms that
 * each page type's default page renders filled in and that the assets those pages load are served.
 * It also checks that the vendor entry URLs answer with the licence-fault text and that a vendor
 * handler turns its access server's request into a CpRequestItem. The last tests cover
 * captive-network probes, which get either a bare answer or the escape page, and the test form and
 * test page, which work only while test interfaces are on. Settings a test changes are put back in
 * finally blocks.
 */
package com.pelvora.wnam.portal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import com.pelvora.wnam.AccessServer;
import com.pelvora.wnam.Settings;
import com.pelvora.wnam.documents.Category;
import com.pelvora.wnam.documents.PageContainer;
import com.pelvora.wnam.documents.PageContainerType;
import com.pelvora.wnam.services.ResponseException;
import com.pelvora.wnam.services.vendors.VendorService;
import com.pelvora.wnam.web.cp.CpRequestItem;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.mock.web.MockHttpServletRequest;

/** Default portal pages, the vendor entries up to the licence gate, CNA answers and the test form. */
class PortalPagesTest extends PortalBase {

    /**
     * Resolves the auth handler for a vendor, either by enum value or by name.
     */
    @Autowired
    private VendorService vendorService;

    @Test
    void everyPageTypeHasADefaultPageServedByThePortal() throws Exception {
        // Every type except the two skipped must have a default page with a non-empty title. Its
        // served page must show that title with no unreplaced ${ placeholder, and AUTH-category
        // pages must hold a form posting to a /cp/ path.
        for (PageContainerType type : PageContainerType.values()) {
            // the voucher print is filled by the vouchers screen's prints, not by parameters
            if (type == PageContainerType.DOMRU || type == PageContainerType.PRINT_VOUCHER) continue;
            PageContainer pc = pageContainers.findDefault(type);
            String title = pc.getParameters().get("title");
            assertFalse(title == null || title.isEmpty(), type + " has no title parameter");
            // Default pages are served under /cp/ by their id.
            String page = body(get("/cp/" + pc.getId()));
            assertTrue(page.contains(title) && !page.contains("${"), type + " page not filled: " + page);
            if (type.getCategory() == Category.AUTH)
                assertTrue(page.contains("method=\"post\" action=\"/cp/"), type + " has no portal form");
        }
        // DOMRU pages stay hidden unless the licence brand is DOMRU, though their resource is there
        assertNull(pageContainers.findDefault(PageContainerType.DOMRU));
        // The resource still yields parameters, billing among them, although no default DOMRU page
        // is found.
        assertTrue(pageContainers.createParametersFromResource(PageContainerType.DOMRU).containsKey("billing"));
    }

    /**
     * Plain HTTP fetches against the running server check that each static file answers 200, and
     * that the owner logo answers for a logged-in admin.
     */
    @Test
    void filesTheGeneratedPagesLoadAreServed() {
        for (String path : new String[] {"/images/wnam_logo_24x24.png", "/images/wnam_logo_owner.png", "/images/countdown-5-gray.gif",
                "/images/large-circle-preloader2.gif", "/images/banner.png", "/js/bootstrap.min.js", "/css/bootstrap.min.css", "/css/sms.css"}) {
            assertEquals(200, http.getForEntity(path, byte[].class).getStatusCodeValue(), path);
        }
        // The jQuery file is checked by its banner text, so the served file must be this exact
        // version.
        assertTrue(http.getForObject("/js/jquery-1.11.2.min.js", String.class).contains("jQuery v1.11.2"));
        assertEquals(200, page(httpLogin("admin", "admin"), "/wnam/owner_logo").getStatusCodeValue());
    }

    /**
     * With no licence, each vendor entry is expected to answer with the licence-fault text; some
     * entries carry the client MAC, and one also the IP, in the query.
     */
    @Test
    void vendorEntriesAnswerWithTheLicenceRefusal() throws Exception {
        for (String vendor : new String[]{"cisco", "bluesocket", "ruckus", "linux", "zyxel", "isg", "fortiwlc", "fortigate",
                "aruba", "unifi", "alu", "hpmsm", "tplink", "coovachilli?mac=02:08:00:00:00:01", "juniper", "cambium?ga_cmac=02:08:00:00:00:01",
                "huawei", "h3c", "eltex", "wing", "dcn", "ruijie", "meraki", "mist", "mikrotik?mac=02:08:00:00:00:01&ip=10.8.0.3"})
            assertTrue(body(get("/cp/" + vendor)).contains("Лицензия неисправна"), vendor);
        // This entry is reached by POST rather than GET.
        assertTrue(body(post("/cp/pfsense")).contains("Лицензия неисправна"));
    }

    @Test
    void vendorAuthHandlersReadTheirAccessServersRequest() throws Exception {
        // A hand-built request, shaped as the access server would send it, is passed straight to
        // the handler without going through the web layer.
        MockHttpServletRequest req = new MockHttpServletRequest("GET", "/cp/cisco");
        req.setRemoteAddr("10.8.0.4");
        req.setParameter("client_mac", "02:08:aa:bb:cc:dd");
        req.setParameter("switch_url", "https://127.0.0.1/login.html");
        req.setParameter("wlan", "portal-ssid");
        req.setParameter("ap_mac", "02:08:00:00:00:aa");
        req.setParameter("redirect", "http://portal.example");
        // The Referer is a captive-network probe URL; the test expects the result to be flagged as
        // a mini browser.
        req.addHeader("Referer", "http://captive.apple.com/hotspot-detect.html");
        CpRequestItem cri = vendorService.getAuthHandler(AccessServer.Vendor.CISCO).handleAuth(req);
        // The client MAC comes back upper-cased as the username.
        assertEquals("02:08:AA:BB:CC:DD", cri.username);
        assertEquals(AccessServer.Vendor.CISCO, cri.vendor);
        assertEquals("10.8.0.4", cri.ip);
        assertEquals("portal-ssid", cri.ssid);
        assertTrue(cri.minibrowser);

        // Without the AP MAC parameter the handler is expected to throw ResponseException.
        req.removeParameter("ap_mac");
        assertThrows(ResponseException.class, () -> vendorService.getAuthHandler(AccessServer.Vendor.CISCO).handleAuth(req));
        assertNotNull(vendorService.getAuthHandler("fortigate"));
    }

    /**
     * With no CNA form set, generate_204 answers a plain 204; once the default escape page is set,
     * it returns that page. hotspot-detect.html probes from one address differ: the first gets a
     * minimal HTML body and a repeat gets the escape page.
     */
    @Test
    void cnaProbesGetTheEscapePage() throws Exception {
        Settings s = settingsManager.find();
        String old = s.getCnaForm();
        s.setCnaForm(null);
        settingsManager.update(s);
        try {
            assertEquals(204, mvc.perform(get("/generate_204")).andReturn().getResponse().getStatus());
            s.setCnaForm(pageContainers.findDefault(PageContainerType.CNA_ESCAPE).getId());
            settingsManager.update(s);
            String escape = pageContainers.findDefault(PageContainerType.CNA_ESCAPE).getParameters().get("text");
            assertTrue(body(get("/generate_204")).contains(escape));
            // the first probe of an address gets the bare answer, a repeated one the escape page
            String ip = "10.8.1." + (System.nanoTime() % 200 + 1);
            assertEquals("<HTML></HTML>\n", body(get("/hotspot-detect.html").with(r -> { r.setRemoteAddr(ip); return r; })));
            assertTrue(body(get("/hotspot-detect.html").with(r -> { r.setRemoteAddr(ip); return r; })).contains(escape));
        } finally {
            // Puts back the saved form even when an assertion has failed.
            s.setCnaForm(old);
            settingsManager.update(s);
        }
    }

    /**
     * With test interfaces on, the test form lists pages and posts to itself, and the send form,
     * the admin auth test and the test page all answer. Once switched off, the test form shows the
     * disabled text.
     */
    @Test
    void testFormAndPageTest() throws Exception {
        testInterfaces(true);
        String voucherPage = pageContainers.findDefault(PageContainerType.VOUCHER).getName();
        String form = body(get("/cp/testform"));
        assertTrue(form.contains("action='/cp/testform'") && form.contains(voucherPage), form);
        assertTrue(body(get("/cp/testsend")).contains("action='/cp/testsend'"));
        String authTest = body(get("/wnam/auth_test").session(login("admin", "admin")));
        assertTrue(authTest.contains("Auth in VK"), authTest);
        assertEquals(200, mvc.perform(post("/wnam/test_page").session(login("admin", "admin")).param("mac", "02:08:00:00:00:02"))
                .andReturn().getResponse().getStatus());
        testInterfaces(false);
        try {
            assertTrue(body(get("/cp/testform")).contains("Тестовые запросы отключены"));
        } finally {
            // Switched back on at once; the base class then restores the value saved before the
            // test.
            testInterfaces(true);
        }
    }
}
