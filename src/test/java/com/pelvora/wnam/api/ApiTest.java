/*
 * Calls the REST API over real HTTP with the test server's client and checks the JSON answers.
 * sign() hashes the query with the configured key. call() puts the query and signature in the URL
 * and, for POST, sends the query again as the text body. ok() insists on status 200 and parses the
 * JSON, since most outcomes, including "not found" and errors, come back as 200 with a "note"
 * field. Tests that change global settings (allowed subnets, the API switch) restore them in
 * finally, so later tests see the old values.
 */
package com.pelvora.wnam.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.pelvora.wnam.Session;
import com.pelvora.wnam.Settings;
import com.pelvora.wnam.WnamContextTest;
import com.pelvora.wnam.documents.VoucherGroup;
import com.pelvora.wnam.manager.AppParameterManager;
import com.pelvora.wnam.manager.SettingsManager;
import com.pelvora.wnam.manager.VoucherGroupManager;
import com.pelvora.wnam.manager.sessions.SessionManager;
import com.pelvora.wnam.services.connection.ConnectionInfo;
import com.pelvora.wnam.services.connection.ConnectionInfoCache;
import com.pelvora.wnam.web.IpChecker;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Random;

import org.apache.commons.codec.digest.DigestUtils;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.http.RequestEntity;
import org.springframework.http.ResponseEntity;

/**
 * The REST API over real HTTP on 127.0.0.1, as a caller with curl: GET calls sign their query
 * ("mac=..."), POST calls send the fields in the query and the same text as the plain body they
 * sign; the signature is md5(text + API key). Also the ISE guest-user emulator.
 */
class ApiTest extends WnamContextTest {

    @Autowired
    private SettingsManager settings;
    @Autowired
    private AppParameterManager parameters;
    @Autowired
    private VoucherGroupManager voucherGroups;
    @Autowired
    private SessionManager sessions;
    @Autowired
    private ConnectionInfoCache cic;
    @Autowired
    private IpChecker ipChecker;

    private final ObjectMapper json = new ObjectMapper();
    private final Random random = new Random();

    /**
     * Returns the md5 hex of the text followed by the key. The key comes from the settings' auth
     * params, or from the "api_key" application parameter when that is null or empty. For example,
     * "mac=0E:01:02:03:04:05" is signed as md5Hex("mac=0E:01:02:03:04:05" + key).
     */
    private String sign(String text) {
        String key = settings.find().getAuthParams().getApiKey();
        return DigestUtils.md5Hex(text + (key == null || key.isEmpty() ? parameters.getProperty("api_key") : key));
    }

    private String mac() {
        // The first octet 0E has the locally administered bit set and the multicast bit clear. The
        // other five octets are random, so each call is very likely a new client.
        return String.format("0E:%02X:%02X:%02X:%02X:%02X", random.nextInt(256), random.nextInt(256), random.nextInt(256), random.nextInt(256), random.nextInt(256));
    }

    private ResponseEntity<String> call(String method, String path, String query, String sign) {
        // The query is not URL-encoded, so values must contain nothing that URI.create would
        // reject, such as spaces. For POST, the signed text is both the query string and the body.
        RequestEntity<?> req = "GET".equals(method)
                ? RequestEntity.get(URI.create(http.getRootUri() + "/api/" + path + "?" + query + "&sign=" + sign)).build()
                : RequestEntity.post(URI.create(http.getRootUri() + "/api/" + path + "?" + query + "&sign=" + sign))
                        .contentType(MediaType.TEXT_PLAIN).body(query);
        return http.exchange(req, String.class);
    }

    private JsonNode get(String path, String query) throws Exception {
        return ok(call("GET", path, query, sign(query)));
    }

    private JsonNode post(String path, String query) throws Exception {
        return ok(call("POST", path, query, sign(query)));
    }

    private JsonNode ok(ResponseEntity<String> res) throws Exception {
        // The response body is the assertion message, so a failed status shows the server's
        // answer.
        assertEquals(200, res.getStatusCodeValue(), res.getBody());
        return json.readTree(res.getBody());
    }

