/*
 * Serves HTML test pages under /cp that imitate captive-portal traffic: they fill in test forms,
 * send a trial SMS or call, render an advertisement, and record a fake payment. Every handler
 * first checks the isTestInterfaces flag in the global settings and refuses the request when it is
 * off. The POST handlers build request or connection objects from submitted or fixed test values,
 * store them through cic where needed, and pass them to the inherited pageGenerator to render the
 * real portal pages. The fields mac, redirect, formId and siteId hold the last submitted values.
 * saveParameters overwrites them on each form or pay post, and the GET form builders read them
 * back to pre-fill the next form.
 */
package com.pelvora.wnam.web.cp;

import com.pelvora.wnam.AccessMethod;
import com.pelvora.wnam.AccessServer;
import com.pelvora.wnam.CallProviders;
import com.pelvora.wnam.Customer;
import com.pelvora.wnam.PaymentStat;
import com.pelvora.wnam.Site;
import com.pelvora.wnam.SmsProviders;
import com.pelvora.wnam.documents.AuthParams;
import com.pelvora.wnam.documents.PageContainer;
import com.pelvora.wnam.documents.PageContainerType;
import com.pelvora.wnam.documents.PaymentData;
import com.pelvora.wnam.documents.RedirectParams;
import com.pelvora.wnam.documents.paidaccess.Tariff;
import com.pelvora.wnam.manager.AppParameterManager;
import com.pelvora.wnam.manager.CustomerManager;
import com.pelvora.wnam.manager.PageContainerManager;
import com.pelvora.wnam.manager.PaymentStatManager;
import com.pelvora.wnam.manager.SettingsManager;
import com.pelvora.wnam.manager.SiteManager;
import com.pelvora.wnam.manager.TariffManager;
import com.pelvora.wnam.services.CallerIDPoolService;
import com.pelvora.wnam.services.ResponseException;
import com.pelvora.wnam.services.connection.ConnectionInfo;
import com.pelvora.wnam.services.connection.ConnectionInfoCache;
import com.pelvora.wnam.services.sms.SmsService;
import com.pelvora.wnam.utils.DateUtils;
import com.pelvora.wnam.utils.Utils;
import com.pelvora.wnam.utils.WnamProperties;

import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Random;
import java.util.Set;

import javax.annotation.PostConstruct;
import javax.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Controller;
import org.springframework.util.StringUtils;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.util.HtmlUtils;

/**
 * Handlers share one instance, so the remembered form values at the bottom of the class are seen
 * by every caller of this controller instance, not kept per browser session.
 */
@Controller
@RequestMapping(value = "/cp")
public class TestFormController extends CpBaseController {
    @Autowired
    private SettingsManager settingsManager;
    @Autowired
    private SiteManager siteManager;
    @Autowired
    private PageContainerManager pageContainerManager;
    @Autowired
    private TariffManager tariffManager;
    /**
     * Read only once, in init, to fetch the captive-portal password shown on the test forms.
     */
    @Autowired
    private AppParameterManager environment;
    @Autowired
    private ConnectionInfoCache cic;
    /**
     * Used only for CALL access with the ASTERISKPOOL provider, where it hands out the code
     * instead of a random one.
     */
    @Autowired
    private CallerIDPoolService callerid_pool;
    @Autowired
    private CustomerManager customerManager;
    @Autowired
    private PaymentStatManager paymentStatManager;

    /**
     * Runs after injection, so environment is already set when the password is read; the value
     * "password" is used when the property is absent.
     */
    @PostConstruct
    public void init() {
        this.captiveportalPass = this.environment.getProperty("captiveportal_pass", "password");
    }

