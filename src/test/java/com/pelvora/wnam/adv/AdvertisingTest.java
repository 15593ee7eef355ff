/*
 * Drives the advertising screens and services against the running application context, and checks
 * the stored results through the managers. Accounts, blocks, sites and campaigns are created
 * either directly through the managers or through the web controllers with MockMvc sessions. When
 * a test needs an advertiser, the order is fixed: agent() makes the agent account, a session
 * logged in as that agent calls advertiser(), and runningCompany() then ties a campaign to that
 * advertiser's login and a block id. Shows and clicks reach the history either through /cp/display
 * with a cached connection or directly through AdvHistoryManager. The reports are then read back
 * through their controllers.
 */
package com.pelvora.wnam.adv;

import static org.hamcrest.Matchers.containsString;
import static org.hamcrest.Matchers.endsWith;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.multipart;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.redirectedUrl;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.pelvora.wnam.AdvBlock;
import com.pelvora.wnam.AdvBlockPage;
import com.pelvora.wnam.AdvCompany;
import com.pelvora.wnam.AdvHistoryItem;
import com.pelvora.wnam.Site;
import com.pelvora.wnam.WebInterfaceUser;
import com.pelvora.wnam.WnamContextTest;
import com.pelvora.wnam.exceptions.AdvException;
import com.pelvora.wnam.manager.AdvBlockManager;
import com.pelvora.wnam.manager.AdvBlockPageManager;
import com.pelvora.wnam.manager.AdvCompanyManager;
import com.pelvora.wnam.manager.AdvHistoryManager;
import com.pelvora.wnam.manager.SiteManager;
import com.pelvora.wnam.manager.WebInterfaceUserManager;
import com.pelvora.wnam.reports.AdvHistoryWrapper;
import com.pelvora.wnam.services.AdvertisementService;
import com.pelvora.wnam.services.connection.ConnectionInfo;
import com.pelvora.wnam.services.connection.ConnectionInfoCache;
import com.pelvora.wnam.utils.DateUtils;
import com.pelvora.wnam.utils.Utils;
import com.pelvora.wnam.utils.WnamProperties;
import com.pelvora.wnam.web.reports.AdvReportsController.AdvertiserItem;

import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import javax.servlet.http.Cookie;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.ResponseEntity;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.mock.web.MockMultipartFile;

/**
 * Advertising: an adv agent and its advertiser, their campaigns, blocks and block pages, the ad
 * choice, the show and click counting from /cp/display, and the reports over that history.
 */
class AdvertisingTest extends WnamContextTest {

    /**
     * Shared by all instances, so two instances created in the same nanoTime bucket still get
     * different tag suffixes.
     */
    private static final AtomicInteger SEQ = new AtomicInteger();

    @Autowired
    private WebInterfaceUserManager users;
    @Autowired
    private AdvCompanyManager companies;
    @Autowired
    private AdvBlockManager blocks;
    @Autowired
    private AdvBlockPageManager pages;
    @Autowired
    private AdvHistoryManager history;
    @Autowired
    private SiteManager sites;
    @Autowired
    private AdvertisementService adv;
    @Autowired
    private ConnectionInfoCache cic;

    /**
     * Every created login and name starts with this tag, so records from other test instances in
     * the same store don't clash. JUnit creates one instance per test method by default, so each
     * test gets its own tag, for example "net-4217-3".
     */
    private final String tag = "net-" + System.nanoTime() % 100000 + "-" + SEQ.incrementAndGet();

    /**
     * An adv agent. Giving a user this role through the users page needs the "adv" licence feature
     * (refused here, see below), so the account is made past that check, through the manager.
     */
    private String agent() {
        WebInterfaceUser u = new WebInterfaceUser(tag + "-agent");
        u.setRole(WebInterfaceUser.Role.ADVAGENT);
        u.setEnabled(true);
        // The stored password is the MD5 hex of "login:admin", matching the "admin" password the
        // tests log in with.
        u.setPassword(Utils.printMD5(u.getLogin() + ":admin"));
        // Creating the account through the manager skips the licence check that the users page
        // applies (see the first test).
        users.create(u);
        return u.getLogin();
    }

