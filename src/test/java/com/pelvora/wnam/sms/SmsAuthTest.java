/*
 * Signs portal clients in by a code sent by SMS, by a code the client sends, and by a call to a
 * pool number. Each test builds a site with PortalSupport, enters the portal to get the wnam
 * cookie, and then posts to the /cp endpoints with that cookie. It reads the outcome from the
 * placeholders the site's forms print (phone, error, smscode, called, welcome). Stored state is
 * checked through the customer manager, the pending-code cache and the caller-ID pool, and the
 * call test feeds the PBX's UDP report in by hand.
 */
package com.pelvora.wnam.sms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import com.pelvora.wnam.AccessMethod;
import com.pelvora.wnam.CallProviders;
import com.pelvora.wnam.Site;
import com.pelvora.wnam.SmsProviders;
import com.pelvora.wnam.documents.AuthParams;
import com.pelvora.wnam.services.CallerIDPoolService;
import com.pelvora.wnam.services.sms.SmsQCache;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;

import javax.servlet.http.Cookie;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

/** Portal sign-in by a code sent by SMS (/cp/sms), by a code the client sends, and by a call to a pool number. */
class SmsAuthTest extends PortalSupport {

    /**
     * Pending codes keyed by phone; tests check that a code has been removed after use or after
     * too many wrong tries.
     */
    @Autowired
    private SmsQCache smsCache;
    @Autowired
    private CallerIDPoolService callerIdPool;

    /**
     * The body is decoded as UTF-8 so the Cyrillic error texts can be matched.
     */
    private String perform(MockHttpServletRequestBuilder rb) throws Exception {
        return mvc.perform(rb).andReturn().getResponse().getContentAsString(StandardCharsets.UTF_8);
    }

    /**
     * With a null code, asks for a code to be sent to the phone; otherwise submits the code for
     * that phone, both under the client's wnam cookie.
     */
    private String sms(String key, String phone, String code) throws Exception {
        MockHttpServletRequestBuilder rb = post("/cp/sms").cookie(new Cookie("wnam", key)).param("phone", phone);
        return perform(code == null ? rb : rb.param("smscode", code));
    }

    /**
     * Takes the first four digits after "smscode=" in a page, or null if there are none, as on
     * entry where the field is empty.
     */
    private static String code(String page) {
        Matcher m = Pattern.compile("smscode=(\\d{4})").matcher(page);
        return m.find() ? m.group(1) : null;
    }

    /**
     * A code length of "4" matches the \d{4} patterns used here; %CODE% in the text is where the
     * gateway check expects the code.
     */
    private static AuthParams auth(AccessMethod method, SmsProviders provider) {
        AuthParams ap = new AuthParams();
        ap.setMethod(method);
        ap.setSmsProvider(provider);
        ap.setSmsText("Код %CODE%");
        ap.setSmsLength("4");
        return ap;
    }

    @Test
    void codeSentThroughHttpGatewaySignsIn() throws Exception {
        AuthParams ap = auth(AccessMethod.SMS, SmsProviders.HTTP_GET);
        // The gateway process's /send path is where the HTTP GET provider sends its SMS.
        ap.setSmsHeader(gatewayUrl() + "/send");
        Site site = site(ap);
        String mac = mac();
        // A negative day count stores an empty code and a validation date of -1, so the device
        // must get a new code.
        knownDevice(mac, -1);
        String key = enterPortal(site, mac);
        assertTrue(lastPage.contains("smscode=;"), "the code field is empty before a code is sent: " + lastPage);
        String phone = phone();

        // Replacing the leading 7 with 8 turns, for example, 79161234567 into 89161234567; the
        // request is accepted with an empty error.
        assertTrue(sms(key, "8" + phone.substring(1), null).contains(";error=;"));
        // the 8-prefixed number is sent to as 7...
        String sent = sentTo("phone=" + phone);
        // The gateway's record is looked for under the number with its leading 7, polled for up to
        // 10 s.
        assertNotNull(sent, "the gateway got no SMS for " + phone);
        // The message carries the SMS text with the four-digit code in place of %CODE%.
        Matcher m = Pattern.compile("message=Код (\\d{4})").matcher(sent);
        assertTrue(m.find(), sent);

        // The right code leads to the welcome form, and the customer stores the phone and that
        // code.
        assertTrue(sms(key, phone, m.group(1)).contains("welcome=" + phone));
        assertEquals(phone, customerManager.findByMac(mac).getPhone());
        assertEquals(m.group(1), customerManager.findByMac(mac).getSmsCode());
    }

