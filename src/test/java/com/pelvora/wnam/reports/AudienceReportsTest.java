/*
 * Tests three report screens, top customers, tracking and ad statistics, by seeding sites,
 * sessions, tracking records and ad statistics through the managers and then posting the report
 * forms. The computed figures are read from the ModelAndView that MockMvc returns. renderPost from
 * the base class checks that the same reports render as JSP pages over real HTTP. nanoTime values
 * make the seeded data distinct, so the rows checked can be picked out from other tests' data.
 */
package com.pelvora.wnam.reports;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import com.pelvora.wnam.AdStat;
import com.pelvora.wnam.Customer;
import com.pelvora.wnam.Session;
import com.pelvora.wnam.Site;
import com.pelvora.wnam.documents.Tracking;
import com.pelvora.wnam.manager.AdStatManager;
import com.pelvora.wnam.manager.CustomerManager;
import com.pelvora.wnam.manager.SiteManager;
import com.pelvora.wnam.manager.TrackingManager;
import com.pelvora.wnam.manager.sessions.SessionManager;

import java.util.Collection;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

/** TopCustomersReportController, TrackingReportController, AdStatReportController. */
class AudienceReportsTest extends AbstractReportTest {

    @Autowired
    private SiteManager siteManager;
    @Autowired
    private SessionManager sessionManager;
    @Autowired
    private CustomerManager customerManager;
    @Autowired
    private TrackingManager trackingManager;
    @Autowired
    private AdStatManager adStatManager;

    /**
     * The nanoTime suffixes make the address and ad key distinct; the ad statistics test finds its
     * row by that address.
     */
    private Site site() {
        Site site = new Site();
        site.setAddress("Audience site " + System.nanoTime());
        site.setAd_key("ad-" + System.nanoTime());
        return siteManager.create(site);
    }

    /**
     * Creates a customer with one session on the site for each received value; each session
     * started thirty minutes ago and ended ten minutes ago.
     */
    private Customer customer(Site site, long... received) {
        Customer c = new Customer();
        // The MAC combines the session count, the site id modulo 256 and a time-based byte; the
        // site id must parse as an integer.
        c.setMac(String.format("ff:00:00:%02x:%02x:%02x", received.length, Integer.parseInt(site.getId()) % 256, (int) (System.nanoTime() % 256)));
        c = customerManager.create(c);
        for (long r : received) {
            Session s = new Session();
            s.setMac(c.getMac());
            s.setCustomerId(c.getId());
            s.setSiteId(site.getId());
            s.setReceived(r);
            s.setStartTime(System.currentTimeMillis() - 1800000L);
            s.setEndTime(System.currentTimeMillis() - 600000L);
            sessionManager.create(s);
        }
        return c;
    }

    /**
     * Each report page must show a form posting to itself, and a post with period 12 must then
     * render without an error block.
     */
    @Test
    void pagesRender() {
        String cookie = httpLogin("admin", "admin");
        for (String p : new String[] {"rep_top_customers", "rep_tracking_mac", "rep_tracking_time", "rep_adstat"}) {
            assertThat(page(cookie, "/wnam/" + p).getBody()).as(p).contains("action=\"" + p + "\"");
            // The same parameters go to all four reports, including ones a given report does not
            // read.
            renderPost("/wnam/" + p, "period", "12", "adunit", "-1", "sort", "received");
        }
    }