    /**
     * Lists every site as an option labelled "id address", and pre-fills MAC with the remembered
     * value, escaped so that a submitted MAC cannot break out of the attribute.
     */
    @RequestMapping(
            method = {RequestMethod.GET},
            value = {"/testadv"}
    )
    public ResponseEntity<byte[]> getTestAdv() throws ResponseException {
        if (!this.settingsManager.find().isTestInterfaces()) {
            throw new ResponseException("Тестовые запросы отключены", false);
        } else {
            StringBuilder sb = new StringBuilder();

            // The option value is the raw site id, which postTestAdv receives back as site_id.
            for (Site s : this.siteManager.findAll()) {
                sb.append("<option value='").append(s.getId()).append("'>").append(s.getId()).append(" ").append(s.getAddress()).append("</option>\n");
            }

            String response = "<html><head><meta http-equiv='pragma' content='no-cache'><meta http-equiv='expires' content='-1'></head><body>\n" + "<form name=test action='/cp/testadv' method=post>\n" + "<table><tr><td>MAC </td><td><input type=text name='mac' value='" + HtmlUtils.htmlEscape(String.valueOf(this.mac)) + "'/></td></tr>" + "<tr><td>Site </td><td><select name='site_id'>" + sb.toString() + "</select></td></tr>\n" + "<tr><td><input type='radio' name='isRedirect' value='false'> Страница СМС</td><td><input type='radio' name='isRedirect' value='true' checked> Страница перенаправления</td></tr>\n" + "<tr><td></td><td><input type=submit name=submit></td></tr></table></form>\n" + "</body></html>";
            HttpHeaders responseHeaders = new HttpHeaders();
            responseHeaders.setContentType(new MediaType("text", "html"));
            // The length comes from the UTF-8 bytes, not the string length, because the Cyrillic
            // labels take two bytes per letter.
            byte[] data = response.getBytes(StandardCharsets.UTF_8);
            responseHeaders.setContentLength((long)data.length);
            return new ResponseEntity(data, responseHeaders, HttpStatus.OK);
        }
    }

    @RequestMapping(
            method = {RequestMethod.POST},
            value = {"/testadv"}
    )
    public ResponseEntity<byte[]> postTestAdv(@RequestParam String site_id, @RequestParam String mac, @RequestParam boolean isRedirect) throws ResponseException {
        if (!this.settingsManager.find().isTestInterfaces()) {
            throw new ResponseException("Тестовые запросы отключены", false);
        } else {
            ConnectionInfo ci = new ConnectionInfo();
            Properties prop = new WnamProperties();
            // Fills ci and prop with fixed test values and stores ci in cic before the
            // advertisement is generated, because the properties carry the cached key of ci.
            this.postTestAdv(site_id, isRedirect, mac, ci, prop);
            // nextAdvertisementCp takes a set of site ids; this test always passes exactly one.
            Set<String> site_ids = new HashSet(1);
            site_ids.add(site_id);
            ResponseEntity<byte[]> adv = this.pageGenerator.nextAdvertisementCp(ci, site_ids, prop);
            if (adv == null) {
                throw new ResponseException("Ошибка формирования рекламного блока, nextAdvertisementCp вернул null", true);
            } else {
                return adv;
            }
        }
    }

