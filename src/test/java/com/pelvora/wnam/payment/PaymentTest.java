/*
 * Drives paid access end to end. Each test first creates a priced tariff, a customer with a random
 * MAC and phone, and a cached connection (portalClient). It then submits the tariff choice through
 * /cp/pay (choose), which records a PaymentTransaction in REQUEST state. From there the tests act
 * as the gateway. For Payme they send JSON-RPC calls through a MockMvc with PaymeAuthFilter added
 * (paycom, rpc, account). For Yandex.Kassa they post md5-signed notices (yandex). Finally they
 * check the customer's payment data and the PaymentStatManager records. Tests that change the
 * shared test-interfaces setting restore it in finally.
 */
package com.pelvora.wnam.payment;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.pelvora.wnam.Customer;
import com.pelvora.wnam.Settings;
import com.pelvora.wnam.WnamContextTest;
import com.pelvora.wnam.documents.paidaccess.PaymentTransaction;
import com.pelvora.wnam.documents.paidaccess.Tariff;
import com.pelvora.wnam.documents.paidaccess.TariffElement;
import com.pelvora.wnam.manager.AppParameterManager;
import com.pelvora.wnam.manager.CustomerManager;
import com.pelvora.wnam.manager.PaymentStatManager;
import com.pelvora.wnam.manager.SettingsManager;
import com.pelvora.wnam.manager.TariffManager;
import com.pelvora.wnam.services.connection.ConnectionInfo;
import com.pelvora.wnam.services.connection.ConnectionInfoCache;
import com.pelvora.wnam.web.api.payme.merchant.PaymeAuthFilter;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashSet;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

import javax.servlet.http.Cookie;

import org.apache.commons.codec.digest.DigestUtils;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.mock.web.MockFilterChain;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.MvcResult;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;
import org.springframework.web.context.WebApplicationContext;

/**
 * Paid access: a portal client choosing a tariff at /cp/pay, the Payme merchant JSON-RPC API
 * behind its auth filter, the Yandex.Kassa notices and the test payment form. The tests play the
 * payment gateway's part themselves (the stand-in in stubs/paygate only ever answers unpaid).
 */
class PaymentTest extends WnamContextTest {

    /**
     * This header matches the filter built in paycom() and in the auth-filter test: login Paycom,
     * and test-key is the second of the two listed keys.
     */
    private static final String PAYME_AUTH = "Basic " + Base64.getEncoder()
            .encodeToString("Paycom:test-key".getBytes(StandardCharsets.UTF_8));

    /**
     * Used to build a second MockMvc that has the Payme auth filter, which the inherited mvc
     * lacks.
     */
    @Autowired
    private WebApplicationContext wac;
    @Autowired
    private TariffManager tariffs;
    @Autowired
    private CustomerManager customers;
    @Autowired
    private PaymentStatManager payments;
    @Autowired
    private ConnectionInfoCache cic;
    @Autowired
    private SettingsManager settings;
    @Autowired
    private AppParameterManager parameters;

    private final ObjectMapper json = new ObjectMapper();
    /**
     * Incremented before each RPC call, and every response must echo it. JUnit Jupiter creates a
     * fresh instance per test method by default, so ids restart at 1 in each test.
     */
    private int rpcId;