    /** The agent creates an advertiser on the advertisers page; returns its login. */
    private String advertiser(MockHttpSession agent) throws Exception {
        String login = tag + "-adv";
        // The form sends no role. The first test checks that the stored user comes back as
        // ADVERTISER, with the creating agent's login as its agent id.
        mvc.perform(post("/wnam/advertisers/create").session(agent).param("login", login).param("password", "admin")
                .param("password2", "admin").param("enabled", "true").param("editAdvCompany", "true"))
                .andExpect(status().isOk());
        return login;
    }

    /**
     * Builds a campaign in RUNNING state, active all day on today's weekday only, with the given
     * site id as its only allowed area, so a choice for that site can pick it today. It is created
     * through the manager, which skips the controller; campaigns made through the controller start
     * INACTIVE.
     */
    private AdvCompany runningCompany(String advertiser, String blockId, String siteId) {
        AdvCompany c = new AdvCompany();
        c.setName(tag + " campaign");
        c.setAdvertiser(advertiser);
        c.setBlockId(blockId);
        c.setStatus(AdvCompany.AdvCompanyStatus.RUNNING);
        c.setAllDay(true);
        // Calendar.DAY_OF_WEEK runs from 1 (Sunday) to 7 (Saturday). Adding today's value makes
        // the schedule match whatever day the test runs.
        c.getDaysOfWeek().add(Calendar.getInstance().get(Calendar.DAY_OF_WEEK));
        c.setAllowedAreas(Collections.singletonList(siteId));
        return companies.create(c);
    }

    @Test
    void agentCreatesAdvertiserWhoCreatesACampaign() throws Exception {
        // The admin's attempt to give a user the ADVAGENT role is answered with a 500. The body is
        // checked only for a fragment of the licence message.
        mvc.perform(post("/wnam/users/create").session(login("admin", "admin")).param("login", tag + "-refused")
                .param("role", "ADVAGENT").param("password", "Adm1n-pass").param("password2", "Adm1n-pass"))
                .andExpect(status().isInternalServerError()).andExpect(content().string(containsString("лицензии")));

        // From here on the agent is the one made through the manager, which the licence check did
        // not stop.
        MockHttpSession agent = login(agent(), "admin");
        String adv = advertiser(agent);
        WebInterfaceUser u = users.find(adv);
        assertEquals(WebInterfaceUser.Role.ADVERTISER, u.getRole());
        assertEquals(tag + "-agent", u.getAgentId());

        // Campaigns created through this controller by the advertiser start INACTIVE (checked
        // below), even though days and areas are given.
        mvc.perform(post("/wnam/adv_company/create").session(login(adv, "admin")).param("name", tag + " new")
                .param("daysOfWeek", "2", "3").param("allowedAreas", "0")).andExpect(status().isOk());
        // The advertiser owns only this campaign, so the first element of findAll is the one just
        // created.
        AdvCompany c = companies.findAll(adv).iterator().next();
        assertEquals(AdvCompany.AdvCompanyStatus.INACTIVE, c.getStatus());
        // The jsonPath filter selects the row by id, so other campaigns in the list don't affect
        // the match.
        mvc.perform(get("/wnam/adv_company/page").session(agent).param("type", "1"))
                .andExpect(jsonPath("$.data[?(@.id == '" + c.getId() + "')].name").value(tag + " new"));

        // the agent may run it; an advertiser without the right to manage campaigns may not
        mvc.perform(post("/wnam/adv_company/update").session(agent).param("id", c.getId()).param("name", tag + " new")
                .param("status", "RUNNING").param("cardsPro", "true").param("cardsProGuid", tag + "-guid")).andExpect(status().isOk());
        assertEquals(AdvCompany.AdvCompanyStatus.RUNNING, companies.find(c.getId()).getStatus());
        assertEquals(tag + "-guid", companies.find(c.getId()).getCardsProGuid());
        // The campaign page, rendered over real HTTP for the advertiser, still contains the
        // cardsProGuid input.
        assertTrue(page(httpLogin(adv, "admin"), "/wnam/adv_company").getBody().contains("name=\"cardsProGuid\""));
        // The advertiser's update is answered with 200, yet the status stays RUNNING, as the next
        // assertion shows.
        mvc.perform(post("/wnam/adv_company/update").session(login(adv, "admin")).param("id", c.getId()).param("name", tag + " new")
                .param("status", "STOPPED")).andExpect(status().isOk());
        assertEquals(AdvCompany.AdvCompanyStatus.RUNNING, companies.find(c.getId()).getStatus());
    }

