/*
 * Tests the customer search, flows and raw-data report endpoints against one freshly created site
 * and customer. Before each test, data() creates the site and a customer with a MAC, phone and IP
 * derived from the site id. It then creates two sessions for that customer and one 4096-octet flow
 * tied to the first session. The tests query by MAC, by flow URL, by customer id and by site, and
 * check the model or CSV output against these records. Login and page helpers come from
 * AbstractReportTest.
 */
package com.pelvora.wnam.reports;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import com.pelvora.wnam.Customer;
import com.pelvora.wnam.Flow;
import com.pelvora.wnam.Session;
import com.pelvora.wnam.Site;
import com.pelvora.wnam.manager.CustomerManager;
import com.pelvora.wnam.manager.FlowManager;
import com.pelvora.wnam.manager.SiteManager;
import com.pelvora.wnam.manager.sessions.SessionManager;
import com.pelvora.wnam.web.reports.UserSearchReportController.SessionWrapper;
import com.pelvora.wnam.web.reports.UserSearchReportController.UserWrapper;

import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

/** UserSearchReportController, FlowsReportController, RawDataReportController: finding a customer's sessions and flows. */
class SearchReportsTest extends AbstractReportTest {

    @Autowired
    private SiteManager siteManager;
    @Autowired
    private SessionManager sessionManager;
    @Autowired
    private CustomerManager customerManager;
    @Autowired
    private FlowManager flowManager;

    private Site site;
    private Customer customer;
    private String ip;

    @BeforeEach
    void data() {
        // A nanoTime suffix keeps the address unique, so filtering on it finds only this test's
        // site even when earlier runs left sites behind.
        site = new Site();
        site.setAddress("Search site " + System.nanoTime());
        site = siteManager.create(site);
        customer = new Customer();
        // The site id must parse as an integer or setup fails. For id 300 with nanoTime ending in
        // 0x1f the MAC is "ee:00:00:00:1f:2c", because 300 % 256 = 44 = 0x2c.
        customer.setMac(String.format("ee:00:00:00:%02x:%02x", (int) (System.nanoTime() % 256), Integer.parseInt(site.getId()) % 256));
        // For site id 300 the phone is "7900300"; the raw-data CSV test expects this exact value
        // in its rows.
        customer.setPhone("7900" + site.getId());
        customer = customerManager.create(customer);
        ip = "10.1." + (Integer.parseInt(site.getId()) % 256) + ".7";
        // The first session's id is kept so the flow can point at it; the second session is
        // created only so the customer has two sessions to count.
        String first = session().getId();
        session();
        Flow f = new Flow();
        f.setSessionId(first);
        f.setCustomerId(customer.getId());
        f.setUrl("127.0.0." + (Integer.parseInt(site.getId()) % 250 + 2));
        f.setOctets(4096);
        // The flow time, 15 minutes ago, lies inside the session span of 30 to 10 minutes ago that
        // session() sets.
        f.setTime(System.currentTimeMillis() - 900000L);
        flowManager.create(f);
    }

    /**
     * Builds and stores a session with the customer's MAC, IP and id at the current site, running
     * from 30 to 10 minutes ago. It returns the stored Session so callers can read its id or
     * change and update it.
     */
    private Session session() {
        Session s = new Session();
        s.setMac(customer.getMac());
        s.setIp(ip);
        s.setCustomerId(customer.getId());
        s.setSiteId(site.getId());
        s.setStartTime(System.currentTimeMillis() - 1800000L);
        s.setEndTime(System.currentTimeMillis() - 600000L);
        return sessionManager.create(s);
    }

    @Test
    void pagesRender() {
        String cookie = httpLogin("admin", "admin");
        // Each of the five report pages must load with the report form before any search is
        // posted.
        for (String p : new String[] {"rep_search", "rep_search_sess", "rep_search_nf", "rep_flows", "rep_rawdata"}) {
            assertThat(page(cookie, "/wnam/" + p).getBody()).as(p).contains("id=\"repform\"");
        }
        // A MAC search lists the customer's sessions, and each session row shows its site address.
        assertThat(renderPost("/wnam/rep_search_sess", "period", "12", "mac", customer.getMac())).contains(site.getAddress());
        assertThat(renderPost("/wnam/rep_search", "period", "12", "url", "127.0.0." + (Integer.parseInt(site.getId()) % 250 + 2)))
                .contains(customer.getMac());
        // An empty url parameter is sent together with customerId, so the flows report is filtered
        // by customer only.
        assertThat(renderPost("/wnam/rep_flows", "period", "12", "customerId", customer.getId(), "url", "")).contains("4096");
    }

