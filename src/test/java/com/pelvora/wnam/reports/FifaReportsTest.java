/*
 * Exercises FifaReportsController: the real-time JSON endpoint, the chart POST that enables its
 * exports, and the final report with country and operator filters. Each test makes a site and
 * stores counters and customer events at fixed times on one day through the managers. It then asks
 * for that day and checks the match found, the device counts or the exports. Exports depend on
 * call order: the chart must be posted in a session before that session's html or xls export can
 * run.
 */
package com.pelvora.wnam.reports;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.pelvora.wnam.Site;
import com.pelvora.wnam.WnamContextTest;
import com.pelvora.wnam.documents.Counter;
import com.pelvora.wnam.documents.CounterType;
import com.pelvora.wnam.documents.CustomerEvent;
import com.pelvora.wnam.documents.NotificationType;
import com.pelvora.wnam.manager.CounterManager;
import com.pelvora.wnam.manager.CustomerEventManager;
import com.pelvora.wnam.manager.PhoneNumbersManager;
import com.pelvora.wnam.manager.SiteManager;
import com.pelvora.wnam.reports.fiffa.TotalEventInfo;
import com.pelvora.wnam.utils.DateUtils;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.mock.web.MockHttpSession;

/** FifaReportsController: the real-time page (matches from fifa.properties, counters, devices), its export, and the final report's filters. */
class FifaReportsTest extends WnamContextTest {

    /**
     * A base64 PNG data URI sent as the chart image that the exports embed.
     */
    private static final String PNG = "data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg==";

    @Autowired
    private SiteManager siteManager;
    @Autowired
    private CounterManager counterManager;
    @Autowired
    private CustomerEventManager customerEventManager;
    @Autowired
    private PhoneNumbersManager phoneNumbersManager;

    private Site site;

    @BeforeEach
    void data() throws Exception {
        site = new Site();
        // nanoTime in the address gives each test its own site, so the counts cover only this
        // test's events.
        site.setAddress("FIFA site " + System.nanoTime());
        site.setComment("");
        site.setAssigned_subnet("");
        site.setEnabled(true);
        site = siteManager.create(site);
    }

    private long at(String time) throws Exception {
        // Every time falls on the same day, the day whose match the real-time report finds; the
        // pattern comes from DateUtils.
        return DateUtils.getDateTimeFormat().parse("15.07.2018 " + time).getTime();
    }

    /**
     * Stores one event at 12:41 on the test site for the MAC ending in n. n must be a single digit
     * to keep six two-digit octets.
     */
    private void event(int n, String phone, NotificationType type) throws Exception {
        // CustomerEventManager.create stores nothing (the program turned event logging off); update() stores
        customerEventManager.update(new CustomerEvent("f1:00:00:00:00:0" + n, phone, at("12:41:00"), type, site.getId()));
    }

    private String realTime(MockHttpSession session, String start, String end) throws Exception {
        // Period 0 with explicit start and end on the test day, limited to this site; returns the
        // raw JSON text.
        return mvc.perform(post("/wnam/rep_fifa").session(session).contentType(MediaType.APPLICATION_JSON)
                .content("{\"period\":0,\"start\":\"15.07.2018 " + start + "\",\"end\":\"15.07.2018 " + end + "\",\"sites\":[\"" + site.getId() + "\"]}"))
                .andReturn().getResponse().getContentAsString(StandardCharsets.UTF_8);
    }

    @Test
    void pagesRender() {
        String cookie = httpLogin("admin", "admin");
        assertThat(page(cookie, "/wnam/rep_fifa").getBody()).contains("Стадион «Лужники»: подключения в реальном времени");
        // The final page lists countries as select options.
        assertThat(page(cookie, "/wnam/rep_fifa_final").getBody()).contains("action=\"rep_fifa_final\"").contains("<option >Узбекистан</option>");
    }

