/*
 * Drives the portal's local sign-in flows through MockMvc. Each test builds a site with the access
 * method under test using the inherited site helper, then opens the portal as a client through the
 * test form. It takes the connection key from the returned page and posts that key back to the
 * method's endpoint. Devices are first saved as customers with knownDevice, because the tests
 * expect an unknown device to be refused while there is no licence, and the final login post is
 * expected to stop at the licence refusal. The tests also check what each flow leaves behind:
 * customer fields, voucher activations, quiz answers and the connection cache phase.
 */
package com.pelvora.wnam.portal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import com.pelvora.wnam.AccessMethod;
import com.pelvora.wnam.Customer;
import com.pelvora.wnam.Settings;
import com.pelvora.wnam.Site;
import com.pelvora.wnam.WebInterfaceUser;
import com.pelvora.wnam.documents.AuthMethod;
import com.pelvora.wnam.documents.AuthParams;
import com.pelvora.wnam.documents.PageContainerType;
import com.pelvora.wnam.documents.RedirectParams;
import com.pelvora.wnam.documents.Voucher;
import com.pelvora.wnam.documents.VoucherGroup;
import com.pelvora.wnam.documents.quiz.QuestionBlock;
import com.pelvora.wnam.documents.quiz.QuestionType;
import com.pelvora.wnam.documents.quiz.Quiz;
import com.pelvora.wnam.documents.quiz.QuizAnswers;
import com.pelvora.wnam.manager.AuthMethodManager;
import com.pelvora.wnam.manager.CustomerManager;
import com.pelvora.wnam.manager.QuizAnswersManager;
import com.pelvora.wnam.manager.QuizManager;
import com.pelvora.wnam.manager.VoucherGroupManager;
import com.pelvora.wnam.manager.VoucherManager;
import com.pelvora.wnam.manager.WebInterfaceUserManager;
import com.pelvora.wnam.services.connection.ConnectionInfo;
import com.pelvora.wnam.services.connection.ConnectionInfoCache;
import com.pelvora.wnam.web.QuizController;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

/** The local auth methods of the portal, from the auth page to the licence gate at the access server login. */
class PortalAuthTest extends PortalBase {

    /**
     * Matched as substrings of the rendered body, so any change to the portal's wording breaks
     * these checks.
     */
    private static final String LICENCE_REFUSAL = "Доступ запрещён, нет лицензии";
    /**
     * The tests expect this text when a device that has no customer record tries to authenticate,
     * as checked at the end of voucherCodesAreCheckedForValidityAndDevices.
     */
    private static final String NEW_CUSTOMER_REFUSAL = "Доступ запрещён из-за превышения лимита на число пользователей в системе";

    @Autowired
    private CustomerManager customers;
    @Autowired
    private VoucherGroupManager voucherGroups;
    @Autowired
    private VoucherManager vouchers;
    @Autowired
    private WebInterfaceUserManager users;
    @Autowired
    private QuizManager quizzes;
    @Autowired
    private QuizAnswersManager answers;
    /**
     * Holds the connection entries under the wnam key taken from the page; tests read and
     * overwrite these entries to check or force the phase.
     */
    @Autowired
    private ConnectionInfoCache cic;
    @Autowired
    private AuthMethodManager authMethods;

    /** A device the system already knows: new customers are refused while the licence is missing. */
    private Customer knownDevice(String mac) {
        // The login is set to the MAC, so the record counts as an existing device, and the tests
        // later read it back by that MAC.
        Customer c = new Customer();
        c.setMac(mac);
        c.setLogin(mac);
        return customers.create(c);
    }

    /**
     * Logs in as admin, creates a new group owned by the first admin found, then creates one
     * voucher in it. expireTime is a millisecond timestamp: the tests pass 0 for a voucher they
     * expect to be accepted and a past time for one they expect to be refused.
     */
    private Voucher voucher(long expireTime) throws Exception {
        login("admin", "admin");
        // Takes whichever admin the iterator yields first; next() throws NoSuchElementException if
        // there is none.
        WebInterfaceUser admin = users.findByRole(WebInterfaceUser.Role.ADMIN).iterator().next();
        // Each call makes a fresh group, so each voucher has a group of its own.
        VoucherGroup vg = voucherGroups.create(new VoucherGroup("portal group", 0, admin.getId()));
        Voucher v = new Voucher(vg, "portal voucher");
        v.setExpireTime(expireTime);
        return vouchers.create(v);
    }