    /** A customer at the portal with a connection of its own and a one-hour tariff costing 50. */
    private ConnectionInfo portalClient(Tariff.PaymentGatewayVendor vendor, Tariff[] tariff) {
        // The one-element tariff array works as an out-parameter, so callers get the created
        // tariff as well as the returned connection.
        Tariff tar = new Tariff();
        tar.setName("Тариф " + UUID.randomUUID());
        tar.setPaymentGatewayVendor(vendor);
        tar.setFreeSessionTimeout(600);
        TariffElement te = new TariffElement();
        te.setNumber(1);
        te.setName("Час");
        // Price 50 with duration 1. Callers expect 5000 in gateway minor units, and paidUntil more
        // than 3500 s ahead after payment, which is consistent with one hour.
        te.setPrice(50);
        te.setDuration(1);
        tar.getTariffElements().add(te);
        // The stored tariff returned by create is kept, since its id is needed for the tariffId
        // parameter.
        tariff[0] = tariffs.create(tar);
        Random r = new Random();
        // The 0A prefix plus five random bytes keep customers from separate tests apart. Fixed
        // MACs such as 0A:00:00:00:00:00 and 0A:00:00:00:00:01 are used as unknown customers.
        String mac = String.format("0A:%02X:%02X:%02X:%02X:%02X", r.nextInt(256), r.nextInt(256), r.nextInt(256), r.nextInt(256), r.nextInt(256));
        Customer c = new Customer();
        c.setMac(mac);
        // The phone is 7916 followed by seven digits in 1000000–9999998.
        c.setPhone("7916" + (1000000 + r.nextInt(8999999)));
        customers.create(c);
        ConnectionInfo ci = new ConnectionInfo();
        ci.setMac(mac);
        ci.setPhone(c.getPhone());
        // The connection is put in the cache; its key is the wnam cookie value that /cp/pay uses
        // to find this client.
        ci.setSite("1");
        ci.setDst("http://example.test/");
        cic.put(ci);
        return ci;
    }

    /** Chooses the tariff element at /cp/pay as the portal's pay form does (from the test form). */
    private String choose(ConnectionInfo ci, Tariff tar, String amount) throws Exception {
        // The amount must equal the chosen element's price: "50" matches, and "49" is refused as a
        // wrong element. The Referer points at the test form.
        return mvc.perform(post("/cp/pay").cookie(new Cookie("wnam", ci.getKey()))
                        .header("Referer", "http://127.0.0.1/cp/testform")
                        .param("tariffId", tar.getId()).param("amount", amount).param("time", "1"))
                .andReturn().getResponse().getContentAsString(StandardCharsets.UTF_8);
    }

    @Test
    void portalClientChoosesTariffAndIsSentToTheGateway() throws Exception {
        Tariff[] tar = new Tariff[1];
        ConnectionInfo ci = portalClient(Tariff.PaymentGatewayVendor.PAYME, tar);
        String page = choose(ci, tar[0], "50");
        // The chosen price 50 is rendered as amount 5000, that is price × 100. The customer_id
        // account field is the MAC, which the Payme calls below send back.
        assertTrue(page.contains("name=amount value='5000'"), page);
        assertTrue(page.contains("account[customer_id] value='" + ci.getMac() + "'"), page);
        PaymentTransaction pt = tariffs.getByCustomer(ci.getMac());
        assertEquals(PaymentTransaction.Status.REQUEST, pt.getStatus());
        // Choosing a tariff counts one payment attempt. A successful Yandex aviso later resets
        // this count to 0.
        assertEquals(1, customers.findByMac(ci.getMac()).getPaymentAttempt());
        // the same request again, through GET, gives the gateway form again
        String again = mvc.perform(get("/cp/pay").cookie(new Cookie("wnam", ci.getKey())))
                .andReturn().getResponse().getContentAsString(StandardCharsets.UTF_8);
        // GET /cp/pay rebuilds the gateway form from the REQUEST transaction already stored, with
        // no parameters.
        assertTrue(again.contains("test.paycom.uz"), again);
    }

    @Test
    void portalPaymentRefusesWrongElementAndLostConnection() throws Exception {
        Tariff[] tar = new Tariff[1];
        ConnectionInfo ci = portalClient(Tariff.PaymentGatewayVendor.YANDEX_KASSA, tar);
        String wrong = choose(ci, tar[0], "49");
        assertTrue(wrong.contains("Неправильный тарифный элемент"), wrong);
        // A ConnectionInfo never put in the cache has a key the portal cannot resolve, which
        // yields the session-expired page.
        String lost = choose(new ConnectionInfo(), tar[0], "50");
        assertTrue(lost.contains("Сессия истекла"), lost);
        // After the refused choice no transaction exists, so GET /cp/pay reports an invalid status
        // instead of a gateway form.
        String noRequest = mvc.perform(get("/cp/pay").cookie(new Cookie("wnam", ci.getKey())))
                .andReturn().getResponse().getContentAsString(StandardCharsets.UTF_8);
        assertTrue(noRequest.contains("Абонент имеет некорректный статус CI"), noRequest);
    }

