/*
 * Calls the portal's provider callback endpoints through MockMvc and checks how they change the
 * SmsStat cached in SmsQCache for a phone, the copy stored through SmsStatManager, and the
 * SMS-DELIVERED entries in the command service log. Each scenario first calls waiting(), which
 * brings a client into the portal and requests a code for a random number, so the phone has a
 * cache entry. The hooks are then posted, and in some cases the client completes sign-in with its
 * code. Sign-in uses the key field, so it has to follow the waiting() call for the same phone.
 */
package com.pelvora.wnam.sms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import com.pelvora.wnam.AccessMethod;
import com.pelvora.wnam.CmdServiceLog;
import com.pelvora.wnam.SmsProviders;
import com.pelvora.wnam.SmsStat;
import com.pelvora.wnam.documents.AuthParams;
import com.pelvora.wnam.manager.CmdServiceLogManager;
import com.pelvora.wnam.manager.SmsStatManager;
import com.pelvora.wnam.services.sms.SmsQCache;

import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.Cookie;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.PageRequest;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

/**
 * The provider hooks of the portal: an SMS or call the client makes (Kannel, OpenVox, E-Vostok,
 * Infobip) confirms its waiting phone; a delivery report (/cp/smpp_dlr) records the SMS's delivery.
 */
class SmsReceiveHooksTest extends PortalSupport {

    @Autowired
    private SmsQCache smsCache;
    @Autowired
    private SmsStatManager smsStats;
    @Autowired
    private CmdServiceLogManager cmdLog;

    /**
     * The wnam cookie value of the client most recently set up by waiting(). Each call replaces
     * it.
     */
    private String key;

    private static String number() {
        // "7903" followed by seven zero-padded random digits. A random value of 0.0123 gives
        // 123000, which becomes "0123000" and so "79030123000".
        return "7903" + String.format("%07d", (int) (Math.random() * 10000000));
    }

    /**
     * Returns the response body decoded as UTF-8, so Cyrillic page text and the code can be
     * matched.
     */
    private String perform(MockHttpServletRequestBuilder rb) throws Exception {
        return mvc.perform(rb).andReturn().getResponse().getContentAsString(StandardCharsets.UTF_8);
    }

    /** A portal client that asked, by the given method, for a code for the phone; returns the code its page shows. */
    private String waiting(AccessMethod method, String phone) throws Exception {
        AuthParams ap = new AuthParams();
        ap.setMethod(method);
        // Only the SMS method sends anything, so it gets the TEST provider. The receive methods
        // wait for the client to send, so they get none.
        ap.setSmsProvider(method == AccessMethod.SMS ? SmsProviders.TEST : SmsProviders.NONE);
        ap.setSmsLength("4");
        String mac = mac();
        knownDevice(mac, -1);
        key = enterPortal(site(ap), mac);
        // The page shows the code as smscode= followed by digits. The pattern takes exactly four
        // digits, matching the smsLength set above.
        Matcher m = Pattern.compile("smscode=(\\d{4})").matcher(perform(post("/cp/sms").cookie(new Cookie("wnam", key)).param("phone", phone)));
        assertTrue(m.find());
        return m.group(1);
    }

    /**
     * Reads the cache entry, so this works only while the phone is still waiting. After sign-in
     * the entry is gone, as deliveryReportIsRecorded shows.
     */
    private SmsStat stat(String phone) {
        return smsCache.get(phone).getSmsStat();
    }