    /**
     * The whole voucher path: the auth page shows the voucher form with the configured code format
     * and a code is accepted. The customer is then marked, the voucher counts one activation,
     * check_auth answers 200, and the access server login is refused for lack of licence.
     */
    @Test
    void voucherLetsAKnownDeviceInUpToTheLicenceGate() throws Exception {
        Site site = site(AccessMethod.VOUCHER, PageContainerType.VOUCHER, null);
        String mac = knownDevice(mac()).getMac();
        Voucher v = voucher(0);
        String page = openPortal(site, mac);
        String key = key(page);
        assertTrue(page.contains("action=\"/cp/voucher\"") && page.contains(settingsManager.find().getVoucherFormat()), page);

        // The code is sent in lower case, so the test expects the portal to match codes regardless
        // of case.
        String welcome = body(post("/cp/voucher").param("wnam", key).param("code", v.getCode().toLowerCase()));
        assertTrue(welcome.contains("action=\"/cp/login\""), welcome);
        Customer c = customers.findByMac(mac);
        // After a voucher sign-in the smsCode field is expected to hold the marker VOUCHER, and
        // voucherId the voucher used.
        assertEquals("VOUCHER", c.getSmsCode());
        assertEquals(v.getId(), c.getVoucherId());
        assertEquals(1, vouchers.find(v.getId()).getActivatedCount());
        assertEquals(200, mvc.perform(get("/cp/check_auth").param("wnam", key)).andReturn().getResponse().getStatus());

        // The flow ends here: the login post reaches the licence gate and is refused.
        assertTrue(body(post("/cp/login").param("wnam", key)).contains(LICENCE_REFUSAL));
    }

    /**
     * Refusals on the voucher form. An unknown code and an expired code give the same wrong-code
     * text. A code already used by one device is refused for a second device with the
     * activation-limit text. A device with no customer record is refused even with an unused code.
     */
    @Test
    void voucherCodesAreCheckedForValidityAndDevices() throws Exception {
        Site site = site(AccessMethod.VOUCHER, PageContainerType.VOUCHER, null);
        String key = key(openPortal(site, knownDevice(mac()).getMac()));
        assertTrue(body(post("/cp/voucher").param("wnam", key).param("code", "NONE-0000")).contains("Неправильный код"));
        // Expired one second before now, so the check against the current time rejects it.
        Voucher expired = voucher(System.currentTimeMillis() - 1000);
        assertTrue(body(post("/cp/voucher").param("wnam", key).param("code", expired.getCode())).contains("Неправильный код"));

        Voucher v = voucher(0);
        // The first device activates the voucher; the answer is not checked, this post only uses
        // up the activation.
        body(post("/cp/voucher").param("wnam", key).param("code", v.getCode()));
        String other = key(openPortal(site, knownDevice(mac()).getMac()));
        assertTrue(body(post("/cp/voucher").param("wnam", other).param("code", v.getCode()))
                .contains("Превышен лимит числа активаций этого ваучера"));
        // a device the system does not know yet is refused while there is no licence
        Voucher fresh = voucher(0);
        // This MAC is never saved as a customer, unlike the others, so the refusal comes from the
        // device and not from the unused voucher.
        String unknown = key(openPortal(site, mac()));
        assertTrue(body(post("/cp/voucher").param("wnam", unknown).param("code", fresh.getCode())).contains(NEW_CUSTOMER_REFUSAL));
    }

    /**
     * Login and password: the account is a separate customer record that holds adLogin and the
     * password. After the right password, the device's own customer is expected to carry the
     * account's login and adLogin.
     */
    @Test
    void loginAndPasswordOfAPreparedAccount() throws Exception {
        Site site = site(AccessMethod.LOGIN, PageContainerType.LOGIN, null);
        // The nanoTime suffix keeps the username distinct from accounts made by earlier tests, so
        // only this account matches.
        String user = "portaluser" + System.nanoTime();
        Customer account = new Customer();
        account.setMac("00:00:00:00:00:00");
        account.setLogin("portal account");
        account.setAdLogin(user);
        account.setPassword("secret");
        customers.create(account);
        String mac = knownDevice(mac()).getMac();
        String page = openPortal(site, mac);
        assertTrue(page.contains("action=\"/cp/userpass\""), page);
        String key = key(page);

        // A wrong password keeps the client on the auth page with the error text.
        assertTrue(body(post("/cp/userpass").param("wnam", key).param("username", user).param("password", "wrong"))
                .contains("Неправильный логин или пароль"));
        String welcome = body(post("/cp/userpass").param("wnam", key).param("username", user).param("password", "secret"));
        assertTrue(welcome.contains("action=\"/cp/login\""), welcome);
        // Looked up by the device MAC, not by the account, so the asserts check the device's
        // customer.
        Customer c = customers.findByMac(mac);
        assertEquals("portal account", c.getLogin());
        assertEquals(user, c.getAdLogin());
    }