    @Test
    void realTimeFindsTheMatchCountsDevicesAndExports() throws Exception {
        // A connected-devices counter for 12:55 to 13:00 with total 7, which the response reports
        // as current wifi.
        Counter wifi = new Counter(null, CounterType.WLAN_CONNECTED, site.getId(), "h", at("12:55:00"), at("13:00:00"));
        wifi.setTotal(7);
        counterManager.update(wifi);
        // Two MACs get FIFA_531 and one of them also FIFA_5319, so total wifi counts 2 and total
        // internet counts 1.
        event(1, "", NotificationType.FIFA_531);
        event(2, "", NotificationType.FIFA_531);
        event(1, "", NotificationType.FIFA_5319);

        MockHttpSession session = login("admin", "admin");
        mvc.perform(get("/wnam/rep_fifa").session(session)); // the page reads fifa.properties
        // No chart has been posted in this session yet, and the html export answers 500.
        assertThat(mvc.perform(get("/wnam/rep_fifa/html").session(session)).andReturn().getResponse().getStatus()).isEqualTo(500);
        // 12:30 to 13:00 covers the 12:41 events and the counter.
        String json = realTime(session, "12:30:00", "13:00:00");
        JsonNode res = new ObjectMapper().readTree(json);
        assertThat(res.at("/match/teams").asText()).isEqualTo("Франция - Хорватия");
        assertThat(res.at("/total/wifi").asInt()).isEqualTo(2);
        assertThat(res.at("/total/internet").asInt()).isEqualTo(1);
        assertThat(res.at("/current/wifi").asInt()).isEqualTo(7);
        // 01:00-02:00 is before the 12:00 match (a 12-hour clock would read 12:00 as 00:00)
        assertThat(realTime(login("admin", "admin"), "01:00:00", "02:00:00")).contains("\"match\":null");

        MockHttpSession chartSession = login("admin", "admin");
        // Sends the real-time JSON back with a "chart" field holding PNG inserted right after the
        // first brace, which lets this session export.
        mvc.perform(post("/wnam/rep_fifa/chart").session(chartSession).contentType(MediaType.APPLICATION_JSON)
                .content(json.replaceFirst("\\{", "{\"chart\":\"" + PNG + "\",")));
        String html = mvc.perform(get("/wnam/rep_fifa/html").session(chartSession)).andReturn().getResponse().getContentAsString(StandardCharsets.UTF_8);
        assertThat(html).contains("Стадион «Лужники»").contains("Франция - Хорватия").contains(site.getAddress()).contains("<img src=\"data:image/png");
    }

    private MockHttpSession chartSession(String json) throws Exception {
        // Logs in, posts the given JSON with the PNG chart added as its first field, and returns
        // the session ready to export.
        MockHttpSession session = login("admin", "admin");
        mvc.perform(post("/wnam/rep_fifa/chart").session(session).contentType(MediaType.APPLICATION_JSON)
                .content(json.replaceFirst("\\{", "{\"chart\":\"" + PNG + "\",")));
        return session;
    }

    @Test
    void finalExportHoldsEverySheetInHtmlAndXls() throws Exception {
        event(1, "", NotificationType.FIFA_531);
        event(2, "", NotificationType.FIFA_531);
        String json = realTime(login("admin", "admin"), "12:30:00", "13:00:00");

        // Each export gets a chart session of its own.
        String html = mvc.perform(get("/wnam/rep_fifa_final/all/html").session(chartSession(json)))
                .andReturn().getResponse().getContentAsString(StandardCharsets.UTF_8);
        assertThat(html).contains("итоговый отчёт", "подключения в реальном времени", "Трафик по времени", "Трафик по площадкам",
                "Производители и ОС устройств", "Распределение сессий по длительности", "Распределение трафика", "Операторы связи",
                site.getAddress());

        byte[] xls = mvc.perform(get("/wnam/rep_fifa_final/all/xls").session(chartSession(json))).andReturn().getResponse().getContentAsByteArray();
        try (Workbook wb = WorkbookFactory.create(new ByteArrayInputStream(xls))) {
            // Eight sheets, as many as the section titles checked in the HTML; WorkbookFactory
            // detects the file format itself.
            assertThat(wb.getNumberOfSheets()).isEqualTo(8);
            Sheet sheet = wb.getSheetAt(0);
            // Stays -1 if no row carries the FIFA_531 label, so the assertion then fails.
            double wifi = -1;
            for (Row row : sheet) {
                // Column 1 holds the event label and column 2 its count; rows without cell 1 are
                // skipped.
                if (row.getCell(1) != null && NotificationType.FIFA_531.getLabel().equals(row.getCell(1).toString())) {
                    wifi = row.getCell(2).getNumericCellValue();
                }
            }
            assertThat(wifi).isEqualTo(2); // two devices connected in the match's period at this site
        }
    }