    @RequestMapping(
            method = {RequestMethod.GET, RequestMethod.POST},
            value = {"/testsend"}
    )
    public ResponseEntity<byte[]> getTestSend(HttpServletRequest request) throws ResponseException {
        if (!this.settingsManager.find().isTestInterfaces()) {
            throw new ResponseException("Тестовые запросы отключены", false);
        } else {
            String response;
            String smscode;
            String message;
            String phone = request.getParameter("phone");
            if (phone == null) {
                // The checkbox has no value attribute, so browsers submit "on" when it is ticked,
                // which is what isResend compares against.
                response = "<html><head><meta http-equiv='pragma' content='no-cache'><meta http-equiv='expires' content='-1'></head><body>\n" + "<form name=test action='/cp/testsend' method=get autocomplete=on><input type=hidden name=send value=true>Phone: <input type=text name=phone><input type=submit name=submit><br/>Re-send: <input type=checkbox name=resend></form></body></html>";
            } else {
                String site_id = request.getParameter("site");
                message = request.getParameter("message");
                boolean isResend = "on".equals(request.getParameter("resend"));
                this.log.debug("getTestSend phone=" + phone + ", site_id=" + site_id + ", resend=" + isResend + ", message='" + message + "'");
                // Only one leading plus sign is removed, e.g. "+79990000000" becomes
                // "79990000000"; other formatting is passed through unchanged.
                if (phone.startsWith("+")) {
                    phone = phone.substring(1);
                }

                // Site-specific auth params take precedence over the global settings
                AuthParams ap = null;
                Site site = null;
                if (Utils.isData(site_id)) {
                    site = this.siteManager.find(site_id);
                    if (site != null) {
                        ap = this.siteManager.getAuthParams(site);
                    }
                }

                if (ap == null) {
                    ap = this.settingsManager.find().getAuthParams();
                }

                // The code length comes from getSmsLength: 6 gives 100000..999999, 5 gives
                // 10000..99999, 4 or 0 gives 1000..9999, 3 gives 100..999. Any other parsed value
                // keeps the fixed "1234".
                if (ap != null) {
                    smscode = "1234";
                    int sms_len = Utils.parseInt(ap.getSmsLength());
                    if (sms_len == 6) {
                        // Adding the lower bound to nextInt of the range keeps the digit count
                        // fixed, e.g. nextInt returning 42 yields 100042, never a shorter number.
                        smscode = Integer.toString(100000 + (new Random()).nextInt(900000));
                    } else if (sms_len == 5) {
                        smscode = Integer.toString(10000 + (new Random()).nextInt(90000));
                    } else if (sms_len != 4 && sms_len != 0) {
                        if (sms_len == 3) {
                            smscode = Integer.toString(100 + (new Random()).nextInt(900));
                        }
                    } else {
                        smscode = Integer.toString(1000 + (new Random()).nextInt(9000));
                    }

                    // Both SMS and SMSRECV go through sendSms here, and a provider of NONE
                    // short-circuits to a plain notice without sending.
                    if (ap.getMethod() == AccessMethod.SMS || ap.getMethod() == AccessMethod.SMSRECV) {
                        if (ap.getSmsProvider() != SmsProviders.NONE) {
                            // An empty or missing message is replaced by a fixed text with the
                            // current time, so the send always has a body.
                            if (!Utils.isData(message)) {
                                message = "Проверка WNAM " + DateUtils.getTimeFormat().format(System.currentTimeMillis());
                            }

                            // A text template starting with http, in any case, becomes the whole
                            // message, with %MESSAGE% and %PHONE% substituted into it.
                            if (ap.getSmsText().toLowerCase().startsWith("http")) {
                                message = ap.getSmsText().replace("%MESSAGE%", message).replaceAll("%PHONE%", phone);
                            }

                            // A header starting with http makes the bare code the message and
                            // discards any text built above.
                            if (ap.getSmsHeader().toLowerCase().startsWith("http")) {
                                message = smscode;
                            }

                            // %CODE% is replaced last so that it also works inside template text
                            // inserted above, e.g. "Code %CODE%" with code 4821 becomes "Code
                            // 4821".
                            message = message.replace("%CODE%", smscode);
                            this.smsService.sendSms(site, ap, phone, message, isResend);
                            response = "<html><body>OK, message: '" + message + "' to " + phone + "</body></html>";
                        } else {
                            response = "<html><body>SMS sending is disabled</body></html>";
                        }
                    } else if (ap.getMethod() == AccessMethod.CALL) {
                        // With the pool provider, the code is drawn from callerid_pool for a fixed
                        // test MAC and IP instead of the random digits; a null result means no
                        // number is free and ends the request with an error.
                        if (ap.getCallProvider().equals(CallProviders.ASTERISKPOOL)) {
                            smscode = this.callerid_pool.next("00:00:00:00:00:F1", "1.2.3.4", site_id);
                            if (smscode == null) {
                                throw new ResponseException("Все доступные номера для авторизации заняты, попробуйте через минуту", true);
                            }
                        }

                        // Calls are placed through the same sendSms entry point, passing the code
                        // itself as the message.
                        this.smsService.sendSms(site, ap, phone, smscode, isResend);
                        response = "<html><body>OK, call to " + phone + " with code: '" + smscode + "'</body></html>";
                    } else if (ap.getMethod() == AccessMethod.MOBILEID) {
                        message = "Проверка WNAM " + DateUtils.getTimeFormat().format(System.currentTimeMillis());
                        response = "<html><body>OK, sim-push message: '" + message + "' to " + phone + "</body></html>";
                    } else {
                        response = "<html><body>AccessMethod is not supported</body></html>";
                    }
                } else {
                    response = "<html><body>AccessMethod is disabled</body></html>";
                }
            }

            HttpHeaders responseHeaders = new HttpHeaders();
            responseHeaders.setContentType(new MediaType("text", "html"));
            byte[] data = response.getBytes(StandardCharsets.UTF_8);
            responseHeaders.setContentLength((long)data.length);
            return new ResponseEntity(data, responseHeaders, HttpStatus.OK);
        }
    }