    @Test
    void accessServersAndSites() throws Exception {
        // The new access server's id is needed by the other access server and site calls.
        String asId = post("access_server_new", "ip=127.0.0.1&type=Mikrotik&login=api&place=api-test").get("id").asText();
        assertEquals("Mikrotik", get("access_server_get", "id=" + asId).get("type").asText());
        assertFalse(get("access_server_action", "id=" + asId + "&enabled=false").get("enabled").asBoolean());
        assertEquals("OK", post("access_server_update", "id=" + asId + "&ip=127.0.0.2&type=Mikrotik").get("note").asText());
        assertEquals("127.0.0.2", get("access_server_get", "id=" + asId).get("ip").asText());
        // An unknown id is still answered with 200, with the note "not found".
        assertEquals("not found", get("access_server_get", "id=no-such-server").get("note").asText());

        // The site number falls between 800000 and 898999. Creating it a second time with the same
        // id gives the note "error".
        String number = String.valueOf(800000 + random.nextInt(99999));
        assertEquals("OK", post("site_new", "id=" + number + "&address=api-site&access_server=" + asId).get("note").asText());
        assertEquals("error", post("site_new", "id=" + number + "&address=again").get("note").asText());
        // site_get and site_action take the site as "number", while site_new and site_update take
        // "id".
        assertEquals("api-site", get("site_get", "number=" + number).get("address").asText());
        assertFalse(get("site_action", "number=" + number + "&enabled=false").get("enabled").asBoolean());
        assertEquals("OK", post("site_update", "id=" + number + "&address=api-site-2&access_server=" + asId).get("note").asText());
        assertEquals("api-site-2", get("site_get", "number=" + number).get("address").asText());
        assertEquals("not found", get("site_get", "number=no-such-site").get("note").asText());
        assertEquals("not found", post("site_update", "id=no-such-site").get("note").asText());
    }

    @Test
    void customersCreateGetUpdateBlockAuthorizeAndPay() throws Exception {
        String mac = mac();
        // A customer created through the API reads back with smsCode "MAN". A second create for
        // the same mac gives "already exist".
        assertEquals("OK", post("customer_create", "mac=" + mac + "&phone=79160000001&adLogin=&password=").get("note").asText());
        assertEquals("already exist", post("customer_create", "mac=" + mac + "&adLogin=&password=").get("note").asText());
        assertEquals("MAN", get("customer_get", "mac=" + mac).get("smsCode").asText());
        assertEquals("1", post("customer_update", "mac=" + mac + "&phone=79160000002&note=api").get("changed").asText());
        assertEquals("79160000002", get("customer_get", "mac=" + mac).get("phone").asText());
        assertEquals("OK", get("customer_resetauth", "mac=" + mac).get("note").asText());

        assertEquals("1", post("customer_block", "mac=" + mac + "&action=disable").get("updated").asText());
        // Disabling a customer stores a negative block "until" value.
        assertTrue(get("customer_get", "mac=" + mac).at("/block/until").asLong() < 0);
        assertEquals("no customer entries updated", post("customer_block", "mac=" + mac() + "&action=disable").get("note").asText());
        // customer_block needs a mac or a login. An unknown mac gives a note instead of an error
        // status.
        assertEquals("either mac or login must present", post("customer_block", "action=enable").get("note").asText());

        // Only "mac=..." is signed here, while the URL also carries key and timeout, and the call
        // is accepted. An unknown key gives "expired".
        assertEquals("expired", ok(call("GET", "customer_authorize", "mac=" + mac + "&key=no-such-key&timeout=600", sign("mac=" + mac))).get("note").asText());
        String other = mac();
        // An unknown mac with no create parameters is refused, and no customer is created, as the
        // next line confirms.
        assertEquals("not found, no create params", ok(call("GET", "customer_authorize", "mac=" + other + "&key=k&timeout=600", sign("mac=" + other))).get("note").asText());
        assertEquals("not found", get("customer_get", "mac=" + other).get("note").asText());

        // The connection is cached so its generated key is recognised by customer_pay. The payment
        // is sent as JSON with no signature.
        ConnectionInfo ci = new ConnectionInfo();
        ci.setMac(mac);
        ci.setSite("1");
        cic.put(ci);
        // accountId is stored as the customer's lastPaymentInvoice and speedLimitRx as its speed
        // limit; the reads below check both.
        String pay = "{\"mac\":\"" + mac + "\",\"key\":\"" + ci.getKey() + "\",\"timeout\":\"2030-01-01 00:00:00\",\"amount\":100.0,"
                + "\"accountId\":\"acc-1\",\"tariff\":\"t1\",\"speedLimitRx\":512,\"url\":\"http://example.test/\"}";
        JsonNode paid = ok(http.exchange(RequestEntity.post(URI.create(http.getRootUri() + "/api/customer_pay"))
                .contentType(MediaType.APPLICATION_JSON).body(pay), String.class));
        assertEquals("OK", paid.get("note").asText());
        JsonNode cust = get("customer_get", "mac=" + mac);
        assertEquals("acc-1", cust.at("/payment/lastPaymentInvoice").asText());
        assertEquals(512, cust.get("speedLimitRx").asInt());
        // The same payment with a key unknown to the cache gives "key not found".
        assertEquals("key not found", ok(http.exchange(RequestEntity.post(URI.create(http.getRootUri() + "/api/customer_pay"))
                .contentType(MediaType.APPLICATION_JSON).body(pay.replace(ci.getKey(), "none")), String.class)).get("note").asText());

        // from outside the allowed subnets the payment is refused and nothing recorded
        parameters.setProperty("allowed_subnets", "10.0.0.0/8", "test");
        ipChecker.init();
        try {
            assertEquals(403, http.exchange(RequestEntity.post(URI.create(http.getRootUri() + "/api/customer_pay"))
                    .contentType(MediaType.APPLICATION_JSON).body(pay.replace("acc-1", "acc-2")), String.class).getStatusCodeValue());
            // The refused payment, with "acc-2", left the recorded invoice at "acc-1".
            assertEquals("acc-1", get("customer_get", "mac=" + mac).at("/payment/lastPaymentInvoice").asText());
        } finally {
            parameters.setProperty("allowed_subnets", "", "test");
            ipChecker.init();
        }
    }

