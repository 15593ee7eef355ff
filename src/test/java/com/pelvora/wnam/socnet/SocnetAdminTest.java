/*
 * Tests the admin side of the social networks inside the application context. enable() replaces a
 * network's site-less SocnetParams in Settings and remembers the earlier value once in `before`;
 * restore() writes those values back after each test and resets esia_certificate_path. Callback
 * tests log in as admin and cut the message out of the result page. Parsing tests read provider
 * JSON into user or token classes and check the SocialProfile they convert to. Further tests build
 * the OK share link, call check_like, run the repost checker against a local UDP socket registered
 * as an access server's RADIUS port, and group report data by sex and place.
 */
package com.pelvora.wnam.socnet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.hazelcast.core.HazelcastInstance;
import com.pelvora.wnam.AccessServer;
import com.pelvora.wnam.Customer;
import com.pelvora.wnam.Session;
import com.pelvora.wnam.Settings;
import com.pelvora.wnam.Site;
import com.pelvora.wnam.WnamContextTest;
import com.pelvora.wnam.documents.RadiusParams;
import com.pelvora.wnam.documents.Sex;
import com.pelvora.wnam.documents.SocialProfile;
import com.pelvora.wnam.documents.SocnetParams;
import com.pelvora.wnam.documents.SocnetType;
import com.pelvora.wnam.manager.AccessServerManager;
import com.pelvora.wnam.manager.AppParameterManager;
import com.pelvora.wnam.manager.CustomerManager;
import com.pelvora.wnam.manager.SettingsManager;
import com.pelvora.wnam.manager.SiteManager;
import com.pelvora.wnam.manager.sessions.SessionManager;
import com.pelvora.wnam.reports.AuthProfileInfo;
import com.pelvora.wnam.services.socnet.SocnetRepostChecker;
import com.pelvora.wnam.services.socnet.SocnetService;
import com.pelvora.wnam.services.socnet.esia.EsiaService;
import com.pelvora.wnam.services.socnet.esia.EsiaToken;
import com.pelvora.wnam.services.socnet.esia.EsiaUser;
import com.pelvora.wnam.services.socnet.facebook.FacebookToken;
import com.pelvora.wnam.services.socnet.facebook.FacebookUser;
import com.pelvora.wnam.services.socnet.google.GoogleService;
import com.pelvora.wnam.services.socnet.google.GoogleUser;
import com.pelvora.wnam.services.socnet.instagram.InstagramToken;
import com.pelvora.wnam.services.socnet.ok.OkService;
import com.pelvora.wnam.services.socnet.ok.OkToken;
import com.pelvora.wnam.services.socnet.ok.OkUser;
import com.pelvora.wnam.services.socnet.vk.VkService;
import com.pelvora.wnam.services.socnet.vk.VkToken;
import com.pelvora.wnam.services.socnet.ya.YaUser;
import com.pelvora.wnam.services.socnet.ya.YandexService;
import com.pelvora.wnam.utils.Utils;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.mock.web.MockHttpSession;

/**
 * The admin side of the social networks: the /wnam/*_auth callbacks up to each provider's fixed
 * address, what a provider's answer becomes, the like pages and check, the repost checker, the
 * sign-in profile report.
 */
class SocnetAdminTest extends WnamContextTest {

    /**
     * A single mapper shared by all parsing tests for reading provider JSON into user and token
     * classes.
     */
    private static final ObjectMapper JSON = new ObjectMapper();

    @Autowired
    private SettingsManager settingsManager;
    @Autowired
    private SiteManager siteManager;
    @Autowired
    private AppParameterManager environment;
    @Autowired
    private VkService vkService;
    @Autowired
    private OkService okService;
    @Autowired
    private EsiaService esiaService;
    @Autowired
    private GoogleService googleService;
    @Autowired
    private YandexService yandexService;

    /**
     * The value each network had before enable() first changed it, or null when there was none.
     * restore() uses it to undo the change.
     */
    private final Map<SocnetType, SocnetParams> before = new java.util.EnumMap<>(SocnetType.class);

    /** Puts back the site-less settings of the networks (and ESIA's certificate path) the test changed. */
    @AfterEach
    void restore() throws Exception {
        Settings s = settingsManager.find();
        before.forEach((type, p) -> {
            // A null earlier value means the network had no settings, so the entry is removed
            // rather than set to null.
            if (p == null) s.getSocnetParams().remove(type); else s.getSocnetParams().put(type, p);
        });
        settingsManager.update(s);
        // The certificate path goes back to a fixed value, whatever it was before the test.
        environment.setProperty("esia_certificate_path", "/home/wnam", "test");
    }