    private MockMvc paycom() {
        // The filter joined as WebConfig registers it, here with a test key of its own.
        return MockMvcBuilders.webAppContextSetup(wac)
                .addFilter(new PaymeAuthFilter("Paycom", "other-key, test-key"), "/api/paycom").build();
    }

    private JsonNode rpc(MockMvc paycom, String method, String params) throws Exception {
        // Builds a JSON-RPC 2.0 envelope. params is inserted as raw JSON text, so callers must
        // pass complete, valid JSON.
        String body = "{\"jsonrpc\":\"2.0\",\"id\":" + (++rpcId) + ",\"method\":\"" + method + "\",\"params\":" + params + "}";
        MvcResult res = paycom.perform(post("/api/paycom").header("Authorization", PAYME_AUTH)
                .contentType(MediaType.APPLICATION_JSON).content(body)).andReturn();
        // Errors also come back with HTTP 200: the error codes checked later are read from the
        // body's error object, not from the status.
        assertEquals(200, res.getResponse().getStatus());
        JsonNode node = json.readTree(res.getResponse().getContentAsString(StandardCharsets.UTF_8));
        assertEquals(rpcId, node.get("id").asInt());
        return node;
    }

    private static String account(String mac, int amount) {
        // Returns an unclosed object. Callers append "}" or further fields and then "}", e.g.
        // account(mac, 5000) + "}" gives {"amount":5000,"account":{"customer_id":"…"}}.
        return "{\"amount\":" + amount + ",\"account\":{\"customer_id\":\"" + mac + "\"}";
    }

    @Test
    void paymeCallSequenceWithItsAuthHeader() throws Exception {
        Tariff[] tar = new Tariff[1];
        ConnectionInfo ci = portalClient(Tariff.PaymentGatewayVendor.PAYME, tar);
        choose(ci, tar[0], "50");
        MockMvc paycom = paycom();
        String id = "payme-" + UUID.randomUUID();

        // This sequence relies on choose having created the REQUEST transaction for 50:
        // CheckPerformTransaction with 5000 is allowed only for that MAC and amount.
        assertTrue(rpc(paycom, "CheckPerformTransaction", account(ci.getMac(), 5000) + "}").at("/result/allow").asBoolean());
        JsonNode created = rpc(paycom, "CreateTransaction", account(ci.getMac(), 5000) + ",\"id\":\"" + id + "\",\"time\":" + System.currentTimeMillis() + "}");
        // State 1 means created. The returned transaction id is the orderId of the portal's
        // PaymentTransaction, not the Payme id.
        assertEquals(1, created.at("/result/state").asInt());
        String order = tariffs.getByCustomer(ci.getMac()).getOrderId();
        assertEquals(order, created.at("/result/transaction").asText());
        assertEquals(1, rpc(paycom, "CheckTransaction", "{\"id\":\"" + id + "\"}").at("/result/state").asInt());

        JsonNode performed = rpc(paycom, "PerformTransaction", "{\"id\":\"" + id + "\"}");
        // Performing moves the state to 2, credits the customer with the Payme id as last invoice,
        // and adds a payment record under that id.
        assertEquals(2, performed.at("/result/state").asInt());
        Customer paid = customers.findByMac(ci.getMac());
        assertEquals(id, paid.getPayment().getLastPaymentInvoice());
        assertTrue(paid.getPayment().getPaidUntil() > System.currentTimeMillis() + 3500_000L);
        assertNotNull(payments.getByTransactionId(id));

        JsonNode cancelled = rpc(paycom, "CancelTransaction", "{\"id\":\"" + id + "\",\"reason\":5}");
        // Cancelling after perform gives -2. CheckTransaction then reports the same state, the
        // given reason and the same cancel_time.
        assertEquals(-2, cancelled.at("/result/state").asInt());
        JsonNode checked = rpc(paycom, "CheckTransaction", "{\"id\":\"" + id + "\"}");
        assertEquals(-2, checked.at("/result/state").asInt());
        assertEquals(5, checked.at("/result/reason").asInt());
        assertEquals(cancelled.at("/result/cancel_time").asLong(), checked.at("/result/cancel_time").asLong());

        long now = System.currentTimeMillis();
        JsonNode statement = rpc(paycom, "GetStatement", "{\"from\":" + (now - 3600_000L) + ",\"to\":" + now + "}");
        assertTrue(statement.at("/result/transactions").isArray());
        // Called last in this test, so an earlier call cannot be affected if the key changes.
        assertTrue(rpc(paycom, "ChangePassword", "{\"password\":\"new-key\"}").at("/result/success").asBoolean());
    }