    @Test
    void sessionsTrafficUsersVouchersAndNewClient() throws Exception {
        String mac = mac();
        Session s = new Session();
        s.setMac(mac);
        s.setCustomerId("api-" + mac);
        s.setSiteId("1");
        // The session started a minute ago with fixed traffic counters. It is reported as the
        // single current session for this mac.
        s.setStartTime(System.currentTimeMillis() - 60_000L);
        s.setSent(1000);
        s.setReceived(2000);
        s = sessions.create(s);
        JsonNode list = get("sessions_get", "mac=" + mac);
        assertEquals(1, list.get("count").asInt());
        assertTrue(list.get("current").asBoolean());
        assertEquals(s.getId(), list.at("/id/0").asText());
        // "last" is accepted as the session id and resolves to the session just created.
        assertEquals(s.getId(), get("session_get", "mac=" + mac + "&id=last").get("id").asText());
        assertEquals("not found", get("session_get", "mac=" + mac + "&id=no-such-session").get("note").asText());
        assertEquals("not found", get("session_reset", "mac=" + mac + "&id=" + s.getId()).get("note").asText());
        // traffic_get takes epoch seconds; here the range is from an hour ago to a minute ahead. A
        // non-numeric "from" gives a named-parameter note.
        long now = System.currentTimeMillis() / 1000;
        assertTrue(get("traffic_get", "from=" + (now - 3600) + "&to=" + (now + 60)).isArray());
        assertEquals("invalid parameter 'from'", get("traffic_get", "from=yesterday&to=" + now).get("note").asText());

        String login = "api-user-" + random.nextInt(1000000);
        assertEquals("OK", post("user_new", "login=" + login + "&password=secret1").get("note").asText());
        assertEquals("User already exists", post("user_new", "login=" + login).get("note").asText());
        JsonNode user = get("user_get", "username=" + login);
        // user_get returns the password field as JSON null.
        assertTrue(user.get("password").isNull());
        assertEquals("OK", post("user_update", "login=" + login + "&password=secret2").get("note").asText());
        assertEquals("not found", post("user_update", "login=no-such-user").get("note").asText());

        VoucherGroup group = voucherGroups.create(new VoucherGroup("api-group-" + random.nextInt(1000000), 0, "admin"));
        // voucher_new returns a non-empty code. A bad groupId is reported in "reason", not "note".
        JsonNode voucher = post("voucher_new", "name=api-voucher&groupId=" + group.getId() + "&duration=2");
        assertEquals("OK", voucher.get("note").asText());
        assertFalse(voucher.get("code").asText().isEmpty());
        assertEquals("voucher group ID is invalid", post("voucher_new", "name=v&groupId=none").get("reason").asText());

        // "new" creates a client in one call: it answers with the site number and a generated web
        // user password 8 characters long. Reusing the number gives the site-exists message, and a
        // request without an address gives the missing-address message.
        String site = String.valueOf(900000 + random.nextInt(99999));
        JsonNode created = post("new", "access_server_type=Mikrotik&access_server_ip=127.0.0.1&address=new-client&contactName=Ivan"
                + "&webinterface_user_login=owner-" + site + "&site_id=" + site);
        assertEquals("OK", created.get("note").asText());
        assertEquals(site, created.get("site_id").asText());
        assertEquals(8, created.get("webinterface_user_password").asText().length());
        assertEquals("Площадка с номером " + site + " уже существует", post("new", "access_server_type=Mikrotik&address=a&contactName=b"
                + "&webinterface_user_login=x-" + site + "&site_id=" + site).get("note").asText());
        assertEquals("Не указан address", post("new", "access_server_type=Mikrotik").get("note").asText());
    }

