/*
 * Drives the DIT report pages of MskDitReportsController through MockMvc. Each test works on
 * sessions, access points and stat rows it creates for one new site. The site is built in data(),
 * and the test stores its rows through the managers. It then posts a report and reads the Spring
 * model, or fetches a chart, HTML, XLS or JSON export and checks its text. A report POST and the
 * chart it draws share one MockHttpSession, because the chart is served only to the session that
 * produced it; other requests log in anew. The tag suffix keeps this test's names and MACs apart
 * from rows other tests store.
 */
package com.pelvora.wnam.reports;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import com.pelvora.wnam.Session;
import com.pelvora.wnam.Site;
import com.pelvora.wnam.WirelessAccessPoint;
import com.pelvora.wnam.WnamContextTest;
import com.pelvora.wnam.documents.Units;
import com.pelvora.wnam.manager.SiteManager;
import com.pelvora.wnam.manager.WirelessAccessPointManager;
import com.pelvora.wnam.manager.sessions.SessionManager;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.test.web.servlet.MvcResult;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;
import org.springframework.util.StreamUtils;

/** MskDitReportsController: the DIT report pages, their charts and exports, and the availability report on PostgreSQL. */
class DitReportsTest extends WnamContextTest {

    @Autowired
    private SiteManager siteManager;
    @Autowired
    private SessionManager sessionManager;
    @Autowired
    private WirelessAccessPointManager wapManager;
    @Autowired
    private NamedParameterJdbcTemplate jdbc;

    private Site site;
    /**
     * Six hex digits from the low 24 bits of System.nanoTime(); for example, 0x0a1b2c gives
     * "0a1b2c". It is computed per test instance and goes into the site address and into every MAC
     * built by mac().
     */
    private final String tag = String.format("%06x", System.nanoTime() & 0xffffff);

    @BeforeEach
    void data() {
        // A new enabled site for each test; every report request filters by its id, so only this
        // test's sessions are counted.
        site = new Site();
        site.setAddress("DIT site " + tag);
        site.setComment("");
        site.setAssigned_subnet("");
        site.setEnabled(true);
        site = siteManager.create(site);
    }

    private String mac(int n) {
        // Splits the tag into three octets and puts n in the last one: with tag "0a1b2c",
        // mac(0xa1) is "d1:0a:1b:2c:00:a1". An n above 0xff would print more than two digits.
        return String.format("d1:%s:%s:%s:00:%02x", tag.substring(0, 2), tag.substring(2, 4), tag.substring(4, 6), n);
    }

    private void session(String mac, String apMac, long end, long received, boolean fresh) {
        // One session of 600000 ms ending at end, with sent set to a tenth of received by integer
        // division (5000 gives 500). fresh counts it as a new customer, and an empty apMac ties it
        // to no point.
        Session s = new Session();
        s.setMac(mac);
        s.setCustomerId("dit-" + mac);
        s.setStartTime(end - 600000L);
        s.setEndTime(end);
        s.setReceived(received);
        s.setSent(received / 10);
        s.setFresh(fresh);
        s.setSiteId(site.getId());
        s.setAp_mac(apMac);
        sessionManager.create(s);
    }

    private WirelessAccessPoint ap(String mac, String name) {
        // An enabled point on the test site; the per-point reports show its name.
        WirelessAccessPoint wap = new WirelessAccessPoint();
        wap.setMac(mac);
        wap.setName(name);
        wap.setSiteId(site.getId());
        wap.setEnabled(true);
        return wapManager.create(wap);
    }