    @Test
    void paymeStatementListsTheTransactionsOfItsPeriod() throws Exception {
        // from is taken before any transaction exists, so the statement window covers only what
        // this loop creates.
        long from = System.currentTimeMillis();
        MockMvc paycom = paycom();
        Set<String> ids = new HashSet<>();
        for (int i = 0; i < 2; i++) {
            Tariff[] tar = new Tariff[1];
            ConnectionInfo ci = portalClient(Tariff.PaymentGatewayVendor.PAYME, tar);
            choose(ci, tar[0], "50");
            String id = "payme-" + UUID.randomUUID();
            rpc(paycom, "CreateTransaction", account(ci.getMac(), 5000) + ",\"id\":\"" + id + "\",\"time\":" + System.currentTimeMillis() + "}");
            rpc(paycom, "PerformTransaction", "{\"id\":\"" + id + "\"}");
            ids.add(id);
            // The second customer's transaction is removed after its payment. The statement must
            // still list it, so GetStatement relies on the payment records, not on open
            // transactions.
            if (i == 1) {
                // as a tariff over 12 hours leaves it: kept only as its payment record
                tariffs.removeTransaction(ci.getMac());
            }
        }
        long to = System.currentTimeMillis();
        Set<String> listed = new HashSet<>();
        rpc(paycom, "GetStatement", "{\"from\":" + from + ",\"to\":" + to + "}").at("/result/transactions").forEach(t -> {
            listed.add(t.get("id").asText());
            assertEquals(2, t.get("state").asInt());
        });
        // Set equality requires exactly the two ids performed here, each in state 2.
        assertEquals(ids, listed);
        // A window from a day ago to an hour ago ends before from, so it must be empty.
        assertEquals(0, rpc(paycom, "GetStatement", "{\"from\":" + (from - 86_400_000L) + ",\"to\":" + (from - 3_600_000L) + "}")
                .at("/result/transactions").size());
    }

    @Test
    void paymeErrorCodesForWrongAccountAmountAndState() throws Exception {
        Tariff[] tar = new Tariff[1];
        ConnectionInfo ci = portalClient(Tariff.PaymentGatewayVendor.PAYME, tar);
        choose(ci, tar[0], "50");
        MockMvc paycom = paycom();
        String id = "payme-" + UUID.randomUUID();
        long time = System.currentTimeMillis();

        // Codes per case: -31050 for an unknown customer_id, -31001 for 4900 against the expected
        // 5000, and -32600 when CreateTransaction lacks id and time.
        assertEquals(-31050, rpc(paycom, "CheckPerformTransaction", account("0A:00:00:00:00:00", 5000) + "}").at("/error/code").asInt());
        assertEquals(-31001, rpc(paycom, "CheckPerformTransaction", account(ci.getMac(), 4900) + "}").at("/error/code").asInt());
        assertEquals(-31001, rpc(paycom, "CreateTransaction", account(ci.getMac(), 4900) + ",\"id\":\"" + id + "\",\"time\":" + time + "}").at("/error/code").asInt());
        assertEquals(-32600, rpc(paycom, "CreateTransaction", account(ci.getMac(), 5000) + "}").at("/error/code").asInt());
        // -31003 is returned for an unknown Payme id by Perform, Cancel and Check alike, and
        // -32601 for an unknown method name.
        assertEquals(-31003, rpc(paycom, "PerformTransaction", "{\"id\":\"no-such-id\"}").at("/error/code").asInt());
        assertEquals(-31003, rpc(paycom, "CancelTransaction", "{\"id\":\"no-such-id\",\"reason\":1}").at("/error/code").asInt());
        assertEquals(-31003, rpc(paycom, "CheckTransaction", "{\"id\":\"no-such-id\"}").at("/error/code").asInt());
        assertEquals(-32601, rpc(paycom, "NoSuchMethod", "{}").at("/error/code").asInt());
        // GetStatement without to is rejected as -32600, like CheckPerformTransaction without
        // account. Its Russian message names params.account.
        assertEquals(-32600, rpc(paycom, "GetStatement", "{\"from\":" + time + "}").at("/error/code").asInt());
        JsonNode missing = rpc(paycom, "CheckPerformTransaction", "{\"amount\":5000}");
        assertEquals(-32600, missing.at("/error/code").asInt());
        assertTrue(missing.at("/error/message/ru").asText().contains("params.account"));
    }