    @RequestMapping(
            method = {RequestMethod.GET},
            value = {"/testform"}
    )
    public ResponseEntity<byte[]> getTestForm(@RequestParam(required = false) String form, @RequestParam(required = false) String test) throws ResponseException {
        if (!this.settingsManager.find().isTestInterfaces()) {
            throw new ResponseException("Тестовые запросы отключены", false);
        } else {
            return "cardspro".equalsIgnoreCase(test) ? this.getTestCardsProForm(form) : this.getTestForm(form);
        }
    }

    @RequestMapping(
            method = {RequestMethod.POST},
            value = {"/testform"}
    )
    public ResponseEntity<byte[]> postTestForm(HttpServletRequest request) throws ResponseException {
        if (!this.settingsManager.find().isTestInterfaces()) {
            throw new ResponseException("Тестовые запросы отключены", false);
        } else {
            CpRequestItem cri = new CpRequestItem();
            if (this.redirectTestForm(request, cri)) {
                // An existing cached connection for this request is reused when present; otherwise
                // a new one is filled only from cri.
                ConnectionInfo ci = this.cic.getCiFromRequest(request);
                if (ci == null) {
                    ci = new ConnectionInfo();
                }

                cri.copyToConnectionInfo(ci);
                ci.setFormSms(cri.form);
                // The connection is stored before rendering so that later portal requests from the
                // same client can find it.
                this.cic.put(ci);
                RedirectParams rp = this.siteManager.getRedirectParams(cri.site);
                // A PAY redirect method is kept as is, and any other method is forced to FORM so
                // the chosen template is shown.
                if (rp.getMethod() != RedirectParams.Method.PAY) {
                    rp.setMethod(RedirectParams.Method.FORM);
                }

                rp.setFormName(cri.form);
                return this.pageGenerator.processRedirectRequestCi(ci, rp);
            } else {
                return this.pageGenerator.processAuthRequest(cri, request);
            }
        }
    }

    @RequestMapping(
            method = {RequestMethod.GET},
            value = {"/testpay"}
    )
    public ResponseEntity<byte[]> getTestPayForm(@RequestParam(required = false) String tariff) throws ResponseException {
        if (!this.settingsManager.find().isTestInterfaces()) {
            throw new ResponseException("Тестовые запросы отключены", false);
        } else {
            StringBuilder tariffs = new StringBuilder();
            if (tariff == null) {
                Collection<Tariff> tt = this.tariffManager.findAll();

                for (Tariff t : tt) {
                    tariffs.append("<option value='").append(t.getId()).append("' >").append(t.getName()).append("</option>");
                }
            } else {
                Tariff found = this.tariffManager.find(tariff);
                tariffs.append("<option value='").append(tariff).append("'>").append(found != null ? found.getName() : tariff).append("</option>");
            }

            // OrderId defaults to a random number padded to six digits, e.g. 4213 becomes
            // "004213".
            String response = "<html><head><meta http-equiv='pragma' content='no-cache'><meta http-equiv='expires' content='-1'></head><body>\n<form name=test action='/cp/testpay' method=post autocomplete=on><table><tr><td>MAC </td><td><input type=text name='mac' value='" + HtmlUtils.htmlEscape(String.valueOf(this.mac)) + "'/></td></tr><tr><td>OrderId </td><td><input type=text name='orderId' value='" + String.format("%06d", (long)(Math.random() * 1000000.0)) + "'></td></tr><tr><td>Amount </td><td><input type=number name='amount' value=''/></td></tr><tr><td>Time, min </td><td><input type=number name='time' value=''/></td></tr><tr><td>Tariff</td><td><select name='tariff'>" + tariffs.toString() + "</select></td></tr><tr><td></td><td><input type=submit name=submit></td></tr></table></form></body></html>";
            HttpHeaders responseHeaders = new HttpHeaders();
            responseHeaders.setContentType(new MediaType("text", "html"));
            byte[] data = response.getBytes(StandardCharsets.UTF_8);
            responseHeaders.setContentLength((long)data.length);
            return new ResponseEntity(data, responseHeaders, HttpStatus.OK);
        }
    }

