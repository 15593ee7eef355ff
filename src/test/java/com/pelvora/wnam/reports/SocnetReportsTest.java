/*
 * Tests the social-network report endpoints on one site and one customer with a VK profile. data()
 * creates three sessions: one VK session with a repost and 150 friends, one VK session without a
 * repost, and one with no network. The tests post to the auth and repost reports and read the
 * totals in the last row of each. They also check that the profiles CSV carries the site and the
 * profile's name.
 */
package com.pelvora.wnam.reports;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import com.pelvora.wnam.Customer;
import com.pelvora.wnam.Session;
import com.pelvora.wnam.Site;
import com.pelvora.wnam.documents.SocialProfile;
import com.pelvora.wnam.documents.SocnetType;
import com.pelvora.wnam.manager.CustomerManager;
import com.pelvora.wnam.manager.SiteManager;
import com.pelvora.wnam.manager.sessions.SessionManager;

import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

/** SocnetReportController: sign-ins by social network and reposts, totals in the last row. */
class SocnetReportsTest extends AbstractReportTest {

    @Autowired
    private SiteManager siteManager;
    @Autowired
    private SessionManager sessionManager;
    @Autowired
    private CustomerManager customerManager;

    private Site site;
    private Customer customer;

    @BeforeEach
    void data() {
        site = new Site();
        site.setAddress("Socnet site " + System.nanoTime());
        site = siteManager.create(site);
        customer = new Customer();
        customer.setMac("cc:00:00:00:00:09");
        // The profile's name contains the site id, so the CSV check can find this profile's row
        // among those left by other tests.
        SocialProfile profile = new SocialProfile(SocnetType.VK);
        profile.setName("Profile " + site.getId());
        profile.setFriends(150);
        customer.setSocial(profile);
        customer = customerManager.create(customer);
        // The three sessions give totals of 2 VK and 1 other, 3 in all, with 1 repost and 150
        // friends; the assertions below depend on these figures.
        session(SocnetType.VK, true, 150);
        session(SocnetType.VK, false, 0);
        session(null, false, 0);
    }

    private void session(SocnetType snt, boolean reposted, int friends) {
        Session s = new Session();
        // friends % 10 is 0 for both 150 and 0, and a null network also gives 0. All three
        // sessions therefore get the MAC "cc:00:00:00:00:00".
        s.setMac("cc:00:00:00:00:0" + (snt == null ? 0 : friends % 10));
        s.setStartTime(System.currentTimeMillis() - 1800000L);
        s.setEndTime(System.currentTimeMillis() - 600000L);
        s.setSiteId(site.getId());
        s.setCustomerId(customer.getId());
        s.setSnt(snt);
        s.setSntReposted(reposted);
        s.setSntNumberOfFriends(friends);
        sessionManager.create(s);
    }

    @Test
    void pagesRender() {
        String cookie = httpLogin("admin", "admin");
        for (String p : new String[] {"rep_auth", "rep_auth_profile", "rep_profiles", "rep_repost"}) {
            // Each page's form must post back to its own path, and a POST for this site must
            // render a results table.
            assertThat(page(cookie, "/wnam/" + p).getBody()).as(p).contains("action=\"" + p + "\"");
            assertThat(renderPost("/wnam/" + p, "period", "12", "site", site.getId())).as(p).contains("<table>");
        }
    }

    @Test
    void authReportCountsSessionsByNetworkWithATotalRow() throws Exception {
        @SuppressWarnings("unchecked")
        List<AuthInfo> data = (List<AuthInfo>) mvc.perform(post("/wnam/rep_auth").session(login("admin", "admin"))
                .param("period", "12").param("site", site.getId())).andReturn().getModelAndView().getModel().get("data");
        // The total row is the last element of the list.
        AuthInfo total = data.get(data.size() - 1);
        assertThat(total.getTitle()).isEqualTo("Итого:");
        assertThat(total.getSessions()).containsEntry("VK", 2);
        assertThat(total.getOtherSessions()).isEqualTo(1);
        // The other count covers the session with no network, so all = 2 VK + 1 other = 3.
        assertThat(total.getAll()).isEqualTo(3);
    }

    @Test
    void repostReportSumsRepostsAndFriends() throws Exception {
        @SuppressWarnings("unchecked")
        List<RepostInfo> data = (List<RepostInfo>) mvc.perform(post("/wnam/rep_repost").session(login("admin", "admin"))
                .param("period", "12").param("site", site.getId())).andReturn().getModelAndView().getModel().get("data");
        RepostInfo total = data.get(data.size() - 1);
        // Only the two VK sessions count, and friends are summed as 150 + 0 = 150.
        assertThat(total.getSessions()).isEqualTo(2);
        assertThat(total.getReposts()).isEqualTo(1);
        assertThat(total.getFriends()).isEqualTo(150);
    }

    @Test
    void profilesCsvHasThePeriodAndSite() throws Exception {
        String csv = mvc.perform(get("/wnam/rep_profiles/csv").session(login("admin", "admin")).param("period", "12").param("site", site.getId()))
                .andReturn().getResponse().getContentAsString(StandardCharsets.UTF_8);
        // The CSV names the site in its header and lists the profile with the network's display
        // name.
        assertThat(csv).contains("Площадка;" + site.getAddress()).contains("Номер телефона;Имя;Тип соцсети")
                .contains("Profile " + site.getId() + ";ВКонтакте;");
    }
}