    @Test
    void uploadedPagesOfABlockAndTheMainPageRule() throws Exception {
        MockHttpSession agent = login(agent(), "admin");
        String advLogin = advertiser(agent);
        MockHttpSession advSession = login(advLogin, "admin");
        AdvBlock block = new AdvBlock();
        block.setName(tag + " block");
        block.setUser(advLogin);
        // The block is created through the manager and owned by the advertiser, so the uploads
        // below run as its owner.
        block = blocks.create(block);

        // The "$(dst)" placeholder is stored verbatim; the content assertion below reads it back
        // unchanged.
        upload(advSession, block, "index.html", "text/html", "<html>$(dst)</html>");
        upload(advSession, block, "second.html", "text/html", "<html>2</html>");
        // Uploading index.html a second time replaces the existing page rather than adding one, so
        // the block ends with 2 pages, not 3.
        upload(advSession, block, "index.html", "text/html", "<html>new $(dst)</html>");

        block = blocks.find(block.getId());
        assertEquals(2, block.getPages().size());
        // the first html page of an empty block is main; a replaced page keeps its flag
        AdvBlockPage index = pages.find(block.getPages().get(1));
        assertEquals("index.html", index.getName());
        assertTrue(index.isMain());
        assertFalse(pages.find(block.getPages().get(0)).isMain());
        assertEquals("<html>new $(dst)</html>", new String(index.getContent(), "UTF-8"));

        // The listing reports the page count as text with a suffix added after it, here "2"
        // followed by that suffix.
        mvc.perform(get("/wnam/advblock/page").session(advSession))
                .andExpect(jsonPath("$.data[0].name").value(tag + " block"))
                .andExpect(jsonPath("$.data[0].pages").value("2 (шаблон)"));
        // A zero-length file gets an error text instead of a redirect, and no page is added (the
        // count stays 2 further down).
        mvc.perform(multipart("/wnam/advblockpages/new").file(new MockMultipartFile("file", "empty.html", "text/html", new byte[0]))
                .param("blockId", block.getId()).session(advSession))
                .andExpect(content().string("Некорректный файл (нулевой длины)"));

        // another advertiser can't delete, save or clone these pages, through this block or one of its own
        WebInterfaceUser other = new WebInterfaceUser(tag + "-other");
        other.setRole(WebInterfaceUser.Role.ADVERTISER);
        other.setEnabled(true);
        other.setPassword(Utils.printMD5(other.getLogin() + ":admin"));
        users.create(other);
        MockHttpSession otherSession = login(other.getLogin(), "admin");
        AdvBlock own = new AdvBlock();
        own.setUser(other.getLogin());
        own = blocks.create(own);
        // Each of the three calls is tried twice: once naming the first advertiser's block and
        // once naming the other's own block. Ownership must therefore be checked on the page id as
        // well, not only on the block named. The responses are not checked; only the stored state
        // afterwards is.
        for (String blockId : new String[] {block.getId(), own.getId()}) {
            mvc.perform(get("/wnam/advblockpages/delete").session(otherSession).param("blockId", blockId).param("id", index.getId()));
            mvc.perform(post("/wnam/advblockpages").session(otherSession).param("blockId", blockId).param("id", index.getId())
                    .param("data", "<html>changed</html>"));
            mvc.perform(post("/wnam/advblockpages/clone/copy.html").session(otherSession).param("blockId", blockId)
                    .param("id", index.getId()).param("data", "<html>copy</html>"));
        }
        // The content, the page count and the still-empty own block together show that no delete,
        // save or clone took effect.
        assertEquals("<html>new $(dst)</html>", new String(pages.find(index.getId()).getContent(), "UTF-8"));
        assertEquals(2, blocks.find(block.getId()).getPages().size());
        assertTrue(blocks.find(own.getId()).getPages().isEmpty());
    }