    @RequestMapping(
            method = {RequestMethod.POST},
            value = {"/testpay"}
    )
    public ResponseEntity<byte[]> postTestPayForm(HttpServletRequest request) {
        if (!this.settingsManager.find().isTestInterfaces()) {
            HttpHeaders disabledHeaders = new HttpHeaders();
            disabledHeaders.setContentType(new MediaType("text", "html"));
            byte[] disabledData = "Тестовые запросы отключены".getBytes(StandardCharsets.UTF_8);
            disabledHeaders.setContentLength((long)disabledData.length);
            return new ResponseEntity(disabledData, disabledHeaders, HttpStatus.FORBIDDEN);
        }

        // The pay form sends no isRedirect, form or site-id, so this call also resets redirect to
        // false and formId and siteId to null for the next test form.
        this.saveParameters(request);
        String tariff = request.getParameter("tariff");
        String mac = request.getParameter("mac");
        String orderId = request.getParameter("orderId");
        double amount = Utils.parseDouble(request.getParameter("amount"));
        int time = Utils.parseInt(request.getParameter("time"));
        String response;
        // A missing tariff or customer is reported in the body with status 200, and nothing is
        // stored.
        Tariff tar = this.tariffManager.find(tariff);
        if (tar == null) {
            response = "Tariff with ID=" + tariff + " not found";
        } else {
            Customer cust = this.customerManager.findByMac(mac);
            if (cust == null) {
                response = "Customer with mac=" + mac + " not found";
            } else {
                response = "putTestPayForm mac=" + mac + ", tariff='" + tariff + "', orderId=" + orderId + ", amount=" + amount + ", time=" + time;
                PaymentData pd = cust.getPayment();
                if (pd == null) {
                    pd = new PaymentData();
                }

                // One timestamp is reused for the payment time, the paid-until time and the
                // statistics record, so all three match exactly.
                long now = System.currentTimeMillis();
                pd.setLastPaymentAmount(amount);
                pd.setLastPaymentInvoice("Test_" + mac + "_" + orderId);
                pd.setLastPaymentOrder(orderId);
                pd.setLastPaymentTime(now);
                // The minutes are turned into milliseconds, e.g. time 30 gives now plus 1,800,000
                // ms.
                pd.setPaidUntil(now + time * 60 * 1000L);
                // The site and tariff element are fixed to "1" and 0 for every test payment,
                // whatever site the customer belongs to.
                pd.setPaidAtSite("1");
                pd.setTariffElementId(0);
                pd.setTariffId(tar.getId());
                pd.setShowAdv(tar.isVipShowAdv());
                cust.setPayment(pd);
                // The customer is saved with the new payment data before the statistics record is
                // written; both carry the same invoice id built from the MAC and order id.
                this.customerManager.update(cust);
                PaymentStat ps = new PaymentStat();
                ps.setAmount(amount);
                ps.setCustomerId(cust.getId());
                ps.setInvoiceId("Test_" + mac + "_" + orderId);
                ps.setOrderId(orderId);
                ps.setPhone(cust.getPhone());
                ps.setSiteId("1");
                ps.setTariffElementId(0);
                ps.setTariffId(tar.getId());
                ps.setTime(now);
                this.paymentStatManager.update(ps);
            }
        }

        this.log.debug(response);
        HttpHeaders responseHeaders = new HttpHeaders();
        responseHeaders.setContentType(new MediaType("text", "html"));
        byte[] data = response.getBytes(StandardCharsets.UTF_8);
        responseHeaders.setContentLength((long)data.length);
        return new ResponseEntity(data, responseHeaders, HttpStatus.OK);
    }