    @Test
    void newDeviceStopsAtLicence() throws Exception {
        Site site = site(auth(AccessMethod.SMS, SmsProviders.TEST));
        // The portal's entry stops at its licence check: no connection is opened for the client.
        String refused = mac();
        // A direct request to the entry stops at the licence check, so no connection for the MAC
        // appears in the cache.
        mvc.perform(get("/cp/mikrotik").param("mac", refused).param("ip", "10.9.1.1")
                .param("server-address", "127.0.0.1").param("server-name", "hotspot1").param("site-id", site.getId()));
        assertNull(cic.getByMac(refused));

        // Past it, a right code for a device the base doesn't know asks for a licensed customer place.
        String mac = mac();
        // This device is unknown to the base, unlike the others, which are created by knownDevice
        // first.
        String key = enterPortal(site, mac);
        String phone = phone();
        String code = code(sms(key, phone, null));
        assertNotNull(code);
        sms(key, phone, code);
        // The right code is taken out of the cache, yet no customer is created for the MAC.
        assertNull(smsCache.get(phone), "the code was not taken");
        assertNull(customerManager.findByMac(mac));
    }

    @Test
    void wrongCodesUseUpTheRequest() throws Exception {
        Site site = site(auth(AccessMethod.SMS, SmsProviders.TEST));
        String mac = mac();
        knownDevice(mac, -1);
        String key = enterPortal(site, mac);
        String phone = phone();
        String code = code(sms(key, phone, null));
        // The wrong code differs from the real one: if the real code is 1000, 1001 is used.
        String wrong = code.equals("1000") ? "1001" : "1000";

        // The first wrong code shows the wrong-code error; the loop below sends nine more, ten in
        // all.
        assertTrue(sms(key, phone, wrong).contains("error=Неверный код активации"));
        for (int i = 2; i <= 10; i++) {
            sms(key, phone, wrong);
        }
        // After ten wrong tries the pending code is gone and the customer still needs a new SMS
        // validation.
        assertNull(smsCache.get(phone));
        assertTrue(customerManager.findByMac(mac).needRevalidateSms(180));
    }

    @Test
    void fixedCodePhonesGetAMadeCodeUnlessTheSettingIsOn() throws Exception {
        Site site = site(auth(AccessMethod.SMS, SmsProviders.TEST));
        String mac = mac();
        knownDevice(mac, -1);
        String key = enterPortal(site, mac);
        // The number is 79852718 followed by three random digits; the code sent must exist and
        // must not be 0123.
        String code = code(sms(key, "79852718" + String.format("%03d", (int) (Math.random() * 1000)), null));
        assertNotNull(code);
        assertNotEquals("0123", code);
    }

    @Test
    void codeExpiresAfterItsValidity() throws Exception {
        Site site = site(auth(AccessMethod.SMS, SmsProviders.TEST));
        String expired = mac();
        // The devices are validated 181 and 179 days ago: the older one is shown the phone form
        // again with its code cleared, while the newer one goes straight to the welcome form and
        // keeps 1111.
        knownDevice(expired, 181);
        enterPortal(site, expired);
        assertTrue(lastPage.contains("phone="), lastPage);
        assertEquals("", customerManager.findByMac(expired).getSmsCode());

        String valid = mac();
        knownDevice(valid, 179);
        enterPortal(site, valid);
        assertTrue(lastPage.contains("welcome="), lastPage);
        assertEquals("1111", customerManager.findByMac(valid).getSmsCode());
    }