    @Test
    void paymeTransactionStateRules() throws Exception {
        Tariff[] tar = new Tariff[1];
        ConnectionInfo ci = portalClient(Tariff.PaymentGatewayVendor.PAYME, tar);
        choose(ci, tar[0], "50");
        MockMvc paycom = paycom();
        String id = "payme-" + UUID.randomUUID();
        String create = account(ci.getMac(), 5000) + ",\"id\":\"" + id + "\",\"time\":" + System.currentTimeMillis() + "}";

        long createTime = rpc(paycom, "CreateTransaction", create).at("/result/create_time").asLong();
        // a repeated create keeps the first creation time; another id for the same order is refused
        assertEquals(createTime, rpc(paycom, "CreateTransaction", create).at("/result/create_time").asLong());
        assertEquals(-31051, rpc(paycom, "CreateTransaction", create.replace(id, id + "-2")).at("/error/code").asInt());

        JsonNode cancelled = rpc(paycom, "CancelTransaction", "{\"id\":\"" + id + "\",\"reason\":3}");
        // Cancelling before perform gives -1. Repeating the cancel keeps state and cancel_time,
        // and perform_time stays 0.
        assertEquals(-1, cancelled.at("/result/state").asInt());
        JsonNode again = rpc(paycom, "CancelTransaction", "{\"id\":\"" + id + "\",\"reason\":3}");
        assertEquals(-1, again.at("/result/state").asInt());
        assertEquals(cancelled.at("/result/cancel_time").asLong(), again.at("/result/cancel_time").asLong());
        JsonNode checked = rpc(paycom, "CheckTransaction", "{\"id\":\"" + id + "\"}");
        assertEquals(-1, checked.at("/result/state").asInt());
        assertEquals(0, checked.at("/result/perform_time").asLong());
    }

    @Test
    void paymeAuthFilterChecksAddressAndCredentials() throws Exception {
        PaymeAuthFilter filter = new PaymeAuthFilter("Paycom", "other-key, test-key");
        MockHttpServletRequest foreign = new MockHttpServletRequest("POST", "/api/paycom");
        foreign.setRemoteAddr("10.1.2.3");
        foreign.addHeader("Authorization", PAYME_AUTH);
        MockHttpServletResponse res = new MockHttpServletResponse();
        filter.doFilter(foreign, res, new MockFilterChain());
        assertEquals(403, res.getStatus());

        String wrong = "Basic " + Base64.getEncoder().encodeToString("Paycom:bad".getBytes(StandardCharsets.UTF_8));
        // Both a missing header and a wrong key from the local address get 401.
        for (String auth : new String[]{null, wrong}) {
            MockHttpServletRequest req = new MockHttpServletRequest("POST", "/api/paycom");
            if (auth != null) {
                req.addHeader("Authorization", auth);
            }
            res = new MockHttpServletResponse();
            filter.doFilter(req, res, new MockFilterChain());
            assertEquals(401, res.getStatus());
        }

        MockHttpServletRequest ok = new MockHttpServletRequest("POST", "/api/paycom");
        ok.addHeader("Authorization", PAYME_AUTH);
        MockFilterChain chain = new MockFilterChain();
        filter.doFilter(ok, new MockHttpServletResponse(), chain);
        // MockFilterChain records the request only when the filter calls it. A non-null request
        // therefore means the call was passed on.
        assertNotNull(chain.getRequest(), "the second of the listed keys lets the call through");
    }