    /** The network's site-less settings: enabled, returning to the portal's /cp/social/{type}. */
    private SocnetParams enable(SocnetType type) {
        SocnetParams p = new SocnetParams();
        p.setEnabled(true);
        p.setClientId("social-" + type);
        p.setClientSecret("secret");
        // The type name is lower-cased in the path, so VK returns to /cp/social/vk.
        p.setRedirectUri("http://127.0.0.1:8080/cp/social/" + type.name().toLowerCase());
        p.setObjectRepost("https://example.org/social-repost");
        p.setObjectLike("https://example.org/social-like");
        Settings s = settingsManager.find();
        // Only the first earlier value is kept, so a second enable() of the same type in one test
        // does not lose the original.
        if (!before.containsKey(type)) before.put(type, s.getSocnetParams().get(type));
        s.getSocnetParams().put(type, p);
        settingsManager.update(s);
        return p;
    }

    /** The message of an admin callback's result page. */
    private String result(String path) throws Exception {
        String page = mvc.perform(get(path).session(login("admin", "admin"))).andReturn().getResponse().getContentAsString(StandardCharsets.UTF_8);
        // The message starts right after the 15-character marker "margin:100px;'>" and ends at the
        // next "<br/>".
        int i = page.indexOf("margin:100px;'>") + 15;
        return page.substring(i, page.indexOf("<br/>", i));
    }

    /** Without a site the provider returns to the admin callback, and a code there reaches the provider's fixed token address. */
    private void callback(SocnetService service, String name) throws Exception {
        // With a null site the redirect goes to the admin callback /wnam/{name}_auth, not to the
        // portal address set in enable().
        assertTrue(service.getAuthUrl(null).contains("redirect_uri=http://127.0.0.1:8080/wnam/" + name + "_auth"), service.getAuthUrl(null));
        assertEquals("error", result("/wnam/" + name + "_auth?error=access_denied&error_description=no"));
        // A bare code also ends in "error", because no token comes back from the provider's token
        // address in this setup.
        assertEquals("error", result("/wnam/" + name + "_auth?code=c0de"));
    }

    @Test
    void vkCallbackAndTokenAnswer() throws Exception {
        enable(SocnetType.VK);
        callback(vkService, "vk");
        // user_id and access_token in the answer map to getUserId() and getAccessToken().
        VkToken token = JSON.readValue("{\"access_token\":\"t1\",\"expires_in\":0,\"user_id\":17,\"email\":\"a@b\"}", VkToken.class);
        assertEquals(17, token.getUserId());
        assertEquals("t1", token.getAccessToken());
    }

    @Test
    void okCallbackAndUserAnswer() throws Exception {
        enable(SocnetType.OK);
        callback(okService, "ok");
        SocialProfile sp = JSON.readValue("{\"uid\":\"5\",\"first_name\":\"Анна\",\"last_name\":\"Орлова\",\"gender\":\"female\","
                + "\"birthday\":\"1991-03-04\",\"location\":{\"city\":\"Казань\",\"country\":\"RUSSIAN_FEDERATION\"}}", OkUser.class).convert();
        assertEquals("Анна Орлова", sp.getName());
        assertEquals(Sex.FEMALE, sp.getSex());
        assertEquals("Казань", sp.getLocation());
        assertEquals("https://ok.ru/profile/5", sp.getUrl());
    }

    @Test
    void fbCallbackAndUserAnswer() throws Exception {
        enable(SocnetType.FB);
        // This network gets no auth URL check; only its callback's two error pages are checked.
        assertEquals("error", result("/wnam/fb_auth?code=c0de"));
        assertEquals("error", result("/wnam/fb_auth?error=access_denied"));
        // The location comes from hometown.name and the friend count from
        // friends.summary.total_count (321).
        SocialProfile sp = JSON.readValue("{\"id\":\"9\",\"name\":\"Ivan P\",\"gender\":\"male\",\"birthday\":\"02/01/1990\","
                + "\"hometown\":{\"id\":\"1\",\"name\":\"Tver\"},\"friends\":{\"summary\":{\"total_count\":321}},\"link\":\"https://fb/9\"}",
                FacebookUser.class).convert();
        assertEquals(Sex.MALE, sp.getSex());
        assertEquals("Tver", sp.getLocation());
        assertEquals(321, sp.getFriends());
        // a birthday without its year gives no date
        assertEquals(null, JSON.readValue("{\"birthday\":\"02/01\"}", FacebookUser.class).getBirthday());
    }