    @Test
    void advertiserMakesEditsAndRemovesABlockButNotOneInUse() throws Exception {
        String advLogin = advertiser(login(agent(), "admin"));
        MockHttpSession advSession = login(advLogin, "admin");
        // An empty id and an empty url take the create path of the block form.
        mvc.perform(post("/wnam/advblock/create").session(advSession).param("id", "").param("name", tag + " made").param("url", ""))
                .andExpect(status().isOk());
        // The advertiser owns only the block just made, so the first one found for that login is
        // it.
        AdvBlock block = blocks.findByUsers(Collections.singletonList(advLogin)).iterator().next();
        mvc.perform(post("/wnam/advblock/update").session(advSession).param("id", block.getId()).param("name", tag + " renamed")
                .param("url", "http://net.example/l")).andExpect(status().isOk());
        assertEquals(tag + " renamed", blocks.find(block.getId()).getName());
        // the upload lands on the block's page list
        mvc.perform(multipart("/wnam/advblockpages/new").file(new MockMultipartFile("file", "index.html", "text/html", "<html>b</html>".getBytes("UTF-8")))
                .param("blockId", block.getId()).session(advSession)).andExpect(redirectedUrl("/wnam/advblockpages?block=" + block.getId()));

        // "net-site" need not exist as a site; the campaign only has to reference the block.
        AdvCompany c = runningCompany(advLogin, block.getId(), "net-site");
        // While a campaign references the block, the delete answers with the in-use message, and
        // the block stays.
        mvc.perform(delete("/wnam/advblock/" + block.getId()).session(advSession)).andExpect(content().string("Блок используется в рекламных кампаниях"));
        companies.remove(c);
        // Once the campaign is removed, the same delete succeeds and find returns null.
        mvc.perform(delete("/wnam/advblock/" + block.getId()).session(advSession)).andExpect(status().isOk());
        assertNull(blocks.find(block.getId()));
    }

    /**
     * Posts the body as the multipart field "file" with the target blockId. It expects a redirect,
     * which is the answer on success. The session must be allowed to upload to that block: its
     * owner or the admin.
     */
    private void upload(MockHttpSession s, AdvBlock block, String name, String type, String body) throws Exception {
        mvc.perform(multipart("/wnam/advblockpages/new").file(new MockMultipartFile("file", name, type, body.getBytes("UTF-8")))
                .param("blockId", block.getId()).session(s))
                .andExpect(status().is3xxRedirection());
    }

