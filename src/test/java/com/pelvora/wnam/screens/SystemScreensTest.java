/*
 * Exercises the system pages (licence, database cleanup and settings, error-load check, audit,
 * logs, radiusd and fill-db) through MockMvc as a logged-in admin. Each test checks the page's
 * answer and then, where something is stored, reads it back through a manager or service. Settings
 * that other tests depend on (autocleanup values, log filter, radiusd state) are set back after
 * being changed. DateUtilsHolder turns dates into milliseconds with the application's date format
 * so that stored customers fall inside or outside a posted range.
 */
package com.pelvora.wnam.screens;

import static org.hamcrest.Matchers.containsString;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.redirectedUrl;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.pelvora.wnam.Customer;
import com.pelvora.wnam.Settings;
import com.pelvora.wnam.WnamContextTest;
import com.pelvora.wnam.documents.Audit;
import com.pelvora.wnam.manager.AuditManager;
import com.pelvora.wnam.manager.CustomerManager;
import com.pelvora.wnam.manager.SettingsManager;
import com.pelvora.wnam.manager.licenses.LicenseManager;
import com.pelvora.wnam.services.WnamRadiusService;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.mock.web.MockHttpSession;

/** Licence, database, error-load, audit, logs, radiusd and fill-db pages. */
class SystemScreensTest extends WnamContextTest {

    @Autowired
    private LicenseManager licenseManager;
    @Autowired
    private CustomerManager customers;
    @Autowired
    private SettingsManager settingsManager;
    @Autowired
    private AuditManager audit;
    @Autowired
    private WnamRadiusService radius;

    @Test
    void licencePageSaysThereIsNoLicenceAndAShortKeyIsRefused() throws Exception {
        MockHttpSession s = login("admin", "admin");
        // No licence is installed in the test context, so the licence page, fetched through a
        // separate HTTP login, shows the no-licence text.
        assertTrue(page(httpLogin("admin", "admin"), "/wnam/licenses").getBody().contains("Лицензия не найдена"));
        // A four-character master key is rejected, and the licence manager stays invalid
        // afterwards.
        mvc.perform(post("/wnam/licenses").session(s).param("masterkey", "ABCD")).andExpect(content().string(containsString("Invalid license key")));
        assertFalse(licenseManager.isValid());
    }

    @Test
    void databaseDeletesTheChosenDataOfAPeriod() throws Exception {
        MockHttpSession s = login("admin", "admin");
        // "all" with no kind of data chosen is refused before anything is deleted.
        mvc.perform(post("/wnam/database").session(s).param("toDelete", "all")).andExpect(content().string(containsString("Не выбраны данные для удаления")));
        // Customers are chosen, but "fromto" without start and end dates is refused.
        mvc.perform(post("/wnam/database").session(s).param("customers", "true").param("toDelete", "fromto"))
                .andExpect(content().string(containsString("Не выбран диапазон удаления")));
        Customer old = new Customer();
        old.setMac("66:66:66:DB:00:01");
        // 10.01.2001 is parsed in the format the page posts, so it falls inside the
        // 01.01.2001–31.01.2001 range below, while the customer created now falls outside it.
        old.setCreateDate(DateUtilsHolder.millis("10.01.2001"));
        old = customers.create(old);
        Customer now = new Customer();
        now.setMac("66:66:66:DB:00:02");
        now.setCreateDate(System.currentTimeMillis());
        now = customers.create(now);
        mvc.perform(post("/wnam/database").session(s).param("customers", "true").param("toDelete", "fromto")
                .param("startDate", "01.01.2001").param("endDate", "31.01.2001")).andExpect(status().isOk());
        // Only the customer created inside the range is removed.
        assertNull(customers.find(old.getId()));
        assertNotNull(customers.find(now.getId()));

        Settings was = settingsManager.find();
        // The three current values are kept as strings so that the finally block can post them
        // back.
        String[] prev = {String.valueOf(was.getAutoclean()), String.valueOf(was.getNoauthlog()), String.valueOf(was.getNoadlog())};
        try {
            // A successful save answers with a redirect to "database"; the values are then stored
            // as strings.
            mvc.perform(post("/wnam/autocleanup").session(s).param("autoclean", "30").param("noauthlog", "on"))
                    .andExpect(redirectedUrl("database"));
            assertEquals("30", settingsManager.find().getAutoclean());
            assertEquals("on", settingsManager.find().getNoauthlog());
        } finally {
            // the cleanup task and the request logs of the other tests go on as before
            mvc.perform(post("/wnam/autocleanup").session(s).param("autoclean", prev[0])
                    .param("noauthlog", prev[1]).param("noadlog", prev[2]));
        }
        // Saving the common base settings succeeds with this URL, and only the sync time is read
        // back.
        mvc.perform(post("/wnam/commonbase").session(s).param("url", "http://127.0.0.1:9/cb").param("syncTime", "03:00")).andExpect(status().isOk());
        assertEquals("03:00", settingsManager.find().getCommonbaseSettings().getSyncTime());
        // The cache flush answers with its confirmation text.
        mvc.perform(post("/wnam/database/flushcache").session(s)).andExpect(content().string(containsString("Cache flushed")));
    }