    @Test
    void instagramCallbackAndTokenAnswer() throws Exception {
        enable(SocnetType.INSTAGRAM);
        // Only the code branch of this callback is checked.
        assertEquals("error", result("/wnam/instagram_auth?code=c0de"));
        // the user comes with the token answer
        InstagramToken token = JSON.readValue("{\"access_token\":\"t\",\"user\":{\"id\":\"3\",\"username\":\"anna\","
                + "\"full_name\":\"Анна\"}}", InstagramToken.class);
        // full_name is what becomes the profile name.
        assertEquals("Анна", token.getUser().convert().getName());
    }

    @Test
    void esiaCallbackSignsItsRequestWithTheCertificate() throws Exception {
        enable(SocnetType.ESIA);
        // A new empty directory, so no certificate exists there yet.
        String dir = Files.createTempDirectory("social-esia").toString();
        environment.setProperty("esia_certificate_path", dir, "test");
        // Without a certificate the auth URL is just "#".
        assertEquals("#", esiaService.getAuthUrl(null));
        assertEquals("error ESIA certificate not found", result("/wnam/esia_auth?code=c0de"));
        // The error code and its description follow "error", separated by spaces.
        assertEquals("error access_denied Отказ", result("/wnam/esia_auth?error=access_denied&error_description=Отказ"));

        // Once a certificate is generated from these subject attributes, the auth URL can be
        // built.
        esiaService.generateCertificate(Collections.singletonMap("O", "social"));
        String url = esiaService.getAuthUrl(null);
        // Unlike the other networks, the redirect URI here is percent-encoded.
        assertTrue(url.contains("redirect_uri=http%3A%2F%2F127.0.0.1%3A8080%2Fwnam%2Fesia_auth&"), url);
        // The +14 skips "client_secret="; the value runs up to the next "&".
        String secret = url.substring(url.indexOf("client_secret=") + 14, url.indexOf('&', url.indexOf("client_secret=")));
        // a DER-encoded PKCS#7 structure
        assertEquals(0x30, Base64.getUrlDecoder().decode(java.net.URLDecoder.decode(secret, "UTF-8"))[0]);
        // signed, the code goes to ESIA's fixed token address
        assertTrue(result("/wnam/esia_auth?code=c0de").contains("https://esia.gosuslugi.ru/aas/oauth2/te"));

        // The oid is read from the access token's middle JSON part, claim urn:esia:sbj_id, so the
        // number 1000299353 comes back as the string "1000299353".
        EsiaToken token = new EsiaToken();
        token.setAccessToken("e30." + Base64.getUrlEncoder().encodeToString("{\"urn:esia:sbj_id\":1000299353}".getBytes(StandardCharsets.UTF_8)) + ".c2ln");
        assertEquals("1000299353", token.getOid());
        // The name is built as last name then first name, and the phone comes from the contact
        // element of type MBT.
        SocialProfile sp = JSON.readValue("{\"firstName\":\"Иван\",\"lastName\":\"Петров\",\"birthDate\":\"01.02.1990\",\"gender\":\"M\","
                + "\"contacts\":{\"size\":1,\"elements\":[{\"type\":\"MBT\",\"vrfStu\":\"VERIFIED\",\"value\":\"+7(916)1234567\"}]}}", EsiaUser.class).convert();
        assertEquals("Петров Иван", sp.getName());
        assertEquals("+7(916)1234567", sp.getPhone());
    }

    @Test
    void googleAndYandexCallbacksAndUserAnswers() throws Exception {
        enable(SocnetType.GOOGLE);
        callback(googleService, "google");
        enable(SocnetType.YANDEX);
        // The cast picks the Site overload of getAuthUrl. Here the redirect URI stays unencoded
        // and is followed by "&".
        assertTrue(yandexService.getAuthUrl((Site) null).contains("redirect_uri=http://127.0.0.1:8080/wnam/yandex_auth&"));
        assertEquals("error", result("/wnam/yandex_auth?code=c0de"));
        // The profile URL is taken from link.
        assertEquals("https://plus/1", JSON.readValue("{\"id\":\"1\",\"name\":\"G\",\"gender\":\"female\",\"link\":\"https://plus/1\"}",
                GoogleUser.class).convert().getUrl());
        // With real_name empty, display_name becomes the profile name.
        SocialProfile ya = JSON.readValue("{\"id\":\"2\",\"real_name\":\"\",\"display_name\":\"Ya\",\"sex\":\"male\",\"birthday\":\"1990-02-01\","
                + "\"default_phone\":{\"id\":1,\"number\":\"+79161234567\"}}", YaUser.class).convert();
        assertEquals("Ya", ya.getName());
        assertEquals("+79161234567", ya.getPhone());
    }