    @Test
    void signatureAndApiSwitchRules() throws Exception {
        String mac = mac();
        // A signature over different text is answered with 401 and a fixed plain-text body.
        ResponseEntity<String> wrong = call("GET", "customer_get", "mac=" + mac, sign("mac=" + mac + "x"));
        assertEquals(401, wrong.getStatusCodeValue());
        assertEquals("API signature verification failed", wrong.getBody());
        // For POST, a signature made for a different mac is also refused with 401.
        assertEquals(401, call("POST", "customer_create", "mac=" + mac, sign("mac=" + mac() )).getStatusCodeValue());
        // With no sign parameter at all, the answer is 500, not 401, and the body mentions "sign".
        ResponseEntity<String> unsigned = http.getForEntity("/api/customer_get?mac=" + mac, String.class);
        assertEquals(500, unsigned.getStatusCodeValue());
        assertTrue(unsigned.getBody().contains("sign"));

        Settings s = settings.find();
        boolean was = s.isApiEnabled();
        try {
            // With the API switched off, even /api/statistic and /api/check, which are called
            // without a signature, are answered with 403.
            s.setApiEnabled(false);
            settings.update(s);
            assertEquals(403, http.getForEntity("/api/statistic", String.class).getStatusCodeValue());
            assertEquals(403, http.getForEntity("/api/check?mac=" + mac, String.class).getStatusCodeValue());
            s.setApiEnabled(true);
            settings.update(s);
            // With the API on, an unknown mac reads back as status "notfound", while a malformed
            // mac gives 500. The finally block restores the previous switch value.
            assertEquals("notfound", ok(http.getForEntity("/api/check?mac=" + mac, String.class)).get("status").asText());
            assertTrue(http.getForEntity("/api/statistic?plain", String.class).getStatusCode().is2xxSuccessful());
            assertEquals(500, http.getForEntity("/api/check?mac=not-a-mac", String.class).getStatusCodeValue());
        } finally {
            s.setApiEnabled(was);
            settings.update(s);
        }
    }

    @Test
    void iseGuestUserCall() {
        HttpHeaders headers = new HttpHeaders();
        // The call is a PUT with Basic credentials and an XML guestuser body. It expects 200, a
        // vendor XML content type and an ersResponse element in the body.
        headers.set("Authorization", "Basic " + Base64.getEncoder().encodeToString("sponsor:pw".getBytes(StandardCharsets.UTF_8)));
        headers.setContentType(MediaType.APPLICATION_XML);
        ResponseEntity<String> res = http.exchange(RequestEntity.put(URI.create(http.getRootUri() + "/aoi/ise/ers/config/guestuser/"))
                .headers(headers).body("<guestuser><name>guest</name></guestuser>"), String.class);
        assertEquals(200, res.getStatusCodeValue());
        assertEquals("application/vnd.com.cisco.ise.ers.ersresponse.1.0+xml", res.getHeaders().getContentType().toString());
        assertTrue(res.getBody().contains("<ns2:ersResponse"));
    }
}