    @Test
    void errorLoadChecksTheStoreButCannotReloadWithoutAManager() throws Exception {
        // mongo answers the ping; the reload through the container's manager application needs admin_user, unset here
        mvc.perform(post("/wnam/err/check_connection").session(login("admin", "admin")))
                .andExpect(status().isInternalServerError()).andExpect(content().string("fail"));
    }

    @Test
    void auditRecordsAreFilteredAndShown() throws Exception {
        MockHttpSession s = login("admin", "admin");
        // Saving the phone list is expected to leave an audit record of type Settings.
        mvc.perform(post("/wnam/settings/phones").session(s).param("phoneNumbers", "74950000066"));
        // Of the first 1000 Settings records, those with a non-null new object are kept and reduce
        // takes the last of them; get() throws if there is none.
        Audit a = audit.findLike(java.util.Collections.singletonMap("objType", "Settings"), org.springframework.data.domain.PageRequest.of(0, 1000))
                .getContent().stream().filter(x -> x.getNewObject() != null && x.getNewObject().toString() != null).reduce((x, y) -> y).get();
        // The audit page filtered by type Settings, operation UPDATE and period 1 must list that
        // record's id.
        mvc.perform(get("/wnam/audit/page").session(s).param("start", "0").param("length", "50").param("searchType", "Settings")
                .param("searchOperation", "UPDATE").param("period", "1")).andExpect(content().string(containsString(a.getId())));
        // The record's details show the posted number; an unknown id yields the not-found text.
        mvc.perform(get("/wnam/audit/get").session(s).param("id", a.getId())).andExpect(content().string(containsString("74950000066")));
        mvc.perform(get("/wnam/audit/get").session(s).param("id", "no-such")).andExpect(content().string(containsString("Record not found")));
    }

    @Test
    void logsServeTheLogAndKeepTheirFilter() throws Exception {
        MockHttpSession s = login("admin", "admin");
        // A WARN line is written through SLF4J from this class, and the log data endpoint must
        // then serve it.
        org.slf4j.LoggerFactory.getLogger(getClass()).warn("screen log line");
        mvc.perform(get("/wnam/logs/data").session(s)).andExpect(content().string(containsString("screen log line")));
        // The Java literal stores the pattern 10\.66\..* with its backslashes, as the read-back
        // below shows.
        mvc.perform(post("/wnam/logs/filter").session(s).param("ip", "10\\.66\\..*").param("mac", "")).andExpect(status().isOk());
        assertEquals("10\\.66\\..*", settingsManager.find().getLogFilter().getIp());
        // The IP filter is cleared again so that later log checks are not filtered.
        mvc.perform(post("/wnam/logs/filter").session(s).param("ip", "")).andExpect(status().isOk());
    }

    @Test
    void radiusdIsSwitchedAndFillDbIsRefusedWithoutTestInterfaces() throws Exception {
        MockHttpSession s = login("admin", "admin");
        // radiusd is switched to the opposite state, checked, and then switched back, so the test
        // leaves it as it found it.
        boolean was = radius.isRadiusdEnable();
        mvc.perform(post("/wnam/radiusd").session(s).param("enabled", was ? "off" : "on")).andExpect(status().isOk());
        assertEquals(!was, radius.isRadiusdEnable());
        mvc.perform(post("/wnam/radiusd").session(s).param("enabled", was ? "on" : "off")).andExpect(status().isOk());
        assertEquals(was, radius.isRadiusdEnable());
        // Generating clients is refused with the generation-forbidden text, whole body.
        mvc.perform(post("/wnam/filldb").session(s).param("numClients", "1")).andExpect(content().string("Генерация запрещена"));
    }

    /** Dates as the database page posts them. */
    static class DateUtilsHolder {
        /**
         * Parses with the application's date format and returns epoch milliseconds; a string that
         * does not match makes parse throw.
         */
        static long millis(String date) throws Exception {
            return com.pelvora.wnam.utils.DateUtils.getDateFormat().parse(date).getTime();
        }
    }
}