    @Test
    void adIsChosenForTheSiteAndShowsAndClicksAreCounted() throws Exception {
        Site site = new Site();
        site.setAddress(tag + " site");
        site = sites.create(site);
        AdvBlock block = new AdvBlock();
        block.setName(tag + " block");
        block.setUrl("http://net.example/landing");
        block = blocks.create(block);
        upload(login("admin", "admin"), block, "index.html", "text/html", "<html>ad</html>");
        // The advertiser login "-nobody" has no account, so the choice below does not depend on
        // the advertiser existing.
        AdvCompany c = runningCompany(tag + "-nobody", block.getId(), site.getId());

        ConnectionInfo ci = new ConnectionInfo();
        ci.setMac("AA:BB:CC:12:14:01").setSite(site.getId()).setDst("http://net.example/wanted");
        WnamProperties replacement = new WnamProperties();
        // The replacement properties carry the connection's key under "cookie" for the service to
        // use.
        replacement.put("cookie", ci.getKey());
        // the choice itself (the portal asks for it only with the "adv" licence feature)
        ResponseEntity<byte[]> ad = adv.nextAdvertisement(ci, Collections.singleton(site.getId()), replacement);
        assertEquals(302, ad.getStatusCodeValue());
        assertTrue(ad.getHeaders().getLocation().toString().endsWith("/advblockpages/go/" + block.getId() + "/index.html"));
        assertEquals(c.getId(), ci.getAdvCompany());
        assertEquals("http://net.example/landing", ci.getDst());
        assertEquals("http://net.example/wanted", ci.getDstExtra());
        // no campaign for another site
        AdvException none = assertThrows(AdvException.class,
                () -> adv.nextAdvertisement(new ConnectionInfo(), Collections.singleton("net-other-site"), new WnamProperties()));
        assertEquals(AdvException.Reason.NO_ADV, none.getReason());

        // The connection must be in the cache so /cp/display can find it through the "wnam"
        // cookie; without the cookie nothing is counted (see below).
        cic.put(ci);
        // advtype 0 counts a show and 1 counts a click. The sequence "0", "0", "1" gives runCount
        // 2 and clickCount 1, and the site's all-time history totals match.
        for (String type : new String[]{"0", "0", "1"}) {
            mvc.perform(get("/cp/display").cookie(new Cookie("wnam", ci.getKey())).param("companyId", c.getId()).param("advtype", type))
                    .andExpect(status().isOk());
        }
        c = companies.find(c.getId());
        assertEquals(2, c.getRunCount());
        assertEquals(1, c.getClickCount());
        AdvHistoryItem total = history.getSiteAllTimeHistory(site.getId(), null);
        assertEquals(2, total.getDisplayCount());
        assertEquals(1, total.getClickCount());
        // a show without a known connection is not counted; /cp/ad answers empty
        mvc.perform(get("/cp/display").param("companyId", c.getId()).param("advtype", "0")).andExpect(status().isOk());
        assertEquals(2, companies.find(c.getId()).getRunCount());
        // With no cookie, /cp/ad answers 200 with an empty body.
        mvc.perform(get("/cp/ad")).andExpect(status().isOk()).andExpect(content().string(""));
        // the portal client gets the block's page where the choice sent it, and reports the show, without logging in
        mvc.perform(get(ad.getHeaders().getLocation().toString()).cookie(new Cookie("wnam", ci.getKey())))
                .andExpect(status().isOk()).andExpect(content().string("<html>ad</html>"));
        // This display report, made through the /adv path, raises runCount from 2 to 3.
        mvc.perform(get("/adv/advblockpages/display").cookie(new Cookie("wnam", ci.getKey())).param("companyId", c.getId()))
                .andExpect(status().isOk());
        assertEquals(3, companies.find(c.getId()).getRunCount());
        c = companies.find(c.getId());
        // The test ends by setting the campaign to COMPLETED, leaving no RUNNING campaign for this
        // site in the store.
        c.setStatus(AdvCompany.AdvCompanyStatus.COMPLETED);
        companies.update(c);
    }