    @Test
    @SuppressWarnings("unchecked")
    void topCustomersAreSortedByTrafficAndCanBeBlocked() throws Exception {
        Site site = site();
        Customer small = customer(site, 100);
        Customer big = customer(site, 300, 400);
        // Read straight from the model: the users list in the order the report sorted it.
        List<CustomerWrapper> users = (List<CustomerWrapper>) mvc.perform(post("/wnam/rep_top_customers").session(login("admin", "admin"))
                .param("period", "12").param("site", site.getId()).param("sort", "received").param("count", "10"))
                .andReturn().getModelAndView().getModel().get("users");
        // big received 300 + 400 = 700 over 2 sessions and small received 100 over 1, so sorting
        // by received puts big first.
        assertThat(users).extracting(CustomerWrapper::getId).containsExactly(big.getId(), small.getId());
        assertThat(users.get(0).getReceived()).isEqualTo(700);
        assertThat(users.get(0).getSessions()).isEqualTo(2);

        // block -1 is expected to become the customer's block until value; only the listed
        // customer is blocked, and the other's block stays null.
        mvc.perform(post("/wnam/rep_top_customers/block").session(login("admin", "admin")).param("block", "-1").param("customers", small.getId()));
        assertThat(customerManager.find(small.getId()).getBlock().getUntil()).isEqualTo(-1L);
        assertThat(customerManager.find(big.getId()).getBlock()).isNull();
    }

    @Test
    @SuppressWarnings("unchecked")
    void trackingByAccessPointCountsRecordsAndDevices() throws Exception {
        // A random AP MAC keeps this test's rows apart from other tracking data.
        String ap = String.format("0a:00:00:00:%02x:%02x", (int) (System.nanoTime() % 256), (int) (System.nanoTime() / 3 % 256));
        track(ap, "11:00:00:00:00:01", Tracking.Type.PROBE);
        track(ap, "11:00:00:00:00:01", Tracking.Type.PROBE);
        track(ap, "11:00:00:00:00:02", Tracking.Type.PROBE);
        track(ap, "11:00:00:00:00:02", Tracking.Type.ASSOCIATED);
        Collection<TrackingMacInfo> data = (Collection<TrackingMacInfo>) mvc.perform(post("/wnam/rep_tracking_mac").session(login("admin", "admin"))
                .param("period", "12")).andReturn().getModelAndView().getModel().get("data");
        TrackingMacInfo info = data.stream().filter(i -> ap.equals(i.getApmac())).findFirst().get();
        // Four records: three PROBE from two device MACs and one ASSOCIATED, which gives 3 probes,
        // 2 distinct probing MACs and 1 association.
        assertThat(info.getProbeCount()).isEqualTo(3);
        assertThat(info.getProbeMacCount()).isEqualTo(2);
        assertThat(info.getAssociatedCount()).isEqualTo(1);
        assertThat(renderPost("/wnam/rep_tracking_mac", "period", "12")).contains("<td>" + ap + "</td>");
    }

    private void track(String ap, String mac, Tracking.Type type) {
        Tracking t = new Tracking();
        t.setApmac(ap);
        t.setMac(mac);
        t.setType(type);
        // Dated a minute in the past so the record falls inside the reported period.
        t.setTimestamp(System.currentTimeMillis() - 60000L);
        trackingManager.create(t);
    }

    @Test
    @SuppressWarnings("unchecked")
    void adStatSumsViewsAndClicksOfTheSite() throws Exception {
        Site site = site();
        // Two stats with views 10 and 20 and clicks 1 and 2; grouped by site, the row must sum to
        // 30 views and 3 clicks.
        for (int i = 1; i <= 2; i++) {
            AdStat s = new AdStat();
            s.setAdSite(site.getAd_key());
            s.setAdUnit("unit");
            s.setBegin(System.currentTimeMillis() - 3600000L);
            s.setEnd(System.currentTimeMillis() - 60000L);
            s.setViewed(10 * i);
            s.setClicked(i);
            adStatManager.create(s);
        }
        Collection<AdStatInfo> data = (Collection<AdStatInfo>) mvc.perform(post("/wnam/rep_adstat").session(login("admin", "admin"))
                .param("period", "12").param("adunit", "-1").param("expand_by", "site")).andReturn().getModelAndView().getModel().get("data");
        // With expand_by=site, the row's period label contains the site address, and that is how
        // the row is picked out.
        AdStatInfo row = data.stream().filter(i -> i.getPeriod().contains(site.getAddress())).findFirst().get();
        assertThat(row.getViewed()).isEqualTo(30);
        assertThat(row.getClicked()).isEqualTo(3);
    }
}