    private List<TotalEventInfo> fin(String... params) throws Exception {
        org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder req = post("/wnam/rep_fifa_final")
                .session(login("admin", "admin")).param("period", "0").param("start", "15.07.2018 12:00:00")
                .param("end", "15.07.2018 14:00:00").param("sites", site.getId());
        for (int i = 0; i < params.length; i += 2) {
            req.param(params[i], params[i + 1]);
        }
        return (List<TotalEventInfo>) mvc.perform(req).andReturn().getModelAndView().getModel().get("data");
    }

    private long count(List<TotalEventInfo> data, NotificationType type) {
        // Takes the first entry of the given type; if there is none, get() throws
        // NoSuchElementException.
        return data.stream().filter(t -> t.getType() == type).findFirst().get().getCount();
    }

    @Test
    void finalReportCountsDevicesPerEventAndFiltersByCountryAndOperator() throws Exception {
        // The country and operator filters need the phone ranges, so this waits for their
        // background load in the same way as DataResourcesTest.
        for (int i = 0; i < 100 && phoneNumbersManager.getRegions().isEmpty(); i++) {
            Thread.sleep(200);
        }
        // One number each from Беларусь (375), Россия (7916) and Казахстан (7701), so three
        // devices get FIFA_531.
        event(1, "375292123456", NotificationType.FIFA_531);
        event(2, "79161234567", NotificationType.FIFA_531);
        event(3, "77011234567", NotificationType.FIFA_531);
        // The 375 phone also gets FIFA_5317 on two devices.
        event(1, "375292123456", NotificationType.FIFA_5317);
        event(2, "375292123456", NotificationType.FIFA_5317);

        List<TotalEventInfo> all = fin();
        assertThat(count(all, NotificationType.FIFA_531)).isEqualTo(3);
        assertThat(count(all, NotificationType.FIFA_53232)).isEqualTo(1); // one phone activated two devices
        assertThat(count(fin("filter", "country", "country", "Беларусь"), NotificationType.FIFA_531)).isEqualTo(1);
        // Russia is code 7 without Kazakhstan's 76/77
        assertThat(count(fin("filter", "country", "country", "Россия"), NotificationType.FIFA_531)).isEqualTo(1);
        // Region and operator are matched by the names the phone data uses.
        assertThat(count(fin("filter", "operator", "region", "Республика Беларусь", "operator", "МТС"), NotificationType.FIFA_531)).isEqualTo(1);
        // Returns the region's operator names as JSON strings.
        assertThat(mvc.perform(get("/wnam/rep_fifa_final/operators").session(login("admin", "admin")).param("region", "Республика Беларусь"))
                .andReturn().getResponse().getContentAsString(StandardCharsets.UTF_8)).contains("\"МТС\"", "\"Velcom\"");
    }

    @Test
    void aMonthLongPeriodStartsAMonthBeforeItsEnd() throws Exception {
        // 44640 minutes is 31 days of 1440 minutes, sent with no start or end.
        String json = mvc.perform(post("/wnam/rep_fifa").session(login("admin", "admin")).contentType(MediaType.APPLICATION_JSON)
                .content("{\"period\":44640,\"sites\":[\"" + site.getId() + "\"]}"))
                .andReturn().getResponse().getContentAsString(StandardCharsets.UTF_8);
        JsonNode res = new ObjectMapper().readTree(json);
        // The times come back in ms: 44640 * 60 * 1000 = 2,678,400,000.
        assertThat(res.at("/endTime").asLong() - res.at("/startTime").asLong()).isEqualTo(44640L * 60 * 1000);
    }
}