    @Test
    @SuppressWarnings("unchecked")
    void reportsAreComputedFromShowsAndClicks() throws Exception {
        String agentLogin = agent();
        MockHttpSession agent = login(agentLogin, "admin");
        String advLogin = advertiser(agent);
        Site site = new Site();
        site.setAddress(tag + " site");
        site = sites.create(site);
        // The campaign is made running and then set to STOPPED, so the reports below don't depend
        // on it being active.
        AdvCompany c = runningCompany(advLogin, "net-block", site.getId());
        c.setStatus(AdvCompany.AdvCompanyStatus.STOPPED);
        companies.update(c);
        // History is written directly: a row with 0 and 3, then one with 1 and 1. The sums below
        // show 3 shows and 1 click.
        history.update("AA:BB:CC:12:14:02", "", site.getId(), c.getId(), "net-block", 0, 3);
        history.update("AA:BB:CC:12:14:02", "", site.getId(), c.getId(), "net-block", 1, 1);

        // report POSTs of one session are throttled to one a second (ReportFilter): each uses its own
        List<AdvHistoryWrapper> time = (List<AdvHistoryWrapper>) mvc.perform(post("/wnam/advrep_time").session(agent)
                .param("period", "12").param("advCompany", c.getId()).param("interval", "60"))
                .andReturn().getModelAndView().getModel().get("data");
        assertEquals(3, time.stream().mapToInt(AdvHistoryWrapper::getDisplayCount).sum());
        assertEquals(1, time.stream().mapToInt(AdvHistoryWrapper::getClickCount).sum());

        // A fresh login gives this report its own session, because of the throttling noted above.
        // The site name is formatted as "<id> <address>".
        List<AdvHistoryWrapper> bySite = (List<AdvHistoryWrapper>) mvc.perform(post("/wnam/advrep_site").session(login(agentLogin, "admin"))
                .param("period", "12").param("advCompany", c.getId())).andReturn().getModelAndView().getModel().get("data");
        assertEquals(site.getId() + " " + tag + " site", bySite.get(0).getSiteName());
        assertEquals(3, bySite.get(0).getDisplayCount());

        // This report is filtered by site rather than by campaign, and reads the campaign name and
        // click count from the first row.
        List<AdvHistoryWrapper> byCompany = (List<AdvHistoryWrapper>) mvc.perform(post("/wnam/advrep_company").session(login(agentLogin, "admin"))
                .param("period", "12").param("site", site.getId())).andReturn().getModelAndView().getModel().get("data");
        assertEquals(tag + " campaign", byCompany.get(0).getCompanyName());
        assertEquals(1, byCompany.get(0).getClickCount());

        List<AdvertiserItem> byAdvertiser = (List<AdvertiserItem>) mvc.perform(post("/wnam/advrep_adv").session(login(agentLogin, "admin"))
                .param("period", "12")).andReturn().getModelAndView().getModel().get("data");
        assertEquals(advLogin, byAdvertiser.get(0).getAdvertiser());
        assertEquals(3, byAdvertiser.get(0).getDisplayCount());

        mvc.perform(get("/wnam/advhome").session(agent)).andExpect(status().isOk());
        long now = System.currentTimeMillis();
        // The window spans 86_400_000 ms (24 hours) on either side of now. The JSON must contain
        // at least one bucket whose displayCount is 3.
        mvc.perform(post("/wnam/advstat").session(agent).param("start", DateUtils.dtf(now - 86_400_000L))
                .param("end", DateUtils.dtf(now + 86_400_000L)).param("period", "3600"))
                .andExpect(jsonPath("$[?(@.displayCount == 3)]").exists());
    }

    @Test
    void advertisingPagesRender() {
        String agentLogin = agent();
        String agent = httpLogin(agentLogin, "admin");
        // Each page is fetched over real HTTP with the agent's session. It must answer 200 and
        // contain the closing main tag; the page name is passed as the assertion message.
        for (String page : new String[]{"advhome", "adv_company", "advblock", "advertisers", "advrep_time", "advrep_site",
                "advrep_company", "advrep_adv"}) {
            ResponseEntity<String> res = page(agent, "/wnam/" + page);
            assertEquals(200, res.getStatusCodeValue(), page);
            assertTrue(res.getBody().contains("</main>"), page);
        }
        AdvBlock block = new AdvBlock();
        block.setName(tag + " shown block");
        block.setUser(agentLogin);
        block = blocks.create(block);
        // A block owned by the agent is shown by name on its page list, reached through the block
        // query parameter.
        assertTrue(page(agent, "/wnam/advblockpages?block=" + block.getId()).getBody().contains(tag + " shown block"));
    }

    @Test
    void campaignTimesAtNoonAndAfternoonAreKept() throws Exception {
        // The campaign is created by the advertiser through the controller, with times in the
        // "dd.MM.yyyy HH:mm:ss" form.
        String adv = advertiser(login(agent(), "admin"));
        mvc.perform(post("/wnam/adv_company/create").session(login(adv, "admin")).param("name", tag + " noon")
                .param("daysOfWeek", "2").param("allowedAreas", "0")
                .param("startDate", "01.02.2030 12:30:00").param("finishDate", "01.02.2030 15:45:00"))
                .andExpect(status().isOk());
        AdvCompany c = companies.findAll(adv).iterator().next();
        Calendar start = Calendar.getInstance();
        start.setTime(c.getStartTime());
        // The hours are read back with HOUR_OF_DAY in the default time zone. 12:30 must stay 12,
        // not 0, and 15:45 must stay 15.
        assertEquals(12, start.get(Calendar.HOUR_OF_DAY));
        Calendar finish = Calendar.getInstance();
        finish.setTime(c.getFinishTime());
        assertEquals(15, finish.get(Calendar.HOUR_OF_DAY));
    }
}