    /** Each POST in a fresh login session: ReportFilter drops a second report POST within a second. */
    private MvcResult report(MockHttpSession session, String path, String... params) throws Exception {
        MockHttpServletRequestBuilder req = post(path).session(session != null ? session : login("admin", "admin"))
                .param("site", site.getId()).param("period", "12").param("interval", "60");
        // Site, period 12 and interval 60 are always sent, and a null session means a fresh admin
        // login. The extra params come in name/value pairs, so an odd count throws
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < params.length; i += 2) {
            req.param(params[i], params[i + 1]);
        }
        return mvc.perform(req).andReturn();
    }

    private Map<String, Object> model(String path, String... params) throws Exception {
        // Posts in a fresh session and returns the model the controller put into its ModelAndView.
        return report(null, path, params).getModelAndView().getModel();
    }

    private String export(String path) throws Exception {
        // Exports are GETs in their own login with the same site, period and interval, plus
        // type=ap. The body is decoded as UTF-8 so that the Cyrillic labels compare as text.
        return mvc.perform(get(path).session(login("admin", "admin")).param("site", site.getId()).param("period", "12")
                .param("interval", "60").param("type", "ap")).andReturn().getResponse().getContentAsString(StandardCharsets.UTF_8);
    }

    @Test
    void pagesRender() {
        String cookie = httpLogin("admin", "admin");
        for (String p : new String[] {"rep_dit_cust", "rep_dit_custbyphone", "rep_dit_custbyap", "rep_dit_aa", "rep_dit_sesslength",
                "rep_dit_vol_all", "rep_dit_vol_ap", "rep_dit_vol_avg", "rep_dit_speed_all", "rep_dit_speed_ap", "rep_dit_speed_avg",
                "rep_dit_ap", "rep_dit_consolidated1", "rep_dit_mapcust"}) {
            // Each page must hold a form posting to its own path and the DIT report title.
            assertThat(page(cookie, "/wnam/" + p).getBody()).as(p).contains("action=\"" + p + "\"").contains("Отчёты ДИТ:");
        }
        // The map page is checked only by its heading, not by a form action.
        assertThat(page(cookie, "/wnam/rep_dit_mapap").getBody()).contains("Карта активных клиентов");
    }

    @Test
    void customerReportCountsNewKnownAndUniqueMacsAndExports() throws Exception {
        long now = System.currentTimeMillis();
        // A fresh, then known again, and B known: new 1, known 2, unique 2
        session(mac(1), "", now - 1800000L, 0, true);
        session(mac(1), "", now - 1200000L, 0, false);
        session(mac(2), "", now - 900000L, 0, false);
        MockHttpSession http = login("admin", "admin");
        Map<String, Object> model = report(http, "/wnam/rep_dit_cust", "type", "chart").getModelAndView().getModel();
        // Unique counts distinct MACs (2), new the one fresh session and known the other two;
        // uniqueCustomers is an Integer while the other two are Long.
        assertThat(model).containsEntry("newCustomers", 1L).containsEntry("oldCustomers", 2L).containsEntry("uniqueCustomers", 2);
        // Read in the same session as the POST, where the report left its chart image.
        MockHttpServletResponse chart = mvc.perform(get("/wnam/rep_dit_cust/images/chart.png").session(http)).andReturn().getResponse();
        assertThat(chart.getContentType()).isEqualTo("image/png");
        // A fresh session holds no chart, so the same URL answers 404.
        assertThat(mvc.perform(get("/wnam/rep_dit_cust/images/chart.png").session(login("admin", "admin")))
                .andReturn().getResponse().getStatus()).isEqualTo(404);
        assertThat(export("/wnam/rep_dit_cust/html")).contains("DIT site " + tag).contains("<td>Уникальные</td><td align=\"right\">2</td>");
    }

    @Test
    void chartReportsDrawTheirChartAndExport() throws Exception {
        // One fresh session of 5000 bytes twenty minutes ago gives each chart some data.
        session(mac(1), "", System.currentTimeMillis() - 1200000L, 5000, true);
        for (String p : new String[] {"rep_dit_custbyphone", "rep_dit_aa", "rep_dit_sesslength", "rep_dit_vol_all", "rep_dit_vol_avg",
                "rep_dit_speed_all", "rep_dit_speed_avg", "rep_dit_speed_ap"}) {
            // Each report gets its own login, so the chart fetched next is the one that report
            // drew.
            MockHttpSession http = login("admin", "admin");
            report(http, "/wnam/" + p, "type", "chart", "apMac", "");
            assertThat(mvc.perform(get("/wnam/" + p + "/images/chart.png").session(http)).andReturn().getResponse().getContentType())
                    .as(p).isEqualTo("image/png");
            // The per-point speed report is checked by its chart only.
            if (!p.equals("rep_dit_speed_ap")) {
                assertThat(export("/wnam/" + p + "/html")).as(p).contains("data:image/png;base64,");
            }
        }
        // This export is fetched without interval or type. HSSFWorkbook reads the binary .xls
        // format, and row 1, cell 1 of the first sheet carries the site address.
        byte[] xls = mvc.perform(get("/wnam/rep_dit_vol_all/xls").session(login("admin", "admin")).param("site", site.getId())
                .param("period", "12")).andReturn().getResponse().getContentAsByteArray();
        try (HSSFWorkbook book = new HSSFWorkbook(new java.io.ByteArrayInputStream(xls))) {
            assertThat(book.getSheetAt(0).getRow(1).getCell(1).getStringCellValue()).contains("DIT site " + tag);
        }
    }

    @Test
    void accessPointReportsShareCustomersAndTrafficAmongThePoints() throws Exception {
        // mac(1) later connects to both points, while mac(2) connects only to the first.
        ap(mac(0xa1), "AP1 " + tag);
        ap(mac(0xa2), "AP2 " + tag);
        long now = System.currentTimeMillis();
        session(mac(1), mac(0xa1), now - 1800000L, 1000, false);
        session(mac(2), mac(0xa1), now - 1700000L, 2000, false);
        session(mac(1), mac(0xa2), now - 1600000L, 4000, false);
        // Customers per point count distinct MACs: AP1 has mac(1) and mac(2), AP2 has mac(1). That
        // makes 3 in all, so 2 of 3 gives 66.67 and 1 of 3 gives 33.33, each to two places.
        List<ApCustomerCount> byAp = (List<ApCustomerCount>) model("/wnam/rep_dit_custbyap", "type", "table").get("data");
        assertThat(byAp).extracting(ApCustomerCount::getApName, ApCustomerCount::getCustomerCount, ApCustomerCount::getPercent)
                .containsExactly(org.assertj.core.groups.Tuple.tuple("AP1 " + tag, 2, 66.67), org.assertj.core.groups.Tuple.tuple("AP2 " + tag, 1, 33.33));

        // Received bytes add up per point: 1000 + 2000 = 3000 for AP1 and 4000 for AP2, each with
        // the site address as its site name.
        List<ApTraffic> traffic = (List<ApTraffic>) model("/wnam/rep_dit_vol_ap", "type", "table").get("data");
        assertThat(traffic).extracting(ApTraffic::getApName, ApTraffic::getReceived, ApTraffic::getSiteName)
                .containsExactly(org.assertj.core.groups.Tuple.tuple("AP1 " + tag, 3000L, site.getAddress()),
                        org.assertj.core.groups.Tuple.tuple("AP2 " + tag, 4000L, site.getAddress()));
        // bytes would need unit B, but the admin's unit (MB) is the floor
        assertThat(traffic.get(0).getUnit()).isEqualTo(Units.MB);
        assertThat(export("/wnam/rep_dit_custbyap/html")).contains("AP1 " + tag).contains("66.67");
    }

    @Test
    void speedAndVolumeAveragesFollowTheirRules() throws Exception {
        // Ends a minute ago, so both sessions fall into the same, latest bucket.
        long end = System.currentTimeMillis() - 60000L;
        session(mac(1), "", end, 300_000_000L, true);
        session(mac(2), "", end, 150_000_000L, true);
        // one hourly bucket holds 450 MB (decimal): 450e6 * 8 / 1e6 / 3600 s = 1.0 Mbit/s; the other buckets are empty
        Map<String, Object> speed = model("/wnam/rep_dit_speed_all", "type", "chart");
        // Both values come back as Double. The bucket speed uses decimal units, unlike the binary
        // megabytes of the volume average below: 225,000,000 / 1,048,576 = 214.5767, kept to three
        // places.
        assertThat(speed).containsEntry("maxReceived", 1.0).containsEntry("minReceived", 0.0);
        // average per session: 225,000,000 bytes = 214.577 MB
        assertThat(model("/wnam/rep_dit_vol_avg", "type", "chart")).containsEntry("avgReceived", 214.577);
        // consolidated: one row per 24 h from the start; 2 devices, both new, 600 s sessions
        List<MskDitConsolidatedItem> days = (List<MskDitConsolidatedItem>) model("/wnam/rep_dit_consolidated1", "type", "table").get("data");
        // Sums over all rows because the sessions may fall into either 24-hour row. Each session
        // lasts 600 s as session() sets it, so the largest daily average is 600.
        assertThat(days.stream().mapToInt(MskDitConsolidatedItem::getTotalCust).sum()).isEqualTo(2);
        assertThat(days.stream().mapToInt(MskDitConsolidatedItem::getNewCust).sum()).isEqualTo(2);
        assertThat(days.stream().mapToInt(MskDitConsolidatedItem::getAvgSessionLen).max().getAsInt()).isEqualTo(600);
    }

    @Test
    void availabilityReportReadsTheStatTable() throws Exception {
        try (InputStream in = getClass().getResourceAsStream("/stat.sql")) {
            // Runs the stat.sql script from the test classpath as one JDBC statement before any
            // rows are added.
            jdbc.getJdbcTemplate().execute(StreamUtils.copyToString(in, StandardCharsets.UTF_8));
        }
        String weak = mac(0xb1);
        String good = mac(0xb2);
        ap(weak, "Weak " + tag);
        ap(good, "Good " + tag);
        // ts is computed by the database as now() minus :min minutes, so the rows are placed by
        // the database clock.
        String insert = "insert into stat (mac, name, ts, status) values (:mac, :name, now() - :min * interval '1 minute', :status)";
        int[] weakStatus = {1, 1, 0, 1};
        // Four rounds. Weak gets rows 40, 35, 30 and 25 minutes old with statuses 1, 1, 0 and 1;
        // Good gets rows a minute newer each round, all with status 1.
        for (int i = 0; i < weakStatus.length; i++) {
            jdbc.update(insert, new MapSqlParameterSource("mac", weak).addValue("name", "Weak " + tag).addValue("min", 40 - 5 * i)
                    .addValue("status", weakStatus[i]));
            jdbc.update(insert, new MapSqlParameterSource("mac", good).addValue("name", "Good " + tag).addValue("min", 39 - 5 * i)
                    .addValue("status", 1));
        }
        try {
            // Type "ap" lists the site's points, and the assertion expects Good before Weak.
            Map<String, Object> model = model("/wnam/rep_dit_ap", "type", "ap");
            List<ApAvailabilityCount> data = (List<ApAvailabilityCount>) model.get("data");
            assertThat(data).extracting(ApAvailabilityCount::getApName).containsExactly("Good " + tag, "Weak " + tag);
            ApAvailabilityCount w = data.get(1);
            // 3 of 4 samples online: 75 %, 4 * 300 s * 75 % = 15 min online, 5 min offline
            assertThat(w.getAvailability()).isEqualTo(75);
            assertThat(w.getOnline()).isEqualTo("0 ч 15 м");
            assertThat(w.getOffline()).isEqualTo("0 ч 5 м");
            assertThat(w.getSiteName()).isEqualTo(site.getAddress());
            // only the problem ones: the point online now and always available is left out
            List<ApAvailabilityCount> problems = (List<ApAvailabilityCount>) model("/wnam/rep_dit_ap", "type", "ap,yes").get("data");
            // "ap,yes" adds the problem filter. Weak stays because one sample was 0, even though
            // its latest sample is online.
            assertThat(problems).extracting(ApAvailabilityCount::getApName).containsExactly("Weak " + tag);

            // the point's own rows within the times asked: the last hour has all 4, the last 32 minutes 2
            long now = System.currentTimeMillis();
            for (int minutes : new int[] {60, 32}) {
                // Takes the point MAC and a window in epoch milliseconds; the window is built on
                // the JVM clock while the rows used the database clock.
                String json = mvc.perform(get("/wnam/rep_dit_ap/info").session(login("admin", "admin")).param("mac", weak)
                        .param("startTime", String.valueOf(now - minutes * 60000L)).param("endTime", String.valueOf(now)))
                        .andReturn().getResponse().getContentAsString();
                // Splitting the JSON on the "apMac" key gives one piece more than the number of
                // rows, hence 5 and 3.
                assertThat(json.split("\"apMac\"")).hasSize(minutes == 60 ? 5 : 3);
            }
            assertThat(export("/wnam/rep_dit_ap/html")).contains("Weak " + tag).contains("0 ч 15 м");
        } finally {
            // Runs even when an assertion fails, so no samples for these two MACs stay in stat.
            jdbc.update("delete from stat where mac in (:macs)", new MapSqlParameterSource("macs", java.util.Arrays.asList(weak, good)));
        }
    }
}