    /**
     * The hotel guest method calls the site's external URL. A local HTTP server bound to a free
     * port answers every request with Success true, so the refusal of the seven-digit room comes
     * from the portal's own checks, not from the server's answer.
     */
    @Test
    void hotelGuestIsFoundByTheHotelSystem() throws Exception {
        // stand-in for the 1C hotel service: any guest is found
        HttpServer hotel = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The handler ignores the request, writes a fixed JSON body with its exact byte length,
        // and closes the exchange.
        hotel.createContext("/guest", ex -> {
            byte[] b = "{\"Success\": true}".getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(200, b.length);
            ex.getResponseBody().write(b);
            ex.close();
        });
        hotel.start();
        try {
            Site site = site(AccessMethod.ONECHOTEL, PageContainerType.ONECHOTEL, null);
            // The real port is only known after binding, so the URL is set on the site after
            // creation and saved with sites.update.
            site.getAuthParams().setExtUrl("http://127.0.0.1:" + hotel.getAddress().getPort() + "/guest");
            site.getAuthParams().setApiKey("portal");
            sites.update(site);
            String mac = knownDevice(mac()).getMac();
            String page = openPortal(site, mac);
            assertTrue(page.contains("action=\"/cp/onechotel\""), page);
            String key = key(page);

            assertTrue(body(post("/cp/onechotel").param("wnam", key).param("room", "1234567").param("lastname", "Иванов"))
                    .contains("Неправильные авторизационные данные"));
            String welcome = body(post("/cp/onechotel").param("wnam", key).param("room", "12").param("lastname", "Иванов"));
            assertTrue(welcome.contains("action=\"/cp/login\""), welcome);
            // The customer login is expected to be built from the last name followed by the room,
            // as the expected string shows.
            assertEquals("Иванов, к.12", customers.findByMac(mac).getLogin());
        } finally {
            // Stopped in finally so a failed assertion does not leave the port bound; a delay of 0
            // means no waiting for open exchanges.
            hotel.stop(0);
        }
    }

    /**
     * A one-question single-choice quiz is set as the redirect step of a transparent site, so
     * opening the portal shows the quiz at once. The test then posts an answer, checks the finish
     * page and the stored answer, and checks that a repeat visit goes on to the login.
     */
    @Test
    void quizIsAskedAfterAuthAndItsAnswersKept() throws Exception {
        QuestionBlock q = new QuestionBlock();
        q.setQuestion("Нравится ли вам Wi-Fi?");
        q.setType(QuestionType.SINGLE);
        q.setAnswers(Arrays.asList("Да", "Нет"));
        Quiz quiz = new Quiz();
        quiz.setName("portal quiz");
        // formName and completeFormName take page container ids, not names.
        quiz.setFormName(pageContainers.findDefault(PageContainerType.QUIZ).getId());
        quiz.setCompleteFormName(pageContainers.findDefault(PageContainerType.QUIZ_FINISH).getId());
        quiz.setCompleteAction(Quiz.Action.COMPLETE_FORM);
        quiz.setQuestionBlocks(Collections.singletonList(q));
        quizzes.create(quiz);
        RedirectParams rp = new RedirectParams();
        rp.setMethod(RedirectParams.Method.QUIZ);
        rp.setQuizId(quiz.getId());
        Site site = site(AccessMethod.TRANSPARENT, PageContainerType.REDIRECT, rp);
        String mac = knownDevice(mac()).getMac();

        String page = openPortal(site, mac);
        // The page must embed the questions exactly as QuizController.render produces them, inside
        // a JSON.parse call.
        assertTrue(page.contains("action=\"/cp/answer_quiz\"") && page.contains("JSON.parse(\"" + QuizController.render(quiz.getQuestionBlocks()) + "\")"), page);
        // Answers are bound as an indexed list: answerList[0].question paired with the chosen
        // answers for that question.
        String finish = body(post("/cp/answer_quiz").param("wnam", key(page)).param("quizId", quiz.getId())
                .param("customerMac", mac).param("siteId", site.getId())
                .param("answerList[0].question", "Нравится ли вам Wi-Fi?").param("answerList[0].answers", "Да"));
        assertTrue(finish.contains(pageContainers.findDefault(PageContainerType.QUIZ_FINISH).getParameters().get("text")), finish);
        // findByCustomerMac selects the record for this quiz and device; it is then read again by
        // its id.
        QuizAnswers qa = answers.find(answers.findByCustomerMac(quiz.getId(), mac).getId());
        assertEquals(Collections.singletonList("Да"), qa.getAnswerList().get(0).getAnswers());
        // a client who answered lately is not asked again: the repeat action lets him through to the login
        assertTrue(openPortal(site, mac).contains(LICENCE_REFUSAL));
    }