    @Test
    void codeSentByClientIsConfirmedByReceiveHook() throws Exception {
        // The client sends the code itself, so no SMS provider is set.
        Site site = site(auth(AccessMethod.SMSRECV, SmsProviders.NONE));
        String mac = mac();
        knownDevice(mac, -1);
        String key = enterPortal(site, mac);
        String phone = phone();
        String code = code(sms(key, phone, null));
        assertNotNull(code);

        // Before the receive hook reports the SMS, the code is refused with the not-yet-arrived
        // error.
        assertTrue(sms(key, phone, code).contains("error=Ваше СМС пока не пришло"));
        // The hook gets the client's number with a leading '+' and the code as the message; after
        // that the same code signs in.
        mvc.perform(post("/cp/smsc_recv").param("to", "7900").param("phone", "+" + phone).param("mes", code));
        assertTrue(sms(key, phone, code).contains("welcome=" + phone));
    }

    @Test
    void callToPoolNumberSignsIn() throws Exception {
        String number = "7495" + String.format("%07d", (int) (Math.random() * 10000000));
        // The pool becomes this single number, which the entry page then prints as the number to
        // call.
        callerIdPool.updatePool(Collections.singletonList(number));
        AuthParams ap = auth(AccessMethod.CALLRECV, SmsProviders.NONE);
        ap.setCallProvider(CallProviders.ASTERISKPOOL);
        Site site = site(ap);
        String mac = mac();
        knownDevice(mac, -1);
        String key = enterPortal(site, mac);
        assertTrue(lastPage.contains("called=" + number), lastPage);

        MockHttpServletRequestBuilder poll = post("/cp/callrecvpool").cookie(new Cookie("wnam", key));
        // Polling before any call is reported answers with the call-not-arrived error.
        assertTrue(perform(poll).contains("error=Ваш звонок пока не пришёл"));

        // The PBX reports the call through the UDP API (command 3: calling and called numbers).
        String phone = phone();
        callReceived(phone, number);
        // Waits up to 5 s (50 × 100 ms) for the UDP report to be processed and stored on the
        // customer.
        for (int i = 0; i < 50 && !phone.equals(customerManager.findByMac(mac).getPhone()); i++) {
            Thread.sleep(100);
        }
        assertTrue(perform(poll).contains("welcome=" + phone));
    }

    private static void callReceived(String calling, String called) throws Exception {
        // Layout: byte 0 is 1, byte 1 the command 3, bytes 2–5 a CRC32, bytes 6–21 the calling
        // number and 22–37 the called number, each zero-padded; a number longer than 16 bytes
        // would not fit its field.
        byte[] packet = new byte[6 + 32];
        packet[0] = 1;
        packet[1] = 3;
        byte[] a = calling.getBytes(StandardCharsets.UTF_8);
        byte[] b = called.getBytes(StandardCharsets.UTF_8);
        System.arraycopy(a, 0, packet, 6, a.length);
        System.arraycopy(b, 0, packet, 6 + 16, b.length);
        // The CRC covers the two header bytes, both number fields and a password string appended
        // after them, but not its own four bytes.
        CRC32 crc = new CRC32();
        crc.update(packet, 0, 2);
        crc.update(packet, 6, 32);
        crc.update("password".getBytes(StandardCharsets.UTF_8));
        long h = crc.getValue();
        // The CRC is written big-endian: i = 0 shifts by 24 for the top byte and i = 3 by 0 for
        // the lowest.
        for (int i = 0; i < 4; i++) {
            packet[2 + i] = (byte) (h >>> (24 - 8 * i));
        }
        try (DatagramSocket s = new DatagramSocket()) {
            // A single datagram is sent to the local UDP port, and no reply is read.
            s.send(new DatagramPacket(packet, packet.length, InetAddress.getByName("127.0.0.1"), 20001));
        }
    }
}