    /**
     * Without form, every page container is offered, most recently changed first, and the one
     * matching the remembered formId is marked selected; with form, only that id is offered.
     */
    private ResponseEntity<byte[]> getTestForm(String form) {
        StringBuilder forms = new StringBuilder();
        String response;
        if (form == null) {
            List<PageContainer> pc = this.pageContainerManager.findAll();
            // This sorts the list returned by findAll in place, so that list must be modifiable.
            pc.sort(Comparator.comparingLong(PageContainer::getChangeTime).reversed());

            for (PageContainer pp : pc) {
                forms.append("<option value='").append(pp.getId()).append("'").append(pp.getId().equals(this.formId) ? " selected " : "").append("'>").append(pp.getName()).append("</option>");
            }
        } else {
            forms.append("<option value='").append(form).append("'>").append(form).append("</option>");
        }

        // Username and MAC both default to the remembered MAC, Site-ID to the remembered siteId,
        // and the radio pair to the remembered redirect flag. The type select values must match
        // AccessServer.Vendor constant names, because redirectTestForm passes them to valueOf.
        response = "<html><head><meta http-equiv='pragma' content='no-cache'><meta http-equiv='expires' content='-1'></head><body>\n" + "<form name=test action='/cp/testform' method=post autocomplete=on><table><input type=hidden name=size value=4><input type=hidden name=size-format value=1234><input type=hidden name=error value=''><tr><td>Phone </td><td><input type=text name='phone' value=79990000000 /></td></tr><tr><td>Destination </td><td><input type=text name='dst' value='http://portal.example'/></td></tr><tr><td>Username </td><td><input type=text name='username' value='" + HtmlUtils.htmlEscape(String.valueOf(this.mac)) + "'/></td></tr><tr><td>Password </td><td><input type=text name='password' value='" + this.captiveportalPass + "'/></td></tr><tr><td>MAC </td><td><input type=text name='mac' value='" + HtmlUtils.htmlEscape(String.valueOf(this.mac)) + "'/></td></tr><tr><td>IP </td><td><input type=text name='ip' value='1.2.3.4'/></td></tr>" + "<tr><td>Server-name </td><td><input type=text name='server-name' value='wnam-test'/></td></tr>" + "<tr><td>Server-address </td><td><input type=text name='server-address' value='127.0.0.1'/></td></tr>" + "<tr><td>Server-type </td><td><select name='type'><option value='MIKROTIK'>MIKROTIK</option><option value='CISCO'>CISCO</option><option value='HUAWEI'>HUAWEI</option><option value='RUCKUS'>RUCKUS</option><option value='ISG'>ISG</option><option value='UNIFI'>UniFi</option></select></td></tr>" + "<tr><td>Template</td><td><select name='form'>" + forms.toString() + "</select></td></tr>" + "<tr><td>Client-ID </td><td><input type=text name='client-id' value='TestClient'/></td></tr>" + "<tr><td>Site-ID </td><td><input type=text name='site-id' value='" + this.siteId + "'/></td></tr>" + "<tr><td>AP identity</td><td><input type=text name='ap-id' value='fc:fc:fc:fc:fc:fc'/></td></tr>" + "<tr><td><input type=text name='zkey' value=''/></td><td><input type=text name='zvalue' value=''/></td></tr>" + "<tr><td><input type='radio' name='isRedirect' value='false' " + (this.redirect ? "" : "checked") + ">Страница авторизации</td><td><input type='radio' name='isRedirect' value='true'" + (this.redirect ? "checked" : "") + ">Страница приветствия</td></tr>" + "<tr><td></td><td><input type=submit name=submit></td></tr></table></form></body></html>";
        HttpHeaders responseHeaders = new HttpHeaders();
        responseHeaders.setContentType(new MediaType("text", "html"));
        byte[] data = response.getBytes(StandardCharsets.UTF_8);
        responseHeaders.setContentLength((long)data.length);
        return new ResponseEntity(data, responseHeaders, HttpStatus.OK);
    }