    private String yandex(String action, String mac, String sum, String invoice, boolean goodSign) throws Exception {
        String shopId = "shop-1";
        // Signature: uppercase MD5 hex of action;sum;643;1001;shopId;invoice;mac;password. The
        // same fixed values are sent as parameters. With goodSign false, md5 is "00".
        String md5 = DigestUtils.md5Hex(action + ";" + sum + ";643;1001;" + shopId + ";" + invoice + ";" + mac + ";"
                + parameters.getProperty("yandex_kassa_password")).toUpperCase();
        // checkOrder goes to /api/yandex/check and every other action to /api/yandex/aviso.
        return mvc.perform(post("/api/yandex/" + ("checkOrder".equals(action) ? "check" : "aviso"))
                        .param("action", action).param("orderSumAmount", sum).param("orderSumCurrencyPaycash", "643")
                        .param("orderSumBankPaycash", "1001").param("shopId", shopId).param("invoiceId", invoice)
                        .param("customerNumber", mac).param("md5", goodSign ? md5 : "00"))
                .andReturn().getResponse().getContentAsString();
    }

    @Test
    void yandexKassaCheckAndAviso() throws Exception {
        Tariff[] tar = new Tariff[1];
        ConnectionInfo ci = portalClient(Tariff.PaymentGatewayVendor.YANDEX_KASSA, tar);
        assertTrue(choose(ci, tar[0], "50").contains("name=customerNumber value='" + ci.getMac() + "'"));
        String invoice = String.valueOf(System.nanoTime());

        // Response codes per case: 200 for an unknown MAC, 100 for 40.00 against the price 50, 1
        // for a bad signature, and 0 for a valid check echoing the invoiceId.
        assertTrue(yandex("checkOrder", "0A:00:00:00:00:01", "50.00", invoice, true).contains("code='200'"));
        assertTrue(yandex("checkOrder", ci.getMac(), "40.00", invoice, true).contains("code='100'"));
        assertTrue(yandex("checkOrder", ci.getMac(), "50.00", invoice, false).contains("code='1'"));
        String check = yandex("checkOrder", ci.getMac(), "50.00", invoice, true);
        assertTrue(check.contains("<checkOrderResponse") && check.contains("code='0'") && check.contains("invoiceId='" + invoice + "'"), check);

        assertTrue(yandex("paymentAviso", ci.getMac(), "50.00", invoice, false).contains("code='1'"));
        // A rejected aviso leaves the REQUEST transaction in place, so the signed aviso after it
        // can still credit the customer.
        assertNotNull(tariffs.getByCustomer(ci.getMac()));
        String aviso = yandex("paymentAviso", ci.getMac(), "50.00", invoice, true);
        assertTrue(aviso.contains("<paymentAvisoResponse") && aviso.contains("code='0'"), aviso);
        Customer paid = customers.findByMac(ci.getMac());
        assertEquals(invoice, paid.getPayment().getLastPaymentInvoice());
        // The signed aviso records the invoice as last payment, resets the attempt count from 1 to
        // 0, extends paidUntil and stores a payment record under the invoice.
        assertEquals(0, paid.getPaymentAttempt());
        assertTrue(paid.getPayment().getPaidUntil() > System.currentTimeMillis() + 3500_000L);
        assertNotNull(payments.getByTransactionId(invoice));

        // The success page redirects to the connection's dst. Fail redirects when the cookie finds
        // a connection and answers 400 without one.
        assertEquals("http://example.test/", mvc.perform(get("/api/yandex/success").cookie(new Cookie("wnam", ci.getKey())))
                .andReturn().getResponse().getHeader("Location"));
        assertEquals(302, mvc.perform(get("/api/yandex/fail").cookie(new Cookie("wnam", ci.getKey()))).andReturn().getResponse().getStatus());
        assertEquals(400, mvc.perform(get("/api/yandex/fail")).andReturn().getResponse().getStatus());
    }

