/*
 * Tests the voucher screens over MockMvc and checks the results through VoucherGroupManager and
 * VoucherManager. A group posted to /wnam/vouchers with an empty id is created, generating
 * voucherCount vouchers whose codes follow codeFormat, and posted with its id it is edited. Groups
 * are listed per owner, here admin, and a voucher made on its own lands in the admin's default
 * group iddefault_admin, which refuses deletion. Printing a whole group or one voucher through a
 * print template must give a page with its placeholders filled and its files resolved under the
 * template's id.
 */
package com.pelvora.wnam.admin;

import static org.hamcrest.Matchers.containsString;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.model;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.view;

import com.pelvora.wnam.documents.PageContainerType;
import com.pelvora.wnam.documents.Voucher;
import com.pelvora.wnam.documents.VoucherGroup;
import com.pelvora.wnam.manager.PageContainerManager;
import com.pelvora.wnam.manager.VoucherGroupManager;
import com.pelvora.wnam.manager.VoucherManager;

import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.mock.web.MockHttpSession;

/** Vouchers screens: groups, the vouchers of a group, single vouchers, and the old voucher_add form. */
class VouchersTest extends AdminTest {

    @Autowired
    private VoucherGroupManager groups;
    @Autowired
    private VoucherManager vouchers;
    @Autowired
    private PageContainerManager pageContainers;

    @Test
    void groupIsCreatedListedEditedPrintedAndDeleted() throws Exception {
        MockHttpSession admin = admin();
        // Empty id means create; voucherCount 3 gives three vouchers with codes built from
        // P5-NNNN, read later as 3 from both the manager and vouchers_page.
        mvc.perform(post("/wnam/vouchers").session(admin).param("id", "").param("name", "samplegroup").param("voucherCount", "3")
                .param("codeFormat", "P5-NNNN").param("duration", "0").param("usedTime", "24").param("allowedDevices", "1"))
                .andExpect(status().isOk());
        // The new group's id is learned only by finding it by name among admin's groups.
        VoucherGroup group = groups.findAll("admin").stream().filter(g -> "samplegroup".equals(g.getName())).findFirst().get();
        mvc.perform(get("/wnam/vouchers/page").session(admin).param("userId", "admin"))
                .andExpect(jsonPath("$.data[?(@.id == '" + group.getId() + "')].voucherCount").value(3));
        mvc.perform(get("/wnam/vouchers").session(admin).param("groupId", group.getId()))
                .andExpect(view().name("voucher_list")).andExpect(model().attributeExists("group"));

        // The same fields with the group's id edit it in place; userId admin keeps the owner, and
        // the page query after it shows the renamed group still listed for admin.
        mvc.perform(post("/wnam/vouchers").session(admin).param("id", group.getId()).param("userId", "admin").param("name", "samplegroup2").param("voucherCount", "3")
                .param("codeFormat", "P5-NNNN").param("duration", "0").param("usedTime", "24").param("allowedDevices", "1"))
                .andExpect(status().isOk());
        assertEquals("samplegroup2", groups.find(group.getId()).getName());
        // the edited group stays in its owner's list
        mvc.perform(get("/wnam/vouchers/page").session(admin).param("userId", "admin"))
                .andExpect(jsonPath("$.data[?(@.id == '" + group.getId() + "')].name").value("samplegroup2"));

        List<Voucher> list = vouchers.findByGroupId(group.getId());
        assertEquals(3, list.size());
        mvc.perform(get("/wnam/vouchers/vouchers_page").session(admin).param("groupId", group.getId()))
                .andExpect(jsonPath("$.data.length()").value(3));
        Voucher v = list.get(0);
        // duration 2 on one voucher sets expireTime to createTime plus 2 hours: 2 × 3,600,000 ms =
        // 7,200,000 ms after creation.
        mvc.perform(post("/wnam/vouchers/update").session(admin).param("id", v.getId()).param("note", "samplenote").param("duration", "2"))
                .andExpect(status().isOk());
        Voucher saved = vouchers.find(v.getId());
        assertEquals("samplenote", saved.getNote());
        assertEquals(saved.getCreateTime() + 2 * 3600000L, saved.getExpireTime());

        // Deleting one voucher lowers the group's voucherCount from 3 to 2, so the count follows
        // the stored vouchers, not the number first asked for.
        mvc.perform(delete("/wnam/voucher/" + v.getId()).session(admin)).andExpect(status().isOk());
        assertEquals(2, groups.find(group.getId()).getVoucherCount());
        // all=1 with the range 1 to 10 covers both remaining vouchers; format 0 gives an HTML
        // table whose cells begin with the P5- code prefix.
        mvc.perform(get("/wnam/vouchers/print").session(admin).param("id", group.getId()).param("first", "1").param("last", "10")
                .param("all", "1").param("format", "0")).andExpect(content().string(containsString("<td>P5-")));

        // Deleting the group also removes every voucher in it.
        mvc.perform(delete("/wnam/vouchers/" + group.getId()).session(admin)).andExpect(status().isOk());
        assertNull(groups.find(group.getId()));
        assertTrue(vouchers.findByGroupId(group.getId()).isEmpty());
    }

