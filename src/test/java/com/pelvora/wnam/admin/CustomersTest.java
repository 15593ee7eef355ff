/*
 * Drives the customer administration endpoints through MockMvc with an admin session and checks
 * each result twice: in the HTTP response and directly in CustomerManager. Test customers are made
 * by the customer helper through the manager, because adding them through the web form is refused
 * without a licence. Each test uses its own MAC addresses in the AA:BB:CC:55 range, so records
 * from different tests never match each other's lookups. The list upload is a two-step exchange:
 * the multipart post only reads the file and reports a count, and nothing is written until the
 * confirm post on the same session.
 */
package com.pelvora.wnam.admin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.multipart;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.model;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.redirectedUrl;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.view;

import com.pelvora.wnam.Customer;
import com.pelvora.wnam.manager.CustomerManager;

import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.mock.web.MockMultipartFile;

/** Customers screen: add (licence gate), search, open, reset/restore, delete, black/white lists. */
class CustomersTest extends AdminTest {

    /**
     * Exact body the add and update endpoints return when no valid licence is installed; the tests
     * compare it character for character, so it must match the server text.
     */
    private static final String NO_LICENCE = "Лицензия не установлена или не действительна";

    @Autowired
    private CustomerManager customers;

    /**
     * Creates a customer straight through the manager, skipping the licence-gated form. The login
     * is derived from the phone and the code is set to MAN. lastUse lets a test mark the customer
     * as used (non-zero) or unused (0). Returns the stored record, whose id later requests send.
     */
    private Customer customer(String mac, String phone, long lastUse) {
        Customer c = new Customer();
        c.setMac(mac);
        c.setPhone(phone);
        c.setLogin("sample " + phone);
        c.setSmsCode("MAN");
        c.setLastUseDate(lastUse);
        return customers.create(c);
    }

    @Test
    void addingAndEditingStopAtTheLicence() throws Exception {
        MockHttpSession admin = admin();
        // Every form field is sent, blank ones included, so the refusal comes from the licence and
        // not from a missing parameter; the assertNull after it shows nothing was stored.
        mvc.perform(post("/wnam/customers_add").session(admin).param("mac", "AA:BB:CC:55:01:01").param("phone", "79990550101")
                .param("adLogin", "").param("password", "").param("note", "")).andExpect(content().string(NO_LICENCE));
        assertNull(customers.findByMac("AA:BB:CC:55:01:01"));
        Customer c = customer("AA:BB:CC:55:01:02", "79990550102", 0);
        // Update is gated as well: a customer that already exists still can't be edited without a
        // licence.
        mvc.perform(post("/wnam/customers/update").session(admin).param("id", c.getId()).param("login", "x"))
                .andExpect(content().string(NO_LICENCE));
    }

    @Test
    void customerIsSearchedOpenedResetRestoredAndDeleted() throws Exception {
        Customer c = customer("AA:BB:CC:55:01:03", "79990550103", 0);
        MockHttpSession admin = admin();
        mvc.perform(get("/wnam/customers").session(admin).param("mac", c.getMac())).andExpect(model().attribute("mac", c.getMac()));
        // searchPhone is a prefix of the stored 79990550103, so this checks a partial phone match;
        // the JSONPath filter finds the row anywhere in the page rather than at a fixed position.
        mvc.perform(get("/wnam/customers/page").session(admin).param("start", "0").param("length", "10").param("searchPhone", "7999055010"))
                .andExpect(jsonPath("$.data[?(@.mac == 'AA:BB:CC:55:01:03')]").exists());
        // The generic DataTables search value matches a fragment of the MAC; row 0 is expected to
        // be this customer because no other test here uses 55:01:03.
        mvc.perform(get("/wnam/customers/page").session(admin).param("start", "0").param("length", "10").param("search[value]", "55:01:03"))
                .andExpect(jsonPath("$.data[0].phone").value("79990550103"));
        mvc.perform(get("/wnam/customers/get").session(admin).param("id", c.getId())).andExpect(jsonPath("$.customer.phone").value("79990550103"));

        // Reset sets lastValidateDate to -1, read straight from the manager; restore then leaves
        // smsCode at 0000 in place of the MAN the helper gave.
        mvc.perform(post("/wnam/customers/resetcode").session(admin).param("id", c.getId())).andExpect(status().isOk());
        assertEquals(-1, customers.find(c.getId()).getLastValidateDate());
        mvc.perform(post("/wnam/customers/restorecode").session(admin).param("id", c.getId())).andExpect(status().isOk());
        assertEquals("0000", customers.find(c.getId()).getSmsCode());

        // An unused customer (lastUse 0) is deleted by the admin, after which find returns null.
        mvc.perform(post("/wnam/customers/delete").session(admin).param("id", c.getId())).andExpect(status().isOk());
        assertNull(customers.find(c.getId()));
    }

