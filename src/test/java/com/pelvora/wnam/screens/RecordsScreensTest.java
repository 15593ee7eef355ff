/*
 * Drives five record screens through their page calls with an admin session: SMPP providers, SORM
 * destinations, billing entries, tariffs and mobile devices. Each check then reads the stored
 * result through the matching manager. The first three tests create records with screen- names,
 * read them back and check that the list page shows them. They then delete the records and check
 * the refusal or null that follows. Mobile devices are added directly through the manager, then
 * listed, searched, counted and exported in several formats.
 */
package com.pelvora.wnam.screens;

import static org.hamcrest.Matchers.containsString;
import static org.hamcrest.Matchers.not;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.header;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.pelvora.wnam.DomruBilling;
import com.pelvora.wnam.SMPPProvider;
import com.pelvora.wnam.WnamContextTest;
import com.pelvora.wnam.documents.NotificationType;
import com.pelvora.wnam.documents.SormDestination;
import com.pelvora.wnam.documents.paidaccess.Tariff;
import com.pelvora.wnam.manager.DomruBillingManager;
import com.pelvora.wnam.manager.MobileDeviceManager;
import com.pelvora.wnam.manager.SMPPProviderManager;
import com.pelvora.wnam.manager.SormDestinationManager;
import com.pelvora.wnam.manager.TariffManager;
import com.pelvora.wnam.reports.StatusCount;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.mock.web.MockHttpSession;

/** SMPP providers, SORM destinations, DomRu billings, tariffs and mobile devices through their pages' calls. */
class RecordsScreensTest extends WnamContextTest {

    @Autowired
    private SMPPProviderManager smpp;
    @Autowired
    private SormDestinationManager sorm;
    @Autowired
    private DomruBillingManager domru;
    @Autowired
    private TariffManager tariffs;
    @Autowired
    private MobileDeviceManager devices;

    /**
     * Duplicate names are refused, a number is routed to the provider whose route matches it, and
     * a second delete of the same id reports it missing.
     */
    @Test
    void smppProvidersKeepUniqueNamesAndRouteByPriority() throws Exception {
        MockHttpSession s = login("admin", "admin");
        // An empty id means a new provider; route is a regular expression on the number, here for
        // numbers starting with 7916.
        mvc.perform(post("/wnam/smppproviders/update").session(s).param("id", "").param("name", "screen-smpp-a").param("url", "http://127.0.0.1:13013")
                .param("route", "^7916.*").param("priority", "5").param("enabled", "true")).andExpect(status().isOk());
        // A second provider with the same name is refused even when no other field is sent.
        mvc.perform(post("/wnam/smppproviders/update").session(s).param("id", "").param("name", "screen-smpp-a"))
                .andExpect(content().string("Нельзя добавить провайдера с таким же именем"));
        SMPPProvider a = smpp.findByName("screen-smpp-a");
        // 79161234567 matches ^7916.*, so this provider is the one selected.
        assertEquals("screen-smpp-a", smpp.selectProvider("79161234567", false).getName());
        mvc.perform(post("/wnam/smppproviders/page").session(s)).andExpect(content().string(containsString("screen-smpp-a")));
        mvc.perform(post("/wnam/smppproviders/delete").session(s).param("id", a.getId())).andExpect(status().isOk());
        // Deleting the same id again is answered with the not-found message, which shows the first
        // delete removed it.
        mvc.perform(post("/wnam/smppproviders/delete").session(s).param("id", a.getId())).andExpect(content().string("Провайдер SMPP не найден"));
    }

    @Test
    void sormDestinationsAndDomruBillingsAreSavedAndDeleted() throws Exception {
        MockHttpSession s = login("admin", "admin");
        // The empty form offers * as the default regions value.
        assertTrue(page(httpLogin("admin", "admin"), "/wnam/sormdestination").getBody().contains("name=\"regions\" value=\"*\""));
        // regions, sent as one comma-separated string, is stored as a list of two entries, checked
        // below.
        mvc.perform(post("/wnam/sormdestination").session(s).param("ip", "127.0.0.1").param("port", "1813").param("secret", "screen-secret")
                .param("regions", "*,screen-region")).andExpect(status().isOk());
        // Found by its secret, since the save gives the test no id.
        SormDestination sd = sorm.findAll().stream().filter(d -> "screen-secret".equals(d.getSecret())).findFirst().get();
        assertEquals(java.util.Arrays.asList("*", "screen-region"), sd.getRegions());
        mvc.perform(post("/wnam/sormdestination/page").session(s)).andExpect(content().string(containsString("screen-secret")));
        mvc.perform(delete("/wnam/sormdestination/" + sd.getId()).session(s)).andExpect(status().isOk());
        // A second delete of the same id reports the region as not found.
        mvc.perform(delete("/wnam/sormdestination/" + sd.getId()).session(s)).andExpect(content().string("СОРМ регион не найден"));

        mvc.perform(post("/wnam/domru_billings").session(s).param("name", "screen-billing").param("code", "screen").param("url", "http://127.0.0.1:9/b"))
                .andExpect(status().isOk());
        DomruBilling b = domru.findByCode("screen");
        // An update with an id that matches no record is refused.
        mvc.perform(post("/wnam/domru_billings").session(s).param("id", "no-such").param("name", "x")).andExpect(content().string(containsString("Биллинг не найден")));
        mvc.perform(get("/wnam/domru_billings/page").session(s)).andExpect(content().string(containsString("screen-billing")));
        mvc.perform(delete("/wnam/domru_billings").session(s).param("id", b.getId())).andExpect(status().isOk());
        assertNull(domru.find(b.getId()));
    }