    /**
     * Differs from the general form in listing only REDIRECT containers, offering a different set
     * of server types, and adding Domain-ID and a pre-ticked cardspro_issue checkbox.
     */
    private ResponseEntity<byte[]> getTestCardsProForm(String form) {
        StringBuilder forms = new StringBuilder();
        String response;
        if (form == null) {
            Collection<PageContainer> pc = this.pageContainerManager.findByType(PageContainerType.REDIRECT);

            for (PageContainer pp : pc) {
                forms.append("<option value='").append(pp.getId()).append("'>").append(pp.getName()).append("</option>");
            }
        } else {
            forms.append("<option value='").append(form).append("'>").append(form).append("</option>");
        }

        response = "<html><head><meta http-equiv='pragma' content='no-cache'><meta http-equiv='expires' content='-1'></head><body>\n" + "<form name=test action='/cp/testform' method=post autocomplete=on><table><input type=hidden name=size value=4><input type=hidden name=size-format value=1234><input type=hidden name=error value=''><tr><td>Phone </td><td><input type=text name='phone' value=79990000000 /></td></tr><tr><td>Destination </td><td><input type=text name='dst' value='http://portal.example'/></td></tr><tr><td>Username </td><td><input type=text name='username' value='" + HtmlUtils.htmlEscape(String.valueOf(this.mac)) + "'/></td></tr><tr><td>Password </td><td><input type=text name='password' value='" + this.captiveportalPass + "'/></td></tr><tr><td>MAC </td><td><input type=text name='mac' value='" + HtmlUtils.htmlEscape(String.valueOf(this.mac)) + "'/></td></tr><tr><td>IP </td><td><input type=text name='ip' value='1.2.3.4'/></td></tr>" + "<tr><td>Server-name </td><td><input type=text name='server-name' value='wnam-test'/></td></tr>" + "<tr><td>Server-address </td><td><input type=text name='server-address' value='127.0.0.1'/></td></tr>" + "<tr><td>Server-type </td><td><select name='type'><option value='MIKROTIK'>MIKROTIK</option><option value='CISCO'>CISCO</option><option value='LINUX'>LINUX</option><option value='BLUESOCKET'>BLUESOCKET</option><option value='RUCKUS'>RUCKUS</option><option value='ISG'>ISG</option><option value='UNIFI'>UniFi</option></select></td></tr>" + "<tr><td>Template</td><td><select name='form'>" + forms.toString() + "</select></td></tr>" + "<tr><td>Client-ID </td><td><input type=text name='client-id' value='TestClient'/></td></tr>" + "<tr><td>Site-ID </td><td><input type=text name='site-id' value='" + this.siteId + "'/></td></tr>" + "<tr><td>Domain-ID </td><td><input type=text name='domain-id' value='1'/></td></tr>" + "<tr><td>AP identity</td><td><input type=text name='ap-id' value='fc:fc:fc:fc:fc:fc'/></td></tr>" + "<tr><td><input type=text name='zkey' value=''/></td><td><input type=text name='zvalue' value=''/></td></tr>" + "<tr><td><input type='radio' name='isRedirect' value='false' " + (this.redirect ? "" : "checked") + ">Страница авторизации</td><td><input type='radio' name='isRedirect' value='true' " + (this.redirect ? "checked" : "") + " >Страница приветствия</td></tr>" + "<tr><td><input type='checkbox' name='cardspro_issue' value='true' checked>CardsPro</td></tr>" + "<tr><td></td><td><input type=submit name=submit></td></tr></table></form></body></html>";
        HttpHeaders responseHeaders = new HttpHeaders();
        responseHeaders.setContentType(new MediaType("text", "html"));
        byte[] data = response.getBytes(StandardCharsets.UTF_8);
        responseHeaders.setContentLength((long)data.length);
        return new ResponseEntity(data, responseHeaders, HttpStatus.OK);
    }

    /**
     * A missing parameter stores null, and a missing isRedirect stores false, since parseBoolean
     * returns false for null.
     */
    private void saveParameters(HttpServletRequest request) {
        this.mac = request.getParameter("mac");
        this.redirect = Boolean.parseBoolean(request.getParameter("isRedirect"));
        this.formId = request.getParameter("form");
        this.siteId = request.getParameter("site-id");
    }