    @Test
    void bothPrintsByTemplateFillItAndReachItsFiles() throws Exception {
        MockHttpSession admin = admin();
        // The default PRINT_VOUCHER page container becomes the group's form, so its id must appear
        // in the base href of both printed pages.
        String form = pageContainers.findDefault(PageContainerType.PRINT_VOUCHER).getId();
        // Empty userId leaves the owner to the session; the group is then found among admin's
        // groups.
        mvc.perform(post("/wnam/vouchers").session(admin).param("id", "").param("userId", "").param("form", form).param("name", "sampleprint")
                .param("voucherCount", "2").param("codeFormat", "P5-NNNN").param("duration", "0").param("usedTime", "0").param("allowedDevices", "1"))
                .andExpect(status().isOk());
        VoucherGroup group = groups.findAll("admin").stream().filter(g -> "sampleprint".equals(g.getName())).findFirst().get();
        String voucher = vouchers.findByGroupId(group.getId()).get(0).getId();
        // The group print with format 1 and the single-voucher print are each read as UTF-8 and
        // checked the same way.
        for (String page : new String[] {
                mvc.perform(get("/wnam/vouchers/print").session(admin).param("id", group.getId()).param("first", "1").param("last", "10")
                        .param("all", "1").param("format", "1")).andReturn().getResponse().getContentAsString(StandardCharsets.UTF_8),
                mvc.perform(get("/wnam/vouchers/print_one").session(admin).param("voucherId", voucher))
                        .andReturn().getResponse().getContentAsString(StandardCharsets.UTF_8)}) {
            // both are asked from /wnam/vouchers/, so the files resolve to /wnam/vouchers/print/<id>/
            assertTrue(page.contains("<base href='print/" + form + "/' >") && page.contains("\"code\":\"P5-"), page);
            // Neither $( nor ${ may remain in the page, as unfilled template text would; the page
            // itself is the failure message so the leftover text can be seen.
            assertFalse(page.contains("$(") || page.contains("${"), page);
        }
    }

    @Test
    void singleVoucherGoesToTheDefaultGroupWhichStays() throws Exception {
        MockHttpSession admin = admin();
        // vouchers/new returns a fresh code as JSON; it is read with JsonPath and posted back to
        // create the voucher.
        String code = com.jayway.jsonpath.JsonPath.read(mvc.perform(get("/wnam/vouchers/new").session(admin))
                .andReturn().getResponse().getContentAsString(), "$.code");
        mvc.perform(post("/wnam/vouchers/create").session(admin).param("code", code).param("name", "samplesingle")
                .param("duration", "0").param("usedTime", "0").param("allowedDevices", "1")).andExpect(status().isOk());
        // A voucher made without a group goes to iddefault_admin, the admin's default group.
        assertTrue(vouchers.findByGroupId("iddefault_admin").stream().anyMatch(v -> code.equals(v.getCode())));

        // Deleting the default group answers 500 and the group is still found by its id.
        mvc.perform(delete("/wnam/vouchers/iddefault_admin").session(admin)).andExpect(status().isInternalServerError());
        assertEquals("iddefault_admin", groups.find("iddefault_admin").getId());
    }

    @Test
    void oldVoucherFormChecksTheAmountThenStopsAtTheLicence() throws Exception {
        MockHttpSession admin = admin();
        mvc.perform(get("/wnam/voucher_add").session(admin)).andExpect(model().attributeExists("code"));
        // amount 0 is stopped by the amount check before the licence is looked at; amount 1 passes
        // it and then meets the licence refusal.
        mvc.perform(post("/wnam/voucher_add").session(admin).param("code", "samplecode").param("amount", "0").param("name", "sample")
                .param("allowed_devices", "1")).andExpect(content().string("Некорректное количество ваучеров для выписывания"));
        mvc.perform(post("/wnam/voucher_add").session(admin).param("code", "samplecode").param("amount", "1").param("name", "sample")
                .param("allowed_devices", "1")).andExpect(content().string("Лицензия не установлена или не действительна"));
    }
}