    @Test
    void likeOkBuildsTheSignedShareLink() throws Exception {
        SocnetParams ok = enable(SocnetType.OK);
        Site site = new Site();
        site.setAddress("social like ok " + System.nanoTime());
        // The site carries the same OK settings that were enabled, so the page's links come from
        // objectRepost and objectLike.
        site.setSocnet(Collections.singletonMap(SocnetType.OK, ok));
        site = siteManager.create(site);
        OkToken token = new OkToken();
        token.setClientId("social-app");
        token.setClientSecret("s3");
        MockHttpSession session = login("admin", "admin");
        // The OkToken in the session supplies the app id and the secret that sign the share link.
        session.setAttribute("token", token);
        Map<String, Object> model = mvc.perform(get("/wnam/like_ok").session(session).param("siteId", site.getId()).param("token", "t"))
                .andReturn().getModelAndView().getModel();
        String att = "{\"media\": [{\"type\": \"link\",\"url\": \"https://example.org/social-repost\"},{\"type\": \"text\",\"text\": \"Интересный сайт\"}]}";
        String back = "http://localhost:80/wnam/auth_test";
        // The signature is printMD5 of "st.attachment=" + att + "st.return=" + back + the secret
        // "s3", joined with no separators. The attachment JSON goes into the link unencoded.
        assertEquals("https://connect.ok.ru/dk?st.cmd=WidgetMediatopicPost&st.app=social-app&st.attachment=" + att
                + "&st.signature=" + Utils.printMD5("st.attachment=" + att + "st.return=" + back + "s3")
                + "&st.return=" + back + "&st.popup=popup&st.silent=on", model.get("post_url"));
        // appid comes from the enabled settings ("social-" + OK gives "social-OK"), not from the
        // session token's client id.
        assertEquals("social-OK", model.get("appid"));
        assertEquals("https://example.org/social-like", model.get("like_url"));
    }

    @Test
    void checkLikeAsksTheNetworkOfItsType() throws Exception {
        // One admin session serves all three checks; the network is chosen by the last path
        // segment.
        MockHttpSession admin = login("admin", "admin");
        // VK's like and wall calls go to its fixed address: no like found
        assertEquals("false", mvc.perform(get("/wnam/check_like/vk").session(admin).param("token", "t")
                .param("likeUrl", "https://vk.com/wall-1_2")).andReturn().getResponse().getContentAsString());
        // OK with an unmatched like URL also reports false.
        assertEquals("false", mvc.perform(get("/wnam/check_like/ok").session(admin).param("token", "t")
                .param("likeUrl", "x")).andReturn().getResponse().getContentAsString());
        // a network that checks nothing passes every like
        assertEquals("true", mvc.perform(get("/wnam/check_like/google").session(admin).param("token", "t")
                .param("likeUrl", "x")).andReturn().getResponse().getContentAsString());
    }

    @Autowired
    private SocnetRepostChecker repostChecker;
    @Autowired
    private AccessServerManager servers;
    @Autowired
    private SessionManager sessions;
    @Autowired
    @Qualifier("hazelcastInstance")
    private HazelcastInstance hazelcast;

