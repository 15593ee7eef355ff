/*
 * Tests the traffic reports: by time, site and access point, plus the per-customer, counter and
 * export endpoints. data() creates one site, one customer and two sessions with different MACs
 * that are both tied to that customer. The sessions end 30 and 20 minutes ago and carry 100/1000
 * and 200/2000 bytes sent/received. Most tests post through report(), which logs in afresh for
 * each request, and read the "data" list from the model. Counter tests write 5-minute counters at
 * fixed past times and query from a start date so the spans can be summed. The last test calls
 * SessionReportManager directly.
 */
package com.pelvora.wnam.reports;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import com.pelvora.wnam.Customer;
import com.pelvora.wnam.Session;
import com.pelvora.wnam.Site;
import com.pelvora.wnam.WebInterfaceUser;
import com.pelvora.wnam.documents.Counter;
import com.pelvora.wnam.documents.CounterType;
import com.pelvora.wnam.manager.CounterManager;
import com.pelvora.wnam.manager.CustomerManager;
import com.pelvora.wnam.manager.SiteManager;
import com.pelvora.wnam.manager.WebInterfaceUserManager;
import com.pelvora.wnam.manager.sessions.SessionManager;
import com.pelvora.wnam.utils.DateUtils;
import com.pelvora.wnam.utils.Utils;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Row;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.test.web.servlet.MvcResult;
import com.pelvora.wnam.reports.CustomerWrapper;
import com.pelvora.wnam.manager.sessions.SessionReportManager;

/** ReportsController: traffic by time, by site and by access point, their exports and the report period. */
class TrafficReportsTest extends AbstractReportTest {

    @Autowired
    private SiteManager siteManager;
    @Autowired
    private SessionManager sessionManager;

    @Autowired
    private CustomerManager customerManager;
    @Autowired
    private CounterManager counterManager;

    private Site site;
    private Customer customer;

    @BeforeEach
    void data() {
        site = new Site();
        site.setAddress("Traffic site " + System.nanoTime());
        // Comment and subnet are set to empty strings rather than left unset.
        site.setComment("");
        site.setAssigned_subnet("");
        site.setEnabled(true);
        site = siteManager.create(site);
        customer = new Customer();
        // The customer MAC is generated so it differs from the fixed MACs of the data() sessions.
        // For example, nanoTime ending in 0x1f and site id 300 give "aa:01:00:00:1f:2c".
        customer.setMac(String.format("aa:01:00:00:%02x:%02x", (int) (System.nanoTime() % 256), Integer.parseInt(site.getId()) % 256));
        customer = customerManager.create(customer);
        long now = System.currentTimeMillis();
        // Each session is 10 minutes long, so these span 40 to 30 and 30 to 20 minutes ago. Their
        // sent totals add to 300 and their received totals to 3000.
        session("aa:00:00:00:00:01", now - 1800000L, 100, 1000);
        session("aa:00:00:00:00:02", now - 1200000L, 200, 2000);
    }

    /**
     * end is the session's end time, and the start is placed 10 minutes earlier. The access-point
     * MAC and name are built from the site id, so all sessions of one site share one access point.
     */
    private void session(String mac, long end, long sent, long received) {
        Session s = new Session();
        s.setMac(mac);
        s.setStartTime(end - 600000L);
        s.setEndTime(end);
        s.setSent(sent);
        s.setReceived(received);
        s.setSiteId(site.getId());
        s.setCustomerId(customer.getId());
        s.setAp_mac("ap:" + site.getId());
        s.setAp_name("AP " + site.getId());
        sessionManager.create(s);
    }

    /** Each POST in its own session: ReportFilter drops a second report POST within a second. */
    private MvcResult report(String path, String... params) throws Exception {
        org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder req = post(path).session(login("admin", "admin"));
        // params are read as name/value pairs; an odd count throws ArrayIndexOutOfBoundsException
        // at params[i + 1].
        for (int i = 0; i < params.length; i += 2) {
            req.param(params[i], params[i + 1]);
        }
        return mvc.perform(req).andReturn();
    }