    @Test
    @SuppressWarnings("unchecked")
    void sessionSearchByMacCountsTheCustomerSessions() throws Exception {
        Map<String, Object> model = mvc.perform(post("/wnam/rep_search_sess").session(login("admin", "admin"))
                .param("period", "12").param("mac", customer.getMac())).andReturn().getModelAndView().getModel();
        // Both sessions from data() must be found, and each must carry the test site's address as
        // its site name.
        assertThat((Collection<SessionWrapper>) model.get("sessions")).hasSize(2).allMatch(s -> site.getAddress().equals(s.getSite()));
        Collection<UserWrapper> users = (Collection<UserWrapper>) model.get("users");
        assertThat(users).hasSize(1);
        // The two sessions share one customer, so they collapse into a single user row whose
        // session count is 2.
        assertThat(users.iterator().next().getSessions()).isEqualTo(2);
    }

    @Test
    @SuppressWarnings("unchecked")
    void addressSearchFindsTheFlowAndItsSession() throws Exception {
        Map<String, Object> model = mvc.perform(post("/wnam/rep_search").session(login("admin", "admin"))
                .param("period", "12").param("url", "127.0.0." + (Integer.parseInt(site.getId()) % 250 + 2))).andReturn().getModelAndView().getModel();
        assertThat((Collection<Object>) model.get("flows")).hasSize(1);
        // The one matching flow leads back to its customer, identified by MAC.
        assertThat((Collection<UserWrapper>) model.get("users")).extracting(UserWrapper::getMac).containsExactly(customer.getMac());

        // rep_search_nf is posted with no url, so the controller is expected to return an error
        // asking for a URL or IP address rather than results.
        model = mvc.perform(post("/wnam/rep_search_nf").session(login("admin", "admin")).param("period", "6"))
                .andReturn().getModelAndView().getModel();
        assertThat(model).containsEntry("error", "Укажите URL или IP адрес в строке поиска");
    }

    @Test
    @SuppressWarnings("unchecked")
    void flowsReportListsTheCustomerFlows() throws Exception {
        Map<String, Object> model = mvc.perform(post("/wnam/rep_flows").session(login("admin", "admin"))
                .param("period", "12").param("customerId", customer.getId()).param("url", ""))
                .andReturn().getModelAndView().getModel();
        // The octets come back as a long, so the expected value must be 4096L; an int 4096 would
        // not be equal.
        assertThat((Collection<Flow>) model.get("data")).extracting(Flow::getOctets).containsExactly(4096L);
        assertThat(model.get("customer")).isNotNull();
    }

    @Test
    void rawDataCsvListsTheSiteCustomersAndRefusesAnUnknownType() throws Exception {
        // MACPHONE with numSessions adds a session-count column, and the sessions from data() make
        // that count 2.
        String csv = mvc.perform(get("/wnam/rep_rawdata/csv").session(login("admin", "admin"))
                .param("period", "12").param("site", site.getId()).param("reptype", "MACPHONE").param("numSessions", "true"))
                .andReturn().getResponse().getContentAsString(StandardCharsets.UTF_8);
        // The header line and the customer row must appear next to each other, each ending in a
        // newline.
        assertThat(csv).contains("МАС адрес;Номер телефона;Число сессий\n" + customer.getMac() + ";" + customer.getPhone() + ";2\n");
        // a customer the portal made has no note
        String all = mvc.perform(get("/wnam/rep_rawdata/csv").session(login("admin", "admin"))
                .param("period", "12").param("site", site.getId()).param("reptype", "MACALL"))
                .andReturn().getResponse().getContentAsString(StandardCharsets.UTF_8);
        assertThat(all).contains(customer.getMac() + ";" + customer.getPhone() + ";");

        // No site parameter is given here; an unknown reptype must produce the "Bad report type"
        // text in the response body.
        String bad = mvc.perform(get("/wnam/rep_rawdata/csv").session(login("admin", "admin")).param("period", "12").param("reptype", "X"))
                .andReturn().getResponse().getContentAsString(StandardCharsets.UTF_8);
        assertThat(bad).contains("Bad report type");
    }

    @Test
    void rawDataSessionsCsvKeepsToTheSelectedSite() throws Exception {
        Site other = new Site();
        other.setAddress("Other search site " + System.nanoTime());
        other = siteManager.create(other);
        // This third session is created at the test site first and then moved to the other site
        // with an update, so the stored record is what the report reads.
        Session s = session();
        s.setSiteId(other.getId());
        sessionManager.update(s);
        String csv = mvc.perform(get("/wnam/rep_rawdata/csv").session(login("admin", "admin"))
                .param("period", "12").param("site", site.getId()).param("reptype", "SESS"))
                .andReturn().getResponse().getContentAsString(StandardCharsets.UTF_8);
        // The SESS export for the first site must show its address as a whole field between
        // separators and must leave out the moved session's site.
        assertThat(csv).contains(";" + site.getAddress() + ";").doesNotContain(other.getAddress());
    }
}