    /**
     * The key of a connection already in the RUN phase is posted again through the test form. The
     * test expects the auth page again with the same key, and the cache entry back in INIT.
     */
    @Test
    void aReturningClientInRunPhaseStartsOver() throws Exception {
        Site site = site(AccessMethod.VOUCHER, PageContainerType.VOUCHER, null);
        String mac = knownDevice(mac()).getMac();
        String key = key(openPortal(site, mac));
        // The phase is changed on the entry and put back into the cache before the second post.
        ConnectionInfo ci = cic.get(key);
        ci.setPhase(ConnectionInfo.Phase.RUN);
        cic.put(ci);

        testInterfaces(true);
        // Unlike openPortal, this post carries the existing wnam key and no dst, so the portal
        // sees the same connection returning.
        String page = body(post("/cp/testform").param("wnam", key).param("mac", mac).param("type", "MIKROTIK")
                .param("ip", "10.8.0.2").param("server-address", "127.0.0.1").param("server-name", "portal")
                .param("site-id", site.getId()).param("isRedirect", "false"));
        assertTrue(page.contains("action=\"/cp/voucher\""), page);
        assertEquals(key, key(page));
        assertEquals(ConnectionInfo.Phase.INIT, cic.get(key).getPhase());
    }

    /**
     * Complex method: the site lists one auth method by id. GET /cp/complex/{formId} is expected
     * to show that method's form, set the phase to COMPLEX_SELECTED, and keep the form id on the
     * connection. The language switch is checked on the same page.
     */
    @Test
    void complexMethodIsChosenFromThePortal() throws Exception {
        AuthParams voucherAp = new AuthParams();
        voucherAp.setMethod(AccessMethod.VOUCHER);
        String voucherForm = pageContainers.findDefault(PageContainerType.VOUCHER).getId();
        voucherAp.setFormName(voucherForm);
        AuthMethod am = new AuthMethod();
        am.setName("portal voucher method");
        am.setAp(voucherAp);
        authMethods.create(am);
        Site site = site(AccessMethod.COMPLEX, PageContainerType.OTHER, null);
        // complexMethodNames takes auth method ids; here it holds the one created above.
        site.getAuthParams().setComplexMethodNames(Collections.singleton(am.getId()));
        sites.update(site);
        String key = key(openPortal(site, knownDevice(mac()).getMac()));

        String page = body(get("/cp/complex/" + voucherForm).param("wnam", key));
        assertTrue(page.contains("action=\"/cp/voucher\""), page);
        assertEquals(ConnectionInfo.Phase.COMPLEX_SELECTED, cic.get(key).getPhase());
        // After the choice, the connection's formSms holds the chosen form id.
        assertEquals(voucherForm, cic.get(key).getFormSms());
        // the language switch shows the chosen page again and keeps the language for the connection
        assertTrue(body(post("/cp/change_lang").param("wnam", key).param("containerId", voucherForm).param("lang", "en"))
                .contains("action=\"/cp/voucher\""));
        // The language is stored on the cache entry for this key.
        assertEquals("en", cic.get(key).getLang());
    }

    /**
     * Entry points called without a key, or with their feature off, answer with an error text or
     * status. check_auth gives 404 with no key, and voucher and login report a cache miss. A bad
     * activation key, reset, kickoff with no session for the address, and the disabled methods
     * each give their own message.
     */
    @Test
    void portalEntriesRefuseWhatTheyCannotServe() throws Exception {
        assertEquals(404, mvc.perform(get("/cp/check_auth")).andReturn().getResponse().getStatus());
        assertTrue(body(post("/cp/voucher").param("code", "X")).contains("запроса нет в кэше CI"));
        assertTrue(body(post("/cp/login")).contains("запроса нет в кэше CI"));
        assertTrue(body(get("/cp/activate/ABCDEFGH")).contains("Указан неправильный ключ активации"));
        assertTrue(body(get("/cp/reset")).contains("Сброс собственной авторизации"));
        // Sets the remote address so kickoff looks up a session for an address that has none.
        assertTrue(body(get("/cp/kickoff").with(r -> { r.setRemoteAddr("10.8.2.1"); return r; })).contains("Сессия не найдена"));
        assertTrue(body(post("/cp/authbyroscongress")).contains("Авторизация по номеру аккредитации Росконгресса отключена"));
        assertTrue(body(post("/cp/domru").param("username", "portal").param("password", "portal")).contains("Некорректные параметры биллинга"));
        // Ticket auth is switched off in the settings before its endpoint is called.
        Settings s = settingsManager.find();
        s.setCheckTicket(false);
        settingsManager.update(s);
        assertTrue(body(post("/cp/authbyticket")).contains("Авторизация по номеру билета отключена"));
    }
}