    /**
     * A tariff sent as JSON keeps its numbers and its element list, is shown on its page, and is
     * gone after the delete.
     */
    @Test
    void tariffIsSavedAsJsonWithItsElementsAndDeleted() throws Exception {
        MockHttpSession s = login("admin", "admin");
        // maxFreePerDay is sent as a JSON string and read back as the number 2; price 50 is read
        // back as 50.0.
        mvc.perform(post("/wnam/tariff").session(s).contentType(MediaType.APPLICATION_JSON).accept(MediaType.APPLICATION_JSON)
                .content("{\"name\":\"screen-tariff\",\"maxFreePerDay\":\"2\",\"paymentGateway\":{\"url\":\"http://127.0.0.1:9/pay\"},"
                        + "\"tariffElements\":[{\"number\":1,\"name\":\"час\",\"price\":50,\"duration\":1}]}")).andExpect(status().isOk());
        Tariff t = tariffs.findAll().stream().filter(x -> "screen-tariff".equals(x.getName())).findFirst().get();
        assertEquals(2, t.getMaxFreePerDay());
        assertEquals(50.0, t.getTariffElements().get(0).getPrice());
        String page = page(httpLogin("admin", "admin"), "/wnam/tariff?tariffId=" + t.getId()).getBody();
        // The page embeds the tariff as JSON, with the price written as a double: "price":50.0.
        assertTrue(page.contains("screen-tariff") && page.contains("\"price\":50.0"), page);
        // A tariffId that matches no tariff answers with the not-found message.
        mvc.perform(get("/wnam/tariff").session(s).param("tariffId", "no-such")).andExpect(content().string("Тариф не найден"));
        mvc.perform(post("/wnam/tariff/delete").session(s).param("tariffId", t.getId())).andExpect(status().isOk());
        assertNull(tariffs.find(t.getId()));
    }

    @Test
    void mobileDevicesAreListedSearchedAndCounted() throws Exception {
        MockHttpSession s = login("admin", "admin");
        // Two ASSOC events for one MAC and one AUTH_REQ event for another, all on screen-site.
        devices.add("66:66:66:00:00:01", "screen-site", NotificationType.ASSOC);
        devices.add("66:66:66:00:00:01", "screen-site", NotificationType.ASSOC);
        devices.add("66:66:66:00:00:02", "screen-site", NotificationType.AUTH_REQ);
        // The search text is a prefix of both MACs; recordsTotal 2 after three adds means the
        // repeated MAC is one record.
        mvc.perform(get("/wnam/mobile_devices/page").session(s).param("start", "0").param("length", "10").param("search[value]", "66:66:66:00:00:0"))
                .andExpect(content().string(containsString("\"recordsTotal\":2"))).andExpect(content().string(containsString("66:66:66:00:00:02")));
        // A MAC that was never added gives an answer with no 66:66:66 text in it.
        mvc.perform(get("/wnam/mobile_devices/page").session(s).param("start", "0").param("length", "10").param("search[value]", "66:66:66:00:00:03"))
                .andExpect(content().string(not(containsString("66:66:66"))));
        // The report groups events by notification type: two groups, ASSOC first with 2 events
        // from 1 MAC.
        @SuppressWarnings("unchecked")
        List<StatusCount> data = (List<StatusCount>) mvc.perform(post("/wnam/rep_mobile_devices").session(s).param("period", "24").param("site", "screen-site"))
                .andExpect(status().isOk()).andReturn().getModelAndView().getModel().get("data");
        assertEquals(2, data.size());
        assertEquals(NotificationType.ASSOC, data.get(0).getStatus());
        assertEquals(2, data.get(0).getCount());
        assertEquals(1, data.get(0).getMacCount());
        // The chart is fetched on its own and must come back as PNG.
        mvc.perform(get("/wnam/rep_mobile_devices/images/chart.png").session(s)).andExpect(status().isOk())
                .andExpect(content().contentType(MediaType.IMAGE_PNG));
        // Each export format is answered as an attachment named rep_mobile_devices with the format
        // as the extension.
        for (String format : new String[] {"html", "xls"}) {
            mvc.perform(get("/wnam/rep_mobile_devices/" + format).session(s).param("period", "24").param("site", "screen-site"))
                    .andExpect(status().isOk()).andExpect(header().string("Content-Disposition", "attachment; filename=rep_mobile_devices." + format));
        }
    }
}