    @Test
    void pagesRender() {
        String cookie = httpLogin("admin", "admin");
        for (String p : new String[] {"rep_time", "rep_site", "rep_ap", "rep_customer_time", "rep_customer_site", "rep_operator",
                "rep_country", "rep_traffic", "rep_vendor", "rep_sessionlength", "rep_sessionrssi", "rep_customer_return",
                "rep_customer_profiles", "rep_customer_persistent", "rep_site_cross", "rep_lang", "rep_counters"}) {
            String body = page(cookie, "/wnam/" + p).getBody();
            // Each page must post back to its own path and show the reports heading.
            assertThat(body).as(p).contains("action=\"" + p + "\"").contains("Отчёты:");
        }
    }

    @Test
    void reportPagesShowTheFigures() {
        for (String p : new String[] {"rep_time", "rep_ap", "rep_traffic", "rep_vendor", "rep_sessionlength",
                "rep_customer_return", "rep_site_cross", "rep_lang", "rep_operator", "rep_country"}) {
            assertThat(renderPost("/wnam/" + p, "period", "12", "site", site.getId())).as(p).contains("<table>");
        }
        assertThat(renderPost("/wnam/rep_site", "period", "12")).contains(site.getAddress());
        assertThat(renderPost("/wnam/rep_customer_site", "period", "12", "customerId", customer.getId())).contains(site.getAddress());
        assertThat(renderPost("/wnam/rep_customer_time", "period", "12", "customerId", customer.getId())).contains("<table>");
        // The output of these two posts is not inspected; they only have to complete without
        // throwing.
        renderPost("/wnam/rep_counters", "startDate", "");
        renderPost("/wnam/rep_customer_persistent", "period", "12");
    }

    @Test
    void siteReportSumsTheSessionsOfEachSite() throws Exception {
        Collection<TimeTrafficInfo> data = data(report("/wnam/rep_site", "period", "12"));
        // In the site report the period column holds the site address, so the row is found by
        // address.
        TimeTrafficInfo row = data.stream().filter(t -> t.getPeriod().equals(site.getAddress())).findFirst().get();
        assertThat(row.getSessions()).isEqualTo(2);
        assertThat(row.getSent()).isEqualTo(300);
        assertThat(row.getReceived()).isEqualTo(3000);
        // Both sessions share one customer id but have different MACs, and two unique customers
        // are expected.
        assertThat(row.getUniqCustomers()).isEqualTo(2);
        // The last row is the total, which may include other sites' sessions, so only a lower
        // bound is checked.
        TimeTrafficInfo total = ((List<TimeTrafficInfo>) data).get(data.size() - 1);
        assertThat(total.getSessions()).isGreaterThanOrEqualTo(2);
    }

    @Test
    void timeReportSplitsTheSiteTrafficIntoIntervals() throws Exception {
        org.springframework.mock.web.MockHttpSession session = login("admin", "admin");
        // The same MockHttpSession is reused for the chart request below, so the chart is asked
        // for in the session that ran the report.
        MvcResult res = mvc.perform(post("/wnam/rep_time").session(session).param("period", "12").param("site", site.getId())
                .param("interval", "60")).andReturn();
        List<TimeTrafficInfo> data = (List<TimeTrafficInfo>) data(res);
        assertThat(data.size()).isBetween(12, 13);
        // However the interval rows split the span, their session and sent totals must add back to
        // 2 and 300.
        assertThat(data.stream().mapToInt(TimeTrafficInfo::getSessions).sum()).isEqualTo(2);
        assertThat(data.stream().mapToLong(TimeTrafficInfo::getSent).sum()).isEqualTo(300);
        assertThat(mvc.perform(get("/wnam/rep_time/images/chart.png").session(session)).andReturn().getResponse().getContentType())
                .isEqualTo("image/png");
    }

