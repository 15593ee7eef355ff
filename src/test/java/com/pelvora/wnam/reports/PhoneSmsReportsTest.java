/*
 * Tests PhoneSmsReportController against three SMS records that each test stores for a new site.
 * The phone matches no country; one record is delivered and confirmed, the other two neither. The
 * tests read the per-site counters, the undelivered-by-country data with its totals row, and the
 * HTML, XLS and CSV exports. Each test adds three such no-country messages. The country-level
 * checks therefore accept three or more, while the site-level checks are exact.
 */
package com.pelvora.wnam.reports;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import com.pelvora.wnam.AccessMethod;
import com.pelvora.wnam.SmsStat;
import com.pelvora.wnam.Site;
import com.pelvora.wnam.documents.SmsDirection;
import com.pelvora.wnam.manager.SiteManager;
import com.pelvora.wnam.manager.SmsStatManager;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collection;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Row;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.test.web.servlet.MvcResult;

/** PhoneSmsReportController: SMS statistics per site, undelivered SMS by country and its exports. */
class PhoneSmsReportsTest extends AbstractReportTest {

    @Autowired
    private SiteManager siteManager;
    @Autowired
    private SmsStatManager smsStatManager;

    private Site site;
    private String phone;

    @BeforeEach
    void data() {
        site = new Site();
        site.setAddress("SMS site " + System.nanoTime());
        site = siteManager.create(site);
        // Up to seven digits from nanoTime follow the +000.
        phone = "+000" + (System.nanoTime() % 10000000); // a prefix of no country
        sms(true, true);
        sms(false, false);
        sms(false, false);
    }

    private void sms(boolean delivered, boolean confirmed) {
        // Every record comes from the same IP and MAC a minute ago, with method SMS and direction
        // SEND; only delivered and confirmed differ.
        SmsStat s = new SmsStat("127.0.0.1", "bb:00:00:00:00:01", phone, System.currentTimeMillis() - 60000L, site.getId(), "1234",
                AccessMethod.SMS, SmsDirection.SEND);
        s.setDelivered(delivered);
        s.setConfirmed(confirmed);
        smsStatManager.create(s);
    }

    @Test
    void pagesRender() {
        String cookie = httpLogin("admin", "admin");
        for (String p : new String[] {"rep_smsstat", "rep_failedphone", "rep_phone", "rep_smslist", "rep_undeliveredsms", "rep_methods"}) {
            // Each page holds a form posting to its own path.
            assertThat(page(cookie, "/wnam/" + p).getBody()).as(p).contains("action=\"" + p + "\"");
        }
        // The phone list page is checked by its link to the CSV export.
        assertThat(page(cookie, "/wnam/rep_phonelist").getBody()).contains("rep_phonelist/csv");
        for (String p : new String[] {"rep_smsstat", "rep_failedphone", "rep_methods"}) {
            assertThat(renderPost("/wnam/" + p, "period", "24", "site", site.getId())).as(p).contains("<table>");
        }
        // Renders with a device count of 2; the output itself is not checked.
        renderPost("/wnam/rep_phone", "period", "24", "devCount", "2");
        // A period of 5 still covers messages a minute old, and the no-country group shows as
        // Undefined.
        assertThat(renderPost("/wnam/rep_undeliveredsms", "period", "5")).contains("Undefined");
    }

    @Test
    void smsStatCountsSentDeliveredAndConfirmedPerSite() throws Exception {
        MvcResult res = mvc.perform(post("/wnam/rep_smsstat").session(login("admin", "admin"))
                .param("period", "24").param("site", site.getId()).param("expand_by", "site")).andReturn();
        @SuppressWarnings("unchecked")
        Collection<SmsStatInfo> data = (Collection<SmsStatInfo>) res.getModelAndView().getModel().get("data");
        SmsStatInfo row = data.stream().filter(i -> i.getPeriod().endsWith(site.getAddress())).findFirst().get();
        // 3 sent, 1 delivered and 1 confirmed, from the three records stored in data().
        assertThat(row.getSent()).isEqualTo(3);
        assertThat(row.getDelivered()).isEqualTo(1);
        assertThat(row.getConfirmed()).isEqualTo(1);
    }

    @Test
    void undeliveredSmsAppendsTheTotalsAndExports() throws Exception {
        MvcResult res = mvc.perform(post("/wnam/rep_undeliveredsms").session(login("admin", "admin"))
                .param("period", "5").param("countryLimit", "25").param("undeliveredLimit", "20")).andReturn();
        UndeliveredSmsData data = (UndeliveredSmsData) res.getModelAndView().getModel().get("data");
        // The last list entry is the totals object itself, as isSameAs checks identity.
        assertThat(data.getCountries().get(data.getCountries().size() - 1)).isSameAs(data.getTotalCountries());
        // numbers of no known country are one group
        assertThat(data.getCountries()).anyMatch(c -> c.getOperator().equals("Undefined") && c.getSent() >= 3);

        // Each export is a GET in a fresh session with the same period.
        String html = mvc.perform(get("/wnam/rep_undeliveredsms/html").session(login("admin", "admin")).param("period", "5"))
                .andReturn().getResponse().getContentAsString(StandardCharsets.UTF_8);
        assertThat(html).contains("Оператор/страна").contains("Undefined").contains("Всего");

        byte[] xls = mvc.perform(get("/wnam/rep_undeliveredsms/xls").session(login("admin", "admin")).param("period", "5"))
                .andReturn().getResponse().getContentAsByteArray();
        try (HSSFWorkbook book = new HSSFWorkbook(new ByteArrayInputStream(xls))) {
            // The sheet's last row is the total, and its column 1 holds the sent count.
            Row last = book.getSheetAt(0).getRow(book.getSheetAt(0).getLastRowNum());
            assertThat(last.getCell(0).toString()).isEqualTo("Всего");
            assertThat(last.getCell(1).getNumericCellValue()).isGreaterThanOrEqualTo(3.0);
        }

        String csv = mvc.perform(get("/wnam/rep_undeliveredsms/csv").session(login("admin", "admin")).param("period", "5"))
                .andReturn().getResponse().getContentAsString(StandardCharsets.UTF_8);
        // The CSV uses semicolons as separators.
        assertThat(csv).contains("Оператор/страна;Отправлено;Доставлено;Подтверждено");
    }

    @Test
    void smsListCsvHoldsTheSiteMessages() throws Exception {
        String csv = mvc.perform(get("/wnam/rep_smslist/csv").session(login("admin", "admin")).param("period", "24").param("site", site.getId()))
                .andReturn().getResponse().getContentAsString(StandardCharsets.UTF_8);
        assertThat(csv).contains("Площадка;" + site.getAddress());
        // The phone occurs once for each of the three messages stored for this site.
        assertThat(org.springframework.util.StringUtils.countOccurrencesOf(csv, phone)).isEqualTo(3);
    }
}