    @Test
    void onlyAnAdminDeletesAUsedCustomer() throws Exception {
        // lastUse set to the current time makes this customer a used one, the case the test name
        // says only an admin may delete.
        Customer c = customer("AA:BB:CC:55:01:04", "79990550104", System.currentTimeMillis());
        createUser("sampleoperator", "OPERATOR", true);
        // The operator made just above logs in through its own session; the request gets the
        // insufficient-rights text and the record is still found afterwards.
        mvc.perform(post("/wnam/customers/delete").session(login("sampleoperator", "admin")).param("id", c.getId()))
                .andExpect(content().string("Недостаточно прав для данной операции"));
        assertNotNull(customers.find(c.getId()));
    }

    @Test
    void whiteListUploadIsConfirmedBeforeItApplies() throws Exception {
        MockHttpSession admin = admin();
        // The black/white list screen and the white list view are loaded first, in the order a
        // browser reaches the upload.
        mvc.perform(get("/wnam/customers_bwl").session(admin)).andExpect(model().attributeExists("owners"));
        mvc.perform(get("/wnam/customers_list").session(admin).param("color", "white")).andExpect(view().name("customers_list"));
        // CSV with a header line and one semicolon-separated record of MAC, phone and name; the
        // MAC is lower case here but findByMac later finds it in upper case.
        MockMultipartFile file = new MockMultipartFile("file", "white.csv", "text/csv",
                "samplelist\naa:bb:cc:55:01:05;79990550105;Иван\n".getBytes(StandardCharsets.UTF_8));
        // An incremental upload only reports one record read and one to add; the assertNull below
        // shows nothing is written at this step.
        mvc.perform(multipart("/wnam/customers_list/add").file(file).session(admin).param("color", "white").param("listType", "incremental"))
                .andExpect(model().attribute("confirmMessage", "Прочитано 1 записей, будет добавлено 1"));
        assertNull(customers.findByMac("AA:BB:CC:55:01:05"));

        // Confirm on the same session applies the pending upload and redirects to the customer
        // list; the new customer gets smsCode WL and the name column as its login.
        mvc.perform(post("/wnam/customers_list/confirm").session(admin).param("confirm", "true")).andExpect(redirectedUrl("../customers"));
        Customer c = customers.findByMac("AA:BB:CC:55:01:05");
        assertEquals("WL", c.getSmsCode());
        assertEquals("Иван", c.getLogin());
    }

    @Test
    void searchCountsEveryMatchNotOnlyThePage() throws Exception {
        // Three customers share the phone prefix 799905506: 79990550601, 79990550602 and
        // 79990550603.
        for (int i = 1; i <= 3; i++) {
            customer("AA:BB:CC:55:06:0" + i, "7999055060" + i, 0);
        }
        // With length 2 the page holds 2 rows, but recordsFiltered must still be 3, the count of
        // every match, so a paging table can reach the third.
        mvc.perform(get("/wnam/customers/page").session(admin()).param("start", "0").param("length", "2").param("search[value]", "799905506"))
                .andExpect(jsonPath("$.data.length()").value(2)).andExpect(jsonPath("$.recordsFiltered").value(3));
    }

    @Test
    void aOneFieldLineDoesNotStopTheListUpload() throws Exception {
        // The line "lonely" has a single field and no semicolon; it is skipped rather than ending
        // the read, so the count is still 1 read and 1 to add from the valid line.
        MockMultipartFile file = new MockMultipartFile("file", "white.csv", "text/csv",
                "list\nlonely\naa:bb:cc:55:01:06;79990550106;Пётр\n".getBytes(StandardCharsets.UTF_8));
        mvc.perform(multipart("/wnam/customers_list/add").file(file).session(admin()).param("color", "white").param("listType", "incremental"))
                .andExpect(model().attribute("confirmMessage", "Прочитано 1 записей, будет добавлено 1"));
    }
}