    @Test
    void testPayFormCreditsCustomerOnlyWhenTestInterfacesAreOn() throws Exception {
        Tariff[] tar = new Tariff[1];
        ConnectionInfo ci = portalClient(Tariff.PaymentGatewayVendor.YANDEX_KASSA, tar);
        Settings s = settings.find();
        boolean was = s.isTestInterfaces();
        try {
            s.setTestInterfaces(false);
            settings.update(s);
            // With test interfaces off, POST /cp/testpay is refused with 403 before its parameters
            // are read.
            assertEquals(403, mvc.perform(post("/cp/testpay").param("mac", ci.getMac())).andReturn().getResponse().getStatus());

            s.setTestInterfaces(true);
            settings.update(s);
            String form = mvc.perform(get("/cp/testpay")).andReturn().getResponse().getContentAsString(StandardCharsets.UTF_8);
            assertTrue(form.contains("<option value='" + tar[0].getId() + "'"), form);
            String done = mvc.perform(post("/cp/testpay").param("mac", ci.getMac()).param("tariff", tar[0].getId())
                            .param("orderId", "000123").param("amount", "50").param("time", "30"))
                    .andReturn().getResponse().getContentAsString(StandardCharsets.UTF_8);
            assertTrue(done.startsWith("putTestPayForm"), done);
            Customer paid = customers.findByMac(ci.getMac());
            // The test payment's invoice is Test_<mac>_<orderId>, here with orderId 000123, and
            // the same id keys the payment record.
            assertEquals("Test_" + ci.getMac() + "_000123", paid.getPayment().getLastPaymentInvoice());
            assertNotNull(payments.getByTransactionId("Test_" + ci.getMac() + "_000123"));
            String unknown = mvc.perform(post("/cp/testpay").param("mac", "0A:00:00:00:00:02").param("tariff", tar[0].getId()))
                    .andReturn().getResponse().getContentAsString();
            // An unknown MAC is answered with a plain-text message rather than an error status.
            assertEquals("Customer with mac=0A:00:00:00:00:02 not found", unknown);
        } finally {
            s.setTestInterfaces(was);
            settings.update(s);
        }
    }

    @Test
    void paymeCancelledTransactionIsNotPerformed() throws Exception {
        Tariff[] tar = new Tariff[1];
        ConnectionInfo ci = portalClient(Tariff.PaymentGatewayVendor.PAYME, tar);
        choose(ci, tar[0], "50");
        MockMvc paycom = paycom();
        String id = "payme-" + UUID.randomUUID();
        rpc(paycom, "CreateTransaction", account(ci.getMac(), 5000) + ",\"id\":\"" + id + "\",\"time\":" + System.currentTimeMillis() + "}");
        assertEquals(-1, rpc(paycom, "CancelTransaction", "{\"id\":\"" + id + "\",\"reason\":3}").at("/result/state").asInt());
        // Perform after cancel keeps state -1 instead of reaching 2, and no payment record is
        // stored.
        assertEquals(-1, rpc(paycom, "PerformTransaction", "{\"id\":\"" + id + "\"}").at("/result/state").asInt());
        assertEquals(-1, rpc(paycom, "CheckTransaction", "{\"id\":\"" + id + "\"}").at("/result/state").asInt());
        assertEquals(null, payments.getByTransactionId(id));
    }

    @Test
    void paymeFractionalPriceIsChargedInFull() throws Exception {
        Tariff[] tar = new Tariff[1];
        ConnectionInfo ci = portalClient(Tariff.PaymentGatewayVendor.PAYME, tar);
        // The price is changed and saved before choose, so the /cp/pay amount check compares
        // against 10.5.
        tar[0].getTariffElements().get(0).setPrice(10.5);
        tariffs.update(tar[0]);
        String page = choose(ci, tar[0], "10.5");
        // 10.5 × 100 = 1050, so the fractional part reaches the gateway amount, and
        // CheckPerformTransaction accepts 1050.
        assertTrue(page.contains("name=amount value='1050'"), page);
        assertTrue(rpc(paycom(), "CheckPerformTransaction", account(ci.getMac(), 1050) + "}").at("/result/allow").asBoolean());
    }
}