    @Test
    void smsFromTheClientConfirmsItsPhone() throws Exception {
        String kannel = number();
        String code = waiting(AccessMethod.SMSRECV, kannel);
        // a hook from the client's own address, or without the service number, confirms nothing
        mvc.perform(post("/cp/kannel_recv").header("X-Forwarded-For", smsCache.get(kannel).getIp())
                .param("to", "7900").param("phone", "+" + kannel).param("mes", code));
        // The hook's second rejected form: it has no to parameter, which is the service number.
        mvc.perform(post("/cp/kannel_recv").param("phone", kannel).param("mes", code));
        assertFalse(stat(kannel).isConfirmed());
        // With the service number present and from a different address, the same message confirms
        // the phone. The plus in front of the number still matches it.
        mvc.perform(post("/cp/kannel_recv").param("to", "7900").param("phone", "+" + kannel).param("mes", code));
        assertTrue(stat(kannel).isConfirmed());
        // Confirmation is also written to the stored statistics, not only to the cache.
        assertTrue(smsStats.find(stat(kannel).getId()).isConfirmed());
        assertTrue(perform(post("/cp/sms").cookie(new Cookie("wnam", key)).param("phone", kannel).param("smscode", code))
                .contains("welcome=" + kannel));

        // OpenVox records the text that came as the code
        String openvox = number();
        waiting(AccessMethod.SMSRECV, openvox);
        // The text 9876 is not the issued code, yet it still confirms the phone and is kept as the
        // stored code.
        mvc.perform(get("/cp/openvox_recv").param("to", "7900").param("phone", openvox).param("mes", "9876"));
        assertTrue(stat(openvox).isConfirmed());
        assertEquals("9876", smsStats.find(stat(openvox).getId()).getCode());

        // E-Vostok names its fields otherwise and keeps the code
        String evostok = number();
        code = waiting(AccessMethod.SMSRECV, evostok);
        // Here scode is the service number, subno the sender and text the message. The text "x" is
        // ignored, and the stored code stays the one the portal issued.
        mvc.perform(get("/cp/evostok_recv").param("scode", "7900").param("subno", "+" + evostok).param("text", "x"));
        assertTrue(stat(evostok).isConfirmed());
        assertEquals(code, smsStats.find(stat(evostok).getId()).getCode());
    }

    @Test
    void infobipCallConfirmsTheCaller() throws Exception {
        String phone = number();
        String code = waiting(AccessMethod.CALLRECV, phone);
        // The caller arrives as callingNumber, with a plus, in a JSON body. A matching
        // callingNumber is enough to confirm the waiting phone.
        mvc.perform(post("/cp/infobip_call_recv").contentType("application/json")
                .content("{\"calledNumber\":\"74950000000\",\"callingNumber\":\"+" + phone + "\",\"timeOfCall\":1}"));
        assertTrue(stat(phone).isConfirmed());
        assertTrue(perform(post("/cp/sms").cookie(new Cookie("wnam", key)).param("phone", phone).param("smscode", code))
                .contains("welcome=" + phone));
    }

    @Test
    void deliveryReportIsRecorded() throws Exception {
        String phone = number();
        waiting(AccessMethod.SMS, phone);
        // Status 1 marks the cached SMS as delivered, and the status is also stored as the number
        // 1.
        mvc.perform(get("/cp/smpp_dlr").param("smsc-id", "smsc9").param("status", "1").param("from", "+" + phone));
        assertTrue(stat(phone).isDelivered());
        SmsStat stored = smsStats.find(stat(phone).getId());
        assertTrue(stored.isDelivered());
        assertEquals(1, stored.getDelivered_status());
        // The report also leaves an SMS-DELIVERED log entry whose Phone and Status properties
        // match.
        assertNotNull(delivered(phone, "1"));

        // a late report, after the client signed in, finds the SMS in the statistics
        String late = number();
        String code = waiting(AccessMethod.SMS, late);
        // The id is taken now, because sign-in removes the cache entry and stat() cannot be used
        // afterwards.
        String id = stat(late).getId();
        perform(post("/cp/sms").cookie(new Cookie("wnam", key)).param("phone", late).param("smscode", code));
        assertNull(smsCache.get(late));
        // "%2B" is the percent-encoded plus. The log entry is still found under the bare number,
        // so the plus is removed. Status 16 is stored but does not count as delivered.
        mvc.perform(get("/cp/smpp_dlr").param("smsc-id", "smsc9").param("status", "16").param("from", "%2B" + late));
        stored = smsStats.find(id);
        assertFalse(stored.isDelivered());
        assertEquals(16, stored.getDelivered_status());
        // The smsc-id parameter is logged as the Smsc_id property.
        assertEquals("smsc9", delivered(late, "16").getProperties().get("Smsc_id"));
    }

    /**
     * Scans the first 1000 SMS-DELIVERED log entries for one whose Phone and Status properties
     * both match, and returns null when none does.
     */
    private CmdServiceLog delivered(String phone, String status) {
        return cmdLog.findByCmdLike("SMS-DELIVERED", PageRequest.of(0, 1000)).getContent().stream()
                .filter(l -> phone.equals(l.getProperties().get("Phone")) && status.equals(l.getProperties().get("Status")))
                .findFirst().orElse(null);
    }
}