    @Test
    void repostCheckerStopsTheSessionWithoutAFacebookRepost() throws Exception {
        // The socket is bound to an ephemeral loopback port, which becomes the access server's
        // RADIUS port below, so whatever the server sends to that access server can be read here.
        try (DatagramSocket nas = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"))) {
            // An access server left by an earlier run is reused; otherwise a new one is made with
            // realIp set to the loopback address the socket listens on.
            AccessServer as = servers.findByIp("127.0.0.110");
            if (as == null) {
                as = new AccessServer();
                as.setIp("127.0.0.110");
                as.setRealIp("127.0.0.1");
            }
            as.setType("Cisco WLC");
            as.setEnabled(true);
            RadiusParams rp = new RadiusParams();
            rp.setSecret("secret");
            rp.setPort(nas.getLocalPort());
            as.setRadius(rp);
            as = as.getId() == null ? servers.create(as) : servers.update(as);
            String fb = session("02:10:00:00:00:01");
            String vk = session("02:10:00:00:00:02");
            FacebookToken token = new FacebookToken();
            token.setAccessToken("t");
            // The same token is queued for a FB session and a VK session under their MACs; only
            // the network type differs.
            repostChecker.addForCheck("02:10:00:00:00:01", new SocnetRepostChecker.Data(token, SocnetType.FB, "https://example.org/social", 0));
            repostChecker.addForCheck("02:10:00:00:00:02", new SocnetRepostChecker.Data(token, SocnetType.VK, "https://example.org/social", 0));

            // Polls the Hazelcast map socnet_unprocessed_map up to 300 times, 100 ms apart (about
            // 30 s), until both MACs have left it, meaning both checks have been processed.
            Map<Object, Object> pending = hazelcast.getMap("socnet_unprocessed_map");
            for (int i = 0; i < 300 && (pending.containsKey("02:10:00:00:00:01") || pending.containsKey("02:10:00:00:00:02")); i++) {
                Thread.sleep(100);
            }
            StringBuilder received = new StringBuilder();
            // Reading stops after half a second passes with no datagram, which ends the loop below
            // through the timeout.
            nas.setSoTimeout(500);
            try {
                while (true) {
                    DatagramPacket p = new DatagramPacket(new byte[4096], 4096);
                    nas.receive(p);
                    // ISO-8859-1 maps each byte to one character, so text attributes inside the
                    // binary packets can be searched as strings.
                    received.append(new String(p.getData(), 0, p.getLength(), StandardCharsets.ISO_8859_1));
                }
            } catch (SocketTimeoutException e) {
                // all read
            }
            // The session ids appear upper-case in the packets. Only the FB session without a
            // repost gets a packet; the VK session gets none.
            assertTrue(received.toString().contains("audit-session-id=" + fb.toUpperCase()));
            assertFalse(received.toString().contains("audit-session-id=" + vk.toUpperCase()));
        }
    }

    private String session(String mac) {
        Session s = new Session();
        // System.nanoTime() gives each session a distinct id. The server address is that of the
        // access server set up above.
        s.setId("socialr" + System.nanoTime());
        s.setServer("127.0.0.110");
        s.setMac(mac);
        s.setStartTime(System.currentTimeMillis());
        return sessions.create(s).getId();
    }

    @Autowired
    private CustomerManager customers;

    @Test
    void authProfileReportGroupsCustomersByAgeSexAndPlace() throws Exception {
        Site site = new Site();
        site.setAddress("social profiles " + System.nanoTime());
        site = siteManager.create(site);
        String place = "social-" + System.nanoTime();
        profileSession(site, SocnetType.VK, Sex.MALE, place);
        profileSession(site, SocnetType.FB, Sex.MALE, place);
        // The female customer's id is kept so that a second session can be added for the same
        // customer.
        String female = profileSession(site, SocnetType.VK, Sex.FEMALE, place);
        // A second session for the same customer. The report counts her once, so the female group
        // still totals 1.
        Session again = new Session();
        again.setStartTime(System.currentTimeMillis() - 60000L);
        again.setSiteId(site.getId());
        again.setCustomerId(female);
        again.setSnt(SocnetType.VK);
        sessions.create(again);

        @SuppressWarnings("unchecked")
        Collection<AuthProfileInfo> data = (Collection<AuthProfileInfo>) mvc.perform(post("/wnam/rep_auth_profile")
                .session(login("admin", "admin")).param("period", "12").param("site", site.getId()))
                .andReturn().getModelAndView().getModel().get("data");
        // Two groups: MALE with 2 (one VK and one FB customer) and FEMALE with 1, all at the same
        // unique place.
        assertEquals(2, data.size());
        for (AuthProfileInfo i : data) {
            assertEquals(place, i.getLocation());
            assertEquals(i.getSex() == Sex.MALE ? 2 : 1, i.getCount());
        }
    }

    private String profileSession(Site site, SocnetType type, Sex sex, String place) {
        Customer c = new Customer();
        // The MAC's last digit is random, from 0 to 9.
        c.setMac("02:10:01:00:00:0" + (int) (Math.random() * 10));
        // The profile belongs to the given network, with age 30, the given sex and the test's
        // unique place, which keeps these customers apart from other data.
        SocialProfile p = new SocialProfile(type);
        p.setAge(30);
        p.setSex(sex);
        p.setLocation(place);
        c.setSocial(p);
        c = customers.create(c);
        Session s = new Session();
        // The session starts two minutes in the past, on the test's site and with the customer's
        // network.
        s.setStartTime(System.currentTimeMillis() - 120000L);
        s.setSiteId(site.getId());
        s.setCustomerId(c.getId());
        s.setSnt(type);
        sessions.create(s);
        return c.getId();
    }
}