    @Test
    void apReportTotalsTheAccessPoints() throws Exception {
        MvcResult res = report("/wnam/rep_ap", "period", "12", "site", site.getId());
        Collection<TimeTrafficInfo> data = data(res);
        // Both sessions share one access-point MAC, so there is a single row, and its param2 holds
        // the site address.
        assertThat(data).hasSize(1);
        assertThat(data.iterator().next().getParam2()).isEqualTo(site.getAddress());
        // containsEntry compares with equals, so total_sessions must be a Long and apcount an
        // Integer.
        assertThat(res.getModelAndView().getModel()).containsEntry("total_sessions", 2L).containsEntry("apcount", 1);
    }

    @Test
    void calendarPeriodEndsAtTheEndOfTheLastDayAndABadDateIsShown() throws Exception {
        String today = DateUtils.getDateFormat().format(new Date());
        // Period 0 with explicit dates selects a calendar range; the same day as start and end
        // must cover the whole of today.
        MvcResult res = report("/wnam/rep_site", "period", "0", "start", today, "end", today);
        PeriodReport report = (PeriodReport) res.getModelAndView().getModel().get("report");
        assertThat(report.getEndPeriod()).isEqualTo(today + " 23:59:59");
        assertThat(report.getStartPeriod()).isEqualTo(today + " 00:00:00");

        // An unparsable start date must return an error and no data.
        res = report("/wnam/rep_site", "period", "0", "start", "yesterday", "end", today);
        assertThat(res.getModelAndView().getModel()).containsKey("error").doesNotContainKey("data");
    }

    @Test
    void exportsHtmlAndXls() throws Exception {
        MvcResult html = mvc.perform(get("/wnam/rep_time/html").session(login("admin", "admin"))
                .param("period", "12").param("site", site.getId())).andReturn();
        assertThat(html.getResponse().getContentType()).startsWith("text/html");
        assertThat(html.getResponse().getContentAsString()).contains(site.getAddress()).contains("Отправлено").contains("<img");

        MvcResult xls = mvc.perform(get("/wnam/rep_site/xls").session(login("admin", "admin")).param("period", "12")).andReturn();
        try (HSSFWorkbook book = new HSSFWorkbook(new ByteArrayInputStream(xls.getResponse().getContentAsByteArray()))) {
            boolean found = false;
            // The row for the site is found by its address in column 0, and column 1 must hold its
            // session count of 2. The found flag makes the test fail if no such row exists.
            for (Row row : book.getSheetAt(0)) {
                if (row.getCell(0) != null && site.getAddress().equals(row.getCell(0).toString())) {
                    found = true;
                    assertThat(row.getCell(1).getNumericCellValue()).isEqualTo(2.0);
                }
            }
            assertThat(found).isTrue();
        }

        String csv = mvc.perform(get("/wnam/rep_customer_profiles/csv").session(login("admin", "admin"))
                .param("period", "12").param("site", site.getId()).param("type", "sessions"))
                .andReturn().getResponse().getContentAsString(java.nio.charset.StandardCharsets.UTF_8);
        // The customer's MAC must start a line of the CSV.
        assertThat(csv).contains("Площадка;" + site.getAddress()).contains("\n" + customer.getMac() + ";");
    }

    @Test
    void persistentCustomersCountVisitsSeparatedByTheInterval() throws Exception {
        long now = System.currentTimeMillis();
        // Each session is 10 minutes long. The first runs from 550 to 540 minutes ago, the second
        // from 535 to 525, and the third from 130 to 120.
        session(customer.getMac(), now - 540 * 60000L, 10, 10);
        session(customer.getMac(), now - 525 * 60000L, 10, 10); // starts 5 min after the first ends: same visit
        session(customer.getMac(), now - 120 * 60000L, 10, 10); // 6 h later: a second visit
        // With interval 120 and count 2, the 5-minute gap merges the first two sessions, and the
        // 395-minute gap to the third starts a new visit. The customer thus has two visits and
        // meets the count.
        Collection<CustomerWrapper> data = (Collection<CustomerWrapper>) report("/wnam/rep_customer_persistent", "period", "12",
                "site", site.getId(), "interval", "120", "count", "2").getModelAndView().getModel().get("data");
        // The data() sessions carry other MACs, so only the customer's MAC is listed; its sessions
        // value counts visits, 2, not raw sessions.
        assertThat(data).extracting(CustomerWrapper::getMac).containsExactly(customer.getMac());
        assertThat(data.iterator().next().getSessions()).isEqualTo(2);
    }

