package com.pelvora.wnam.sms;

import com.pelvora.wnam.AccessServer;
import com.pelvora.wnam.Customer;
import com.pelvora.wnam.Site;
import com.pelvora.wnam.WnamContextTest;
import com.pelvora.wnam.documents.AuthParams;
import com.pelvora.wnam.documents.Page;
import com.pelvora.wnam.documents.PageContainer;
import com.pelvora.wnam.documents.PageContainerType;
import com.pelvora.wnam.documents.RedirectParams;
import com.pelvora.wnam.manager.CustomerManager;
import com.pelvora.wnam.manager.PageContainerManager;
import com.pelvora.wnam.manager.PageManager;
import com.pelvora.wnam.manager.SiteManager;
import com.pelvora.wnam.services.connection.ConnectionInfoCache;
import com.pelvora.wnam.services.vendors.VendorService;
import com.pelvora.wnam.web.cp.CpRequestItem;
import com.pelvora.wnam.web.cp.PageGenerator;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Scanner;
import java.util.UUID;

import javax.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.ResponseEntity;
import org.springframework.mock.web.MockHttpServletRequest;

/**
 * Portal clients for the SMS/call and social tests: a site with its own auth and redirect settings,
 * portal pages of its own, entry into the portal past the licence check, and the
 * stand-ins of stubs/ (SMS gateway, sign-in provider), each run as its own process on a free port of 127.0.0.1.
 */
public abstract class PortalSupport extends WnamContextTest {

    private static final Map<String, String> STAND_INS = new HashMap<>();
    /** The page the last enterPortal answered with. */
    protected String lastPage;

    @Autowired
    protected SiteManager siteManager;
    @Autowired
    protected PageContainerManager pageContainerManager;
    @Autowired
    protected PageManager pageManager;
    @Autowired
    protected ConnectionInfoCache cic;
    @Autowired
    protected CustomerManager customerManager;
    @Autowired
    private VendorService vendorService;
    @Autowired
    private PageGenerator pageGenerator;

    /** Runs a stand-in of stubs/ (a single-file Java program taking its port) once per test run; returns its base URL. */
    private static synchronized String standIn(String source) throws Exception {
        String url = STAND_INS.get(source);
        if (url == null) {
            int port;
            try (ServerSocket s = new ServerSocket(0)) {
                port = s.getLocalPort();
            }
            Process p = new ProcessBuilder(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
                    source, String.valueOf(port)).redirectErrorStream(true).start();
            Runtime.getRuntime().addShutdownHook(new Thread(p::destroy));
            new BufferedReader(new InputStreamReader(p.getInputStream(), StandardCharsets.UTF_8)).readLine();
            url = "http://127.0.0.1:" + port;
            STAND_INS.put(source, url);
        }
        return url;
    }

    /** The SMS gateway stand-in (stubs/smsgw). */
    protected static String gatewayUrl() throws Exception {
        return standIn("stubs/smsgw/SmsGateway.java");
    }

    /** The sign-in provider stand-in (stubs/signin). */
    protected static String signInUrl() throws Exception {
        return standIn("stubs/signin/SignIn.java");
    }

    /** The SMS gateway's recorded line containing the text, waiting for the SMS queue to deliver it. */
    protected static String sentTo(String text) throws Exception {
        return received(gatewayUrl(), text);
    }

    /** A stand-in's recorded line containing the text, waiting up to 10 s for it. */
    protected static String received(String standIn, String text) throws Exception {
        return received(standIn, text, 100);
    }

    /** A stand-in's recorded line containing the text, looking the given times 0.1 s apart. */
    protected static String received(String standIn, String text, int tries) throws Exception {
        for (int i = 0; i < tries; i++) {
            try (Scanner s = new Scanner(new URL(standIn + "/_sent").openStream(), "UTF-8")) {
                while (s.hasNextLine()) {
                    String line = s.nextLine();
                    if (line.contains(text)) {
                        return line;
                    }
                }
            }
            Thread.sleep(100);
        }
        return null;
    }

    /** A portal page container whose page shows the given placeholders. */
    protected String container(PageContainerType type, String body) {
        PageContainer pc = new PageContainer(type);
        pc.setName("sms-" + UUID.randomUUID());
        pc = pageContainerManager.create(pc);
        Page page = new Page(pc.getId());
        page.setName(pc.getPageName());
        page.setContentType("text/html");
        page.setContent(("<html><head></head><body>" + body + "</body></html>").getBytes(StandardCharsets.UTF_8));
        pageManager.create(page);
        return pc.getId();
    }

    /** An enabled site whose auth method and redirect are the given ones; the redirect ends on a form. */
    protected Site site(AuthParams ap) {
        ap.setFormName(container(PageContainerType.SMS, "phone=$(phone);error=$(error);smscode=$(smscode);called=$(called)"));
        RedirectParams rp = new RedirectParams();
        rp.setMethod(RedirectParams.Method.FORM);
        rp.setFormName(container(PageContainerType.REDIRECT, "welcome=$(phone)"));
        Site site = new Site();
        site.setAddress("sms portal " + System.nanoTime());
        site.setEnabled(true);
        site.setAuthParams(ap);
        site.setRedirectParams(rp);
        return siteManager.create(site);
    }

    /**
     * A client at the portal's Mikrotik entry (/cp/mikrotik), taken past the entry's licence check:
     * the vendor's request handler and PageGenerator.processAuthRequest, the code the entry runs
     * after the check. Returns the wnam cookie the portal gives the client.
     */
    protected String enterPortal(Site site, String mac) throws Exception {
        MockHttpServletRequest req = new MockHttpServletRequest("GET", "/cp/mikrotik");
        req.setParameter("mac", mac);
        req.setParameter("ip", "10.9.0." + (1 + (mac.hashCode() & 0x7f)));
        req.setParameter("server-address", "127.0.0.1");
        req.setParameter("server-name", "hotspot1");
        req.setParameter("site-id", site.getId());
        req.setParameter("dst", "http://example.org/");
        CpRequestItem cri = vendorService.getAuthHandler(AccessServer.Vendor.MIKROTIK).handleAuth(req);
        Method m = PageGenerator.class.getDeclaredMethod("processAuthRequest", CpRequestItem.class, HttpServletRequest.class);
        m.setAccessible(true);
        ResponseEntity<?> page = (ResponseEntity<?>) m.invoke(pageGenerator, cri, req);
        lastPage = page.getBody() == null ? "" : new String((byte[]) page.getBody(), StandardCharsets.UTF_8);
        return cic.getByMac(mac).getKey();
    }

    /** A device the customer base already knows, validated the given days ago (never when negative). */
    protected Customer knownDevice(String mac, int daysAgo) {
        Customer c = new Customer();
        c.setMac(mac);
        c.setLogin(mac);
        c.setSmsCode(daysAgo < 0 ? "" : "1111");
        c.setLastValidateDate(daysAgo < 0 ? -1 : System.currentTimeMillis() - daysAgo * 86400000L);
        c.setLastUseDate(c.getLastValidateDate());
        return customerManager.create(c);
    }

    protected static String mac() {
        String h = UUID.randomUUID().toString().replace("-", "").toUpperCase();
        return "02:" + h.substring(0, 2) + ":" + h.substring(2, 4) + ":" + h.substring(4, 6) + ":" + h.substring(6, 8) + ":" + h.substring(8, 10);
    }

    protected static String phone() {
        return "7916" + String.format("%07d", (int) (Math.random() * 10000000));
    }
}