    /**
     * Returns true for a redirect or welcome page, after resolving cri.site, and false for an
     * authorization page, after clearing the test customer's code.
     */
    private boolean redirectTestForm(HttpServletRequest request, CpRequestItem cri) throws ResponseException {
        this.saveParameters(request);
        String form = request.getParameter("form");
        String containerId = request.getParameter("containerId");
        boolean isRedirect = "true".equals(request.getParameter("isRedirect"));
        // A containerId takes precedence over both form and the isRedirect radio: it becomes the
        // form, and its page type decides the path.
        if (Utils.isData(containerId)) {
            // Containers of authorization page types are handled as auth requests, all others as redirect pages
            PageContainer pageContainer = this.pageContainerManager.find(containerId);
            if (pageContainer == null) {
                throw new ResponseException("Тестовый запрос не может найти контейнер", false);
            }
            PageContainerType pct = pageContainer.getType();
            // Only the listed authorization types, such as SMS, CALL, VOUCHER, LOGIN and MOBILEID,
            // give false; every other container type, including REDIRECT, is treated as a redirect
            // page.
            isRedirect = pct != PageContainerType.SMS && pct != PageContainerType.SMS_RECV && pct != PageContainerType.CALL && pct != PageContainerType.CALL_RECV && pct != PageContainerType.VOUCHER && pct != PageContainerType.SHELTER && pct != PageContainerType.EDELWEISS && pct != PageContainerType.ONECHOTEL && pct != PageContainerType.LOGIN && pct != PageContainerType.CALL_RECV_POOL && pct != PageContainerType.MOBILEID;
            form = containerId;
        }

        cri.ap_identity = request.getParameter("ap-id");
        // The MAC is upper-cased before being used as the username, and the customer lookup below
        // uses this upper-case form.
        cri.username = request.getParameter("mac").toUpperCase();
        String server_type = request.getParameter("type");
        // The submitted type must equal a Vendor constant name exactly, or valueOf throws
        // IllegalArgumentException.
        cri.vendor = AccessServer.Vendor.valueOf(server_type);
        cri.ip = request.getParameter("ip");
        cri.server = request.getParameter("server-address");
        cri.dst = request.getParameter("dst");
        cri.server_identity = request.getParameter("server-name");
        cri.domain = "wnamtestdomain";
        cri.site_id = request.getParameter("site-id");
        cri.form = form;
        this.log.debug("putTestForm cri.username=" + cri.username + ", form=" + form + ", isRedirect=" + isRedirect);
        // The site is looked up by site-id first, then by the normalized AP MAC, then by client
        // IP, and the first match wins; if none matches, the request fails.
        if (isRedirect) {
            if (!StringUtils.isEmpty(cri.site_id)) {
                cri.site = this.siteManager.find(cri.site_id);
            }

            if (cri.site == null && cri.ap_identity != null) {
                cri.site = this.siteManager.findByMac(Utils.macAddressNormalize(cri.ap_identity));
            }

            if (cri.site == null && cri.ip != null) {
                cri.site = this.siteManager.findByIp(cri.ip);
            }

            if (cri.site == null) {
                throw new ResponseException("Тестовый запрос не может найти площадку", false);
            }

            return true;
        } else {
            // Before the authorization page is shown, a stored SMS code for this MAC is set to
            // empty and its last validation date to -1.
            Customer cust = this.customerManager.findByMac(cri.username);
            if (cust != null) {
                cust.setSmsCode("");
                cust.setLastValidateDate(-1L);
                this.customerManager.update(cust);
            }

            return false;
        }
    }

    /**
     * Fills ci with fixed client, server and AP values and fills prop with the $(...) placeholders
     * the advertisement page substitutes.
     */
    private void postTestAdv(String siteId, boolean isRedirect, String mac, ConnectionInfo ci, Properties prop) {
        ci.setMac(mac);
        ci.setUsername(mac);
        ci.setDst("http://www.portal.example");
        ci.setIp("1.2.3.4");
        ci.setServerVendor(AccessServer.Vendor.MIKROTIK);
        ci.setServer("192.168.89.1:80");
        ci.setApMac("fc:fc:fc:fc:fc:fc");
        ci.setSite(siteId);
        prop.put("$(site-id)", siteId);
        prop.put("$(mac)", mac);
        prop.put("$(dst)", "http://www.portal.example");
        prop.put("$(ap-id)", "fc:fc:fc:fc:fc:fc");
        // The redirect page gets a fixed phone on both ci and prop. The SMS page instead gets an
        // empty phone, a four-digit size and the "1234" size format, matching the hidden fields of
        // the test forms.
        if (isRedirect) {
            prop.put("$(phone)", "79990000001");
            ci.setPhone("79990000001");
        } else {
            prop.put("$(size)", "4");
            prop.put("$(size-format)", "1234");
            prop.put("$(phone)", "");
        }

        // ci is put into cic before its key is read, so the cookie property refers to the stored
        // entry.
        this.cic.put(ci);
        prop.put("cookie", ci.getKey());
    }

    @Autowired
    private SmsService smsService;
    /**
     * Set by init and written unescaped into the Password field of both test forms.
     */
    private String captiveportalPass;
    /**
     * Initial MAC shown on the forms until a post replaces it through saveParameters.
     */
    private String mac = "00:01:02:03:04:05";
    private boolean redirect;
    private String formId;
    /**
     * Initial Site-ID shown on the test forms; becomes null after a pay post, since that form has
     * no site-id field.
     */
    private String siteId = "1";
}