    private void counter(String time, int total, int max) throws Exception {
        // The time string is read with the shared date-time format, and the counter spans the
        // 300000 ms (5 minutes) that follow it.
        long start = DateUtils.getDateTimeFormat().parse(time).getTime();
        Counter c = new Counter(null, CounterType.GETPAGE, site.getId(), "h", start, start + 300000L);
        c.setTotal(total);
        c.setMax(max);
        counterManager.update(c);
    }

    @Test
    void countersSumTheFiveMinuteHourAndDaySpans() throws Exception {
        counter("03.03.2011 09:55:00", 4, 2);
        counter("03.03.2011 09:10:00", 6, 5);
        counter("02.03.2011 12:00:00", 10, 1);
        // From 10:00 on 03.03: the five-minute span holds only 09:55, giving total 4. The hour
        // adds 09:10, giving 4 + 6 = 10 with a max of 5. The day also takes in 12:00 on 02.03, 22
        // hours earlier, giving 10 + 10 = 20.
        List<CounterInfo> data = (List<CounterInfo>) report("/wnam/rep_counters", "startDate", "03.03.2011 10:00")
                .getModelAndView().getModel().get("data");
        // get() throws NoSuchElementException if no GETPAGE row is returned.
        CounterInfo info = data.stream().filter(i -> i.getType() == CounterType.GETPAGE).findFirst().get();
        assertThat(info.getFivemin().getTotal()).isEqualTo(4);
        assertThat(info.getHour().getTotal()).isEqualTo(10);
        assertThat(info.getHour().getMax()).isEqualTo(5);
        assertThat(info.getDay().getTotal()).isEqualTo(20);
    }

    @Autowired
    private WebInterfaceUserManager users;

    @Test
    void countersExportKeepsToTheSitesOfTheUser() throws Exception {
        counter("05.05.2011 09:55:00", 7, 3);
        WebInterfaceUser viewer = new WebInterfaceUser("counters-viewer-" + site.getId());
        viewer.setRole(WebInterfaceUser.Role.VIEWER);
        viewer.setEnabled(true);
        // The hash is built from the login and "admin", the password this viewer then logs in with
        // below.
        viewer.setPassword(Utils.printMD5(viewer.getLogin() + ":admin"));
        // The viewer's only allowed area is an id that matches no site, so the test site's counter
        // falls outside it.
        viewer.setAllowedAreas(Collections.singletonList("no-such-site"));
        users.create(viewer);
        String[] csv = new String[2];
        String[] logins = {"admin", viewer.getLogin()};
        for (int i = 0; i < 2; i++) {
            csv[i] = mvc.perform(get("/wnam/rep_counters/csv").session(login(logins[i], "admin")).param("startDate", "05.05.2011 10:00"))
                    .andReturn().getResponse().getContentAsString(StandardCharsets.UTF_8);
        }
        // Admin sees the counter row with total 7 and max 3; the viewer gets the period header but
        // not that row.
        assertThat(csv[0]).contains(";7;3;");
        assertThat(csv[1]).contains("Начало периода;05.05.2011 10:00:00").doesNotContain(";7;3;");
    }

    @SuppressWarnings("unchecked")
    private static Collection<TimeTrafficInfo> data(MvcResult res) {
        return (Collection<TimeTrafficInfo>) res.getModelAndView().getModel().get("data");
    }

    @Autowired
    private SessionReportManager sessionReportManager;

    @Test
    void persistentCustomersWithHiddenMacsLeaveOutSessionsWithoutACustomer() {
        // the sessions of data() carry MACs that no customer record has
        Collection<CustomerWrapper> rows = sessionReportManager.getPersistentCustomers(
                new Date(System.currentTimeMillis() - 3600000L), new Date(), null, 30, 1, true);
        // Every row must have a customer record; allMatch also passes when no rows come back.
        assertThat(rows).allMatch(cw -> cw.getCustomer() != null);
    }
}
