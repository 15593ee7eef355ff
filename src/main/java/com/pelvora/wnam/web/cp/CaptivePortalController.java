/*
 * Serves the captive-portal HTTP endpoints under /cp. Vendor redirect endpoints pass through
 * processAuthRequest to pageGenerator. Form posts (SMS or call codes, vouchers, passwords,
 * tickets, accreditation, payment, billing login, external API) authenticate a device, then log it
 * in at the NAS or redirect it. Per-device state sits in ConnectionInfo entries from cic, found by
 * cookie, MAC, IP or key. Pending codes sit in sms_cache, keyed by phone. An SMS login takes two
 * postSms calls: phase 1 records an SmsStat and sends a code, phase 2 compares the typed code with
 * the cached one, which provider callbacks may first mark confirmed or delivered.
 */
package com.pelvora.wnam.web.cp;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.crdt.pncounter.PNCounter;
import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;
import com.pelvora.wnam.AccessMethod;
import com.pelvora.wnam.AccessServer;
import com.pelvora.wnam.CallIDPoolItem;
import com.pelvora.wnam.CallProviders;
import com.pelvora.wnam.CmdServiceLog;
import com.pelvora.wnam.Customer;
import com.pelvora.wnam.DomruBilling;
import com.pelvora.wnam.Session;
import com.pelvora.wnam.Settings;
import com.pelvora.wnam.Site;
import com.pelvora.wnam.SmsProviders;
import com.pelvora.wnam.SmsRequestItem;
import com.pelvora.wnam.SmsStat;
import com.pelvora.wnam.WebInterfaceUser;
import com.pelvora.wnam.documents.AuthMethod;
import com.pelvora.wnam.documents.AuthParams;
import com.pelvora.wnam.documents.Brand;
import com.pelvora.wnam.documents.CounterType;
import com.pelvora.wnam.documents.CustomerEvent;
import com.pelvora.wnam.documents.CustomerLogEvent;
import com.pelvora.wnam.documents.LimitParams;
import com.pelvora.wnam.documents.Notification;
import com.pelvora.wnam.documents.NotificationType;
import com.pelvora.wnam.documents.RedirectParams;
import com.pelvora.wnam.documents.SmsDirection;
import com.pelvora.wnam.documents.paidaccess.PaymentGateway;
import com.pelvora.wnam.documents.paidaccess.PaymentTransaction;
import com.pelvora.wnam.documents.paidaccess.Tariff;
import com.pelvora.wnam.documents.paidaccess.TariffElement;
import com.pelvora.wnam.documents.quiz.Quiz;
import com.pelvora.wnam.documents.quiz.QuizAnswers;
import com.pelvora.wnam.exceptions.DependException;
import com.pelvora.wnam.exceptions.WnamException;
import com.pelvora.wnam.manager.AppParameterManager;
import com.pelvora.wnam.manager.AuthMethodManager;
import com.pelvora.wnam.manager.CmdServiceLogManager;
import com.pelvora.wnam.manager.CounterManager;
import com.pelvora.wnam.manager.CustomerEventManager;
import com.pelvora.wnam.manager.CustomerManager;
import com.pelvora.wnam.manager.DomruBillingManager;
import com.pelvora.wnam.manager.MobileDeviceManager;
import com.pelvora.wnam.manager.QuizAnswersManager;
import com.pelvora.wnam.manager.QuizManager;
import com.pelvora.wnam.manager.SettingsManager;
import com.pelvora.wnam.manager.SiteManager;
import com.pelvora.wnam.manager.SmsStatManager;
import com.pelvora.wnam.manager.TariffManager;
import com.pelvora.wnam.manager.WebInterfaceUserManager;
import com.pelvora.wnam.manager.licenses.LicenseManager;
import com.pelvora.wnam.manager.sessions.SessionManager;
import com.pelvora.wnam.services.CallerIDPoolService;
import com.pelvora.wnam.services.EmailService;
import com.pelvora.wnam.services.NotificationService;
import com.pelvora.wnam.services.ResponseException;
import com.pelvora.wnam.services.authticket.AuthByTicketService;
import com.pelvora.wnam.services.cardspro.CardsProService;
import com.pelvora.wnam.services.connection.ConnectionInfo;
import com.pelvora.wnam.services.connection.ConnectionInfoCache;
import com.pelvora.wnam.services.roscongress.RoscongressService;
import com.pelvora.wnam.services.sms.SmsQCache;
import com.pelvora.wnam.services.vendors.VendorService;
import com.pelvora.wnam.utils.ActiveDirectory;
import com.pelvora.wnam.utils.DomruUtils;
import com.pelvora.wnam.utils.ExternalApiUtils;
import com.pelvora.wnam.utils.Utils;
import com.pelvora.wnam.utils.WnamProperties;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;

import javax.annotation.PostConstruct;
import javax.naming.ldap.LdapContext;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;

/**
 * Spring MVC controller registered under the bean name CaptivePortalController. Every mapping
 * below is relative to /cp. The helpers pageGenerator and log are not declared here, so they come
 * from CpBaseController.
 */
@Controller("CaptivePortalController")
@RequestMapping("/cp")
public class CaptivePortalController extends CpBaseController {

    @Autowired
    private QuizManager quizManager;

    @Autowired
    private SettingsManager settingsManager;

    @Autowired
    private CustomerManager customerManager;

    @Autowired
    private SessionManager sessionManager;

    @Autowired
    private LicenseManager licenseManager;

    @Autowired
    private SiteManager siteManager;

    @Autowired
    private CmdServiceLogManager cmdServiceLogManager;

    @Autowired
    private SmsStatManager smsStatManager;

    /**
     * Pending code requests keyed by phone number without a leading plus. postSmsPhase1 writes a
     * placeholder item before sending. Provider callbacks mark items confirmed or delivered and
     * put them back. postSmsPhase2 reads them and removes the entry after a correct code.
     */
    @Autowired
    private SmsQCache sms_cache;

    /**
     * Pool of called numbers used by call-back verification. get looks an item up by called number
     * and MAC; verify looks it up by called number and calling phone and returns null when no such
     * call is awaited.
     */
    @Autowired
    private CallerIDPoolService callerid_pool;

    /**
     * Cache of ConnectionInfo entries for devices in the portal flow, found by portal cookie, MAC,
     * IP, activation key, direct key or parsed request data. Entries changed in a way other
     * requests must see are written back with put, as done for the advertisement counter and the
     * second-SMS flag.
     */
    @Autowired
    private ConnectionInfoCache cic;

    /**
     * Parameter source read once in init; it is also handed to PaymentGateway in getPay.
     */
    @Autowired
    private AppParameterManager environment;

    @Autowired
    private QuizAnswersManager answersManager;

    @Autowired
    private VendorService vendorService;

    @Autowired
    private TariffManager tariffManager;

    @Autowired
    private DomruBillingManager domruBillingManager;

    @Autowired
    private WebInterfaceUserManager webInterfaceUserManager;

    @Autowired
    private CounterManager counterManager;

    @Autowired
    private NotificationService notificationService;

    @Autowired
    private EmailService emailService;

    @Autowired
    private CardsProService cardsProService;

    @Autowired
    private MobileDeviceManager mobileDeviceManager;

    @Autowired
    private AuthByTicketService ticketService;

    @Autowired
    private CustomerEventManager cemManager;

    @Autowired
    private AuthMethodManager authMethodManager;

    @Autowired
    private RoscongressService roscongressService;

    /**
     * Sends or arranges the code for an access method and returns an error text, which callers
     * place into $(error).
     */
    @Autowired
    private SmsHandler smsHandler;

    /**
     * Creates or updates the Customer for an authenticated device. Its addCustomer and
     * addCustomerCi results are checked for null in several places, and null is then reported as
     * the system-wide user limit being exceeded.
     */
    @Autowired
    private CustomerHandler customerHandler;

    /**
     * Checks a voucher code for the connection and reports through its boolean result whether it
     * was accepted.
     */
    @Autowired
    private VoucherHandler voucherHandler;

    /**
     * Hotel integrations used only through postHotel. Each one supplies its access method name for
     * messages and its own request check.
     */
    @Autowired
    private Edelweiss edelweiss;

    @Autowired
    private Shelter shelter;

    @Autowired
    private OneCHotel oneCHotel;

    /**
     * Cluster instance that supplies the named PN counters created in init.
     */
    @Qualifier("hazelcastInstance")
    @Autowired
    private HazelcastInstance hazelcastInstance;

    /**
     * Cluster-wide count of SMS verifications. It rises after a correct SMS code, after an
     * activation link, and after call flows in which the second SMS was sent.
     */
    private PNCounter sms_verified;

    /**
     * Cluster-wide count of call verifications: call-flow successes without a second SMS, and
     * successes in postCallRecvPool.
     */
    private PNCounter call_verified;

    /**
     * Value given to $(password) on the language-change page; it defaults to the word password
     * when the property is absent.
     */
    private String captiveportal_pass;

    /**
     * Location used by the URI-selected endpoint at /coovachilli, /rotek and /keenetic when no
     * connection entry is found for the device.
     */
    private String default_redirect_url;

    /**
     * When positive, postSmsPhase1 reuses a code already sent to the same MAC and phone within
     * this window instead of a fresh one. smppDlr also derives its look-back window from this
     * value.
     */
    private int sms_same_code;

    /**
     * Optional key for the self-reset page. When it is set, the supplied key must match, and the
     * first customer found by phone is then reset without checking the SMS code.
     */
    private String sms_reset_key;

    /**
     * Fallback signing key for the external login API, used only when the settings hold no API key
     * of their own.
     */
    private String api_key;

    /**
     * When false, getRtApiLogin accepts data without checking its signature; the default is true.
     */
    private boolean api_sign;

    /**
     * True when the roscongress_user property exists at all, whatever its value. It gates
     * postAuthByRoscongress.
     */
    private boolean is_roscongress = false;
    // the fixed code for the phones of isLanitRaspberryPhone is given only when this is set
    private boolean raspberry_phones;

    /**
     * Maximum resend attempts for a pending request in postSms; 0 turns the limit off.
     */
    private int sms_max_resends;

    /**
     * Runs once after dependency injection. Each setting field is assigned only here, so changed
     * properties take effect only in a new controller instance.
     */
    @PostConstruct
    public void init() {
        captiveportal_pass = environment.getProperty("captiveportal_pass", "password");
        // Writes a static field of CpRequestItem, so the flag applies to every request item in the
        // JVM, not just to this controller.
        CpRequestItem.lan_arp = Boolean.parseBoolean(environment.getProperty("lan_arp", "false"));
        default_redirect_url = environment.getProperty("default_redirect_url", "http://ya.ru");
        // Both numeric settings default to an empty string, so their value when unset depends on
        // how Utils.parseInt treats that string.
        sms_same_code = Utils.parseInt(environment.getProperty("sms_same_code", ""));
        sms_reset_key = environment.getProperty("sms_reset_key", "");
        sms_max_resends = Utils.parseInt(environment.getProperty("sms_max_resends", ""));

        api_sign = Boolean.parseBoolean(environment.getProperty("api_sign", "true"));
        api_key = environment.getProperty("api_key", "");
        // Only presence is tested, so even an empty or false value enables the accreditation
        // handler.
        is_roscongress = environment.getProperty("roscongress_user") != null;
        raspberry_phones = Boolean.parseBoolean(environment.getProperty("raspberry_phones", "false"));

        // Named PN counters are shared by every cluster member that asks for the same name, so
        // increments from all nodes add up.
        sms_verified = hazelcastInstance.getPNCounter("sms_verified_counter");
        call_verified = hazelcastInstance.getPNCounter("call_verified_counter");
    }


    /**
     * Re-renders the form of containerId after storing the chosen language on the connection
     * entry. The placeholders mirror those of the first portal page, so the template can be shown
     * again with the same device data.
     */
    @RequestMapping(method = {RequestMethod.GET, RequestMethod.POST}, value = "/change_lang")
    public ResponseEntity<byte[]> changeLang(HttpServletRequest request,
                                             @RequestParam String containerId, @RequestParam String lang) {
        ConnectionInfo ci = cic.getCiFromRequest(request);
        // Without a connection entry, the NAS page named change_lang is returned instead of the
        // form.
        if (ci == null)
            return pageGenerator.generateResponseNas("change_lang");
        WnamProperties replacement = new WnamProperties();
        replacement.put("$(username)", ci.getUsername());
        replacement.put("$(password)", captiveportal_pass);
        replacement.put("$(ip)", ci.getIp());
        replacement.put("$(mac)", ci.getUsername());
        replacement.put("$(dst)", ci.getDst());
        replacement.put("$(server-address)", ci.getServer());
        // Server name joins vendor and identity with a slash; for example, vendor v and identity
        // gw1 give v/gw1.
        replacement.put("$(server-name)", ci.getServerVendor() + "/" + ci.getServerIdentity());
        replacement.put("$(phone)", "");
        replacement.put("$(site-id)", ci.getSite());
        replacement.put("$(domain-id)", ci.getDomain() != null ? ci.getDomain() : "");
        replacement.put("$(client-id)", ci.getClientId() != null ? ci.getClientId() : "");
        replacement.put("$(type)", ci.getServerVendor());
        replacement.put("$(ap-id)", ci.getApMac() != null ? ci.getApMac() : "");
        replacement.put("$(minibrowser)", Boolean.toString(ci.isMinibrowser()));
        // The language is stored on ci before returnPage receives ci, so the page built below sees
        // the new value.
        ci.setLang(lang);
        // The cookie entry carries the connection key, so the re-rendered page keeps pointing at
        // the same cache entry.
        replacement.put("cookie", ci.getKey());
        replacement.put("$(form)", containerId);
        replacement.put("$(error)", "");
        replacement.put("$(voucher-error)","");
        replacement.put("$(called)", ci.getCalled() != null ? ci.getCalled() : "");
        // Voucher length is the length of the whole format string, separators included; for
        // example, the format XXXX-XXXX gives 9.
        String vf = settingsManager.find().getVoucherFormat();
        if (vf != null) {
            replacement.put("$(voucher-format)", vf);
            replacement.put("$(voucher-length)", vf.length() + "");
        }
        log.debug("Change language: username=" + ci.getUsername() +
                ", ip=" + ci.getIp() +
                ", dst='" + ci.getDst() + '\'' +
                ", server_address=" + ci.getServer() +
                ", server_name='" + ci.getServerIdentity() + '\'' +
                (ci.getSite() != null ? ", location=" + ci.getSite() : "") +
                (ci.getLang() != null ? ", lang=" + ci.getLang() : ""));
        return returnPage(containerId, ci, replacement);
    }

    /**
     * Shared path for the vendor redirect endpoints. It counts the redirect, refuses when the
     * license is invalid, and lets the vendor's handler turn the request into a CpRequestItem,
     * which pageGenerator renders. name is either a Vendor constant or a plain string such as
     * fortigate.
     */
    private ResponseEntity<byte[]> processAuthRequest(HttpServletRequest request, Object name) {
        // The redirect is counted before the license check, so refused requests are counted too.
        counterManager.countEvent(CounterType.REDIRECT, "");
        if (!licenseManager.isValid()) {
            return generateResponse("Лицензия неисправна", false);
        }
        try {
            CpRequestItem cri = vendorService.getAuthHandler(name).handleAuth(request);
            return pageGenerator.processAuthRequest(cri, request);
        } catch (ResponseException e) {
            ResponseEntity<byte[]> res = generateResponse(e.getMessage(), e.isRepeat());
            log.debug("processAuthRequest error, {}", e.toString());
            return res;
        }
    }

    @RequestMapping(method = RequestMethod.GET, value = "/cisco")
    public ResponseEntity<byte[]> getCisco(HttpServletRequest request) {
        return processAuthRequest(request, AccessServer.Vendor.CISCO);
    }

    @RequestMapping(method = RequestMethod.GET, value = "/bluesocket")
    public ResponseEntity<byte[]> getBluesocket(HttpServletRequest request) {
        return processAuthRequest(request, AccessServer.Vendor.BLUESOCKET);
    }

    @RequestMapping(method = RequestMethod.GET, value = "/ruckus")
    public ResponseEntity<byte[]> getRuckus(HttpServletRequest request) {
        return processAuthRequest(request, AccessServer.Vendor.RUCKUS);
    }

    @RequestMapping(method = RequestMethod.GET, value = "/linux")
    public ResponseEntity<byte[]> getLinux(HttpServletRequest request) {
        return processAuthRequest(request, AccessServer.Vendor.LINUX);
    }

    @RequestMapping(method = RequestMethod.GET, value = "/zyxel")
    public ResponseEntity<byte[]> getZyxel(HttpServletRequest request) {
        return processAuthRequest(request, AccessServer.Vendor.ZYXEL);
    }

    @RequestMapping(method = {RequestMethod.GET, RequestMethod.POST}, value = "/isg")
    public ResponseEntity<byte[]> getIsg(HttpServletRequest request) {
        return processAuthRequest(request, AccessServer.Vendor.ISG);
    }

    /**
     * Both /cp/cp and /cp/mikrotik map to this one handler.
     */
    @RequestMapping(method = {RequestMethod.GET, RequestMethod.POST}, value = {"/cp", "/mikrotik"})
    public ResponseEntity<byte[]> postMikrotik(HttpServletRequest request) {
        return processAuthRequest(request, AccessServer.Vendor.MIKROTIK);
    }

    @RequestMapping(method = {RequestMethod.GET, RequestMethod.POST}, value = "/fortiwlc")
    public ResponseEntity<byte[]> postFortiWLC(HttpServletRequest request) {
        return processAuthRequest(request, AccessServer.Vendor.FORTIWLC);
    }

    @RequestMapping(method = {RequestMethod.GET, RequestMethod.POST}, value = "/fortigate")
    public ResponseEntity<byte[]> postFortigate(HttpServletRequest request) {
        // This vendor is selected by a string key, not by an enum constant.
        return processAuthRequest(request, "fortigate");
    }

    @RequestMapping(method = RequestMethod.GET, value = "/pfsense")
    public ResponseEntity<byte[]> getPfsense() {
        // GET only shows the NAS page for this vendor; authorization starts on POST.
        return pageGenerator.generateResponseNas("pfsense");
    }

    @RequestMapping(method = RequestMethod.POST, value = "/pfsense")
    public ResponseEntity<byte[]> postPfsense(HttpServletRequest request) {
        return processAuthRequest(request, AccessServer.Vendor.PFSENSE);
    }

    @RequestMapping(method = RequestMethod.GET, value = {"/aruba", "/iap"})
    public ResponseEntity<byte[]> getAruba(HttpServletRequest request) {
        return processAuthRequest(request, AccessServer.Vendor.ARUBA);
    }

    @RequestMapping(method = RequestMethod.GET, value = "/aruba_welcome")
    public ResponseEntity<byte[]> getArubaWelcome(HttpServletRequest request) {
        // Looks the connection up by portal cookie first, then by the client IP taken from the
        // request.
        ConnectionInfo ci = cic.getCiFromRequest(request);
        if (ci == null) {
            ci = cic.getByIp(Utils.getIpFromRequest(request));
        }
        log.debug("CP Aruba welcome: ci=" + ci);
        if (ci != null) {
            HttpHeaders responseHeaders = new HttpHeaders();
            responseHeaders.add("Location", ci.getDestination());
            return new ResponseEntity<>(null, responseHeaders, HttpStatus.FOUND);
        }
        // Without any entry, an error page that allows a retry is returned.
        return generateResponse("Попробуйте снова", true);
    }

    @RequestMapping(method = {RequestMethod.POST, RequestMethod.GET}, value = "/unifi")
    public ResponseEntity<byte[]> postUnifi(HttpServletRequest request) {
        return processAuthRequest(request, AccessServer.Vendor.UNIFI);
    }

    @RequestMapping(method = RequestMethod.GET, value = "/alu")
    public ResponseEntity<byte[]> getAlu(HttpServletRequest request) {
        return processAuthRequest(request, AccessServer.Vendor.ALU);
    }

    @RequestMapping(method = RequestMethod.GET, value = "/hpmsm")
    public ResponseEntity<byte[]> getHpMsm(HttpServletRequest request) {
        return processAuthRequest(request, AccessServer.Vendor.HPMSM);
    }

    @RequestMapping(method = RequestMethod.GET, value = "/tplink")
    public ResponseEntity<byte[]> getTplink(HttpServletRequest request) {
        return processAuthRequest(request, AccessServer.Vendor.TPLINK);
    }

    @RequestMapping(method = RequestMethod.GET, value = {"/coovachilli", "/rotek", "/keenetic"})
    public ResponseEntity<byte[]> getCoovaChilli(HttpServletRequest request) {
        // The vendor is chosen by exact match on the request URI. getRequestURI includes the
        // context path, so the comparisons match only when the application runs at the root path;
        // otherwise vendor stays null.
        AccessServer.Vendor vendor = null;
        if ("/cp/coovachilli".equals(request.getRequestURI()))
            vendor = AccessServer.Vendor.COOVACHILLI;
        else if ("/cp/rotek".equals(request.getRequestURI()))
            vendor = AccessServer.Vendor.ROTEK;
        else if ("/cp/keenetic".equals(request.getRequestURI()))
            vendor = AccessServer.Vendor.KEENETIC;
        // A request with a query string whose res is neither success nor already is an
        // authorization request. For example, res=notyet goes to processAuthRequest, while
        // res=success or no query string at all falls through to the redirect below.
        if (!"success".equals(request.getParameter("res")) && !"already".equals(request.getParameter("res")) && request.getQueryString() != null)
            return processAuthRequest(request, vendor);
        // After login, the device is found by cookie, or else by the mac parameter normalized and
        // upper-cased to the cache's MAC format.
        ConnectionInfo ci = cic.getCiFromRequest(request);
        if (ci == null) {
            String username = Utils.macAddressNormalize(request.getParameter("mac")).toUpperCase();
            ci = cic.getByMac(username);
        }
        counterManager.countEvent(CounterType.REDIRECT, "");
        log.debug(vendor + " " + request.getParameter("res") + ", ci=" + ((ci != null) ? ci.getKey() : "-"));
        HttpHeaders responseHeaders = new HttpHeaders();
        // Answers 302 to the device's saved destination, or to default_redirect_url when no entry
        // is known.
        responseHeaders.add("Location", ci != null ? ci.getDestination() : default_redirect_url);
        return new ResponseEntity<>(null, responseHeaders, HttpStatus.FOUND);
    }

    @RequestMapping(method = RequestMethod.GET, value = "/juniper")
    public ResponseEntity<byte[]> getJuniper(HttpServletRequest request) {
        return processAuthRequest(request, AccessServer.Vendor.JUNIPER);
    }

    @RequestMapping(method = {RequestMethod.POST, RequestMethod.GET}, value = "/cambium")
    public ResponseEntity<byte[]> getCambium(HttpServletRequest request) {
        // ga_cmac is normalized and upper-cased so it can be compared with the literal below.
        String username = Utils.macAddressNormalize(request.getParameter("ga_cmac")).toUpperCase();
        // An all-zero client MAC with a known connection is redirected to its destination instead
        // of authorizing again. Without a connection it still goes through processAuthRequest.
        if (username.equals("00:00:00:00:00:00")) {
            ConnectionInfo ci = cic.getCiFromRequest(request);
            if (ci != null) {
                HttpHeaders responseHeaders = new HttpHeaders();
                responseHeaders.add("Location", ci.getDestination());
                return new ResponseEntity<>(null, responseHeaders, HttpStatus.FOUND);
            }
        }
        return processAuthRequest(request, AccessServer.Vendor.CAMBIUM);
    }

    @RequestMapping(method = {RequestMethod.POST, RequestMethod.GET}, value = "/huawei")
    public ResponseEntity<byte[]> getHuawei(HttpServletRequest request) {
        return processAuthRequest(request, AccessServer.Vendor.HUAWEI);
    }

    @RequestMapping(method = {RequestMethod.POST, RequestMethod.GET}, value = "/h3c")
    public ResponseEntity<byte[]> getH3C(HttpServletRequest request) {
        return processAuthRequest(request, AccessServer.Vendor.H3C);
    }

    @RequestMapping(method = RequestMethod.GET, value = "/eltex")
    public ResponseEntity<byte[]> getEltex(HttpServletRequest request) throws ResponseException {
        // A connection already in RUN phase goes straight to the NAS login. Any other state, or no
        // entry, starts a fresh authorization.
        ConnectionInfo ci = cic.getCiFromRequest(request);
        if (ci != null && ci.getPhase() == ConnectionInfo.Phase.RUN) {
            log.debug("CP eltex RUN: ci=(" + ci + ")");
            // Already in RUN phase: reset the phase and finish login at the NAS
            ci.setPhase(ConnectionInfo.Phase.INIT);
            counterManager.countEvent(CounterType.REDIRECT, "");
            return pageGenerator.loginAtNasCi(ci);
        }
        return processAuthRequest(request, AccessServer.Vendor.ELTEX);
    }

    @RequestMapping(method = RequestMethod.GET, value = "/wing")
    public ResponseEntity<byte[]> getWing(HttpServletRequest request) {
        return processAuthRequest(request, AccessServer.Vendor.WING);
    }

    @RequestMapping(method = RequestMethod.GET, value = "/wing_welcome")
    public ResponseEntity<byte[]> getWingWelcome(HttpServletRequest request) {
        ConnectionInfo ci = cic.getCiFromRequest(request);
        String qv = request.getParameter("Qv");
        // When the cookie finds nothing, Qv is matched against the domain field of every cached
        // connection. The loop does not stop at a match, so the last matching entry wins.
        if (ci == null && qv != null)
            for (ConnectionInfo ci2 : cic.getValues())
                if (qv.equals(ci2.getDomain()))
                    ci = ci2;
        log.debug("CP WiNG welcome: ci=" + ci + ", query=" + request.getQueryString());
        // Only a connection in RUN phase is redirected; anything else asks the user to retry.
        if (ci != null && ci.getPhase() == ConnectionInfo.Phase.RUN) {
            HttpHeaders responseHeaders = new HttpHeaders();
            responseHeaders.add("Location", ci.getDestination());
            return new ResponseEntity<>(null, responseHeaders, HttpStatus.FOUND);
        }
        return generateResponse("Попробуйте снова", true);
    }

    @RequestMapping(method = RequestMethod.GET, value = "/avaya")
    public ResponseEntity<byte[]> getAvaya(HttpServletRequest request)
            throws ResponseException {
        // Unlike processAuthRequest, no license check runs here, and a ResponseException from the
        // handler propagates out of the method.
        counterManager.countEvent(CounterType.REDIRECT, "");
        CpRequestItem cri = vendorService.getAuthHandler(AccessServer.Vendor.AVAYA).handleAuth(request);
        // With res=success, the device is looked up by cookie or else by the key and MAC from the
        // parsed request, and redirected to its destination.
        if ("success".equals(request.getParameter("res"))) {
            ConnectionInfo ci = cic.getCiFromRequest(request);
            if (ci == null)
                ci = cic.getCiFromCri(cri.key, cri.username);
            if (ci != null) {
                HttpHeaders responseHeaders = new HttpHeaders();
                responseHeaders.add("Location", ci.getDestination());
                return new ResponseEntity<>(null, responseHeaders, HttpStatus.FOUND);
            }
        }
        log.debug("CP avaya redirect: mac=" + cri.username + ", controller=" + cri.server + ", ip=" + cri.ip +
                ", ssid='" + cri.server_identity + '\'' + ", ap=" + cri.ap_identity + ", dst='" + cri.dst + '\'');
        // Other requests, or a success without a matching connection, go through the normal
        // authorization page.
        return pageGenerator.processAuthRequest(cri, request);
    }

    @RequestMapping(method = RequestMethod.GET, value = "/dcn")
    public ResponseEntity<byte[]> getDcn(HttpServletRequest request) {
        return processAuthRequest(request, AccessServer.Vendor.DCN);
    }

    @RequestMapping(method = RequestMethod.GET, value = "/ruijie")
    public ResponseEntity<byte[]> getRuijie(HttpServletRequest request) {
        return processAuthRequest(request, AccessServer.Vendor.RUIJIE);
    }

    @RequestMapping(method = RequestMethod.GET, value = "/meraki")
    public ResponseEntity<byte[]> getMeraki(HttpServletRequest request) {
        return processAuthRequest(request, AccessServer.Vendor.MERAKI);
    }

    @RequestMapping(method = RequestMethod.GET, value = "/mist")
    public ResponseEntity<byte[]> getMist(HttpServletRequest request) {
        return processAuthRequest(request, AccessServer.Vendor.MIST);
    }

    /**
     * Self-service reset page. Without a phone parameter it shows the form. Otherwise it clears
     * the stored code of at most one matching customer, stops that customer's active sessions and
     * shows the outcome.
     */
    @RequestMapping(method = RequestMethod.GET, value = "/reset")
    public ResponseEntity<byte[]> getReset(HttpServletRequest request) {
        String response;
        String phone = request.getParameter("phone");
        String code = request.getParameter("code");
        String key = request.getParameter("key");
        if (phone == null)
            response = "<html><head><title>Wireless Network Access Manager</title><meta http-equiv='content-type' content='text/html; charset=utf-8'/><meta name='viewport' content='width=device-width, initial-scale=1.0'><link rel='shortcut icon' href='/favicon.ico' type='image/x-icon'/><link href='/css/bootstrap.min.css' rel='stylesheet'><link href='/css/wnam.css' rel='stylesheet'></head><body>\n" +
                    "<div class='container'><div class='row'><h2 class='text-center'><b>Сброс собственной авторизации</b></h2><form class='form-horizontal' name=reset action='/cp/reset' method=get autocomplete=on><input type=hidden name=ts value=" + System.currentTimeMillis() + "><div class='form-group'><label for='phone' class='col-xs-offset-1 col-xs-4 control-label'>Телефон</label><div class='col-xs-6'><input type='text' class='form-control' id='phone' name='phone' placeholder='79123456789' autofocus></div></div><div class='form-group'><label for='code' class='col-xs-offset-1 col-xs-4 control-label'>СМС-код</label><div class='col-xs-6'><input type='text' class='form-control' id='password' name='code' placeholder='0123'></div></div><div class='form-group'><label for='key' class='col-xs-offset-1 col-xs-4 control-label'>Ключ</label><div class='col-xs-6'><input type='text' class='form-control' id='key' name='key' placeholder='key'></div></div><div class='col-xs-offset-5 col-xs-6'><button class='btn btn-primary btn-block' type='submit'>Сбросить</button></div></form></div></div>" +
                    "<script type='text/javascript' src='/js/jquery-1.11.2.min.js'></script><script src='/js/bootstrap.min.js'></script></body></html>";
        else {
            // A leading plus is dropped so the number matches the stored phones.
            if (phone.startsWith("+"))
                phone = phone.substring(1);
            String response_info;
            // Passes when no reset key is configured, or when the supplied key equals it; any
            // other key gives the code-mismatch message.
            if (!Utils.isData(sms_reset_key) || sms_reset_key.equals(key)) {
                response_info = "Абонент не найден.";
                List<Customer> custList = new LinkedList<>();
                boolean nat_reset = false;
                // Empty phone and code select the IP path. The most recent active session for the
                // requester IP identifies the customer, and no code is needed.
                if (!Utils.isData(phone) && !Utils.isData(code)) {
                    String ip = Utils.getIpFromRequest(request);
                    if (Utils.isData(ip)) {
                        Session sess = sessionManager.findActiveRecentByIp(ip);
                        if (sess != null) {
                            Customer cust = customerManager.find(sess.getCustomerId());
                            if (cust != null) {
                                custList.add(cust);
                                nat_reset = true;
                            }
                        }
                    }
                } else
                    custList = customerManager.findByPhoneAll(phone);
                // Otherwise every customer with this phone is a candidate. A candidate qualifies
                // when found via IP, when the code equals its stored code, or whenever a reset key
                // is configured (already matched above). The break means only the first qualifying
                // customer is reset.
                for (Customer cust : custList) {
                    if (nat_reset || Utils.isData(code) && code.equals(cust.getSmsCode()) || Utils.isData(sms_reset_key)) {
                        // Clearing the code and setting the validation time to -1 makes the
                        // customer count as not recently validated, so the next login asks for a
                        // new code.
                        cust.setSmsCode("");
                        cust.setLastValidateDate(-1L);
                        Session s = sessionManager.findActiveByMac(cust.getMac());
                        // stopSession returns the number of sessions it stopped, which the page
                        // reports to the user.
                        int i = sessionManager.stopSession("-", s, false);
                        String ip = Utils.getIpFromRequest(request);
                        log.debug("Authorization code for MAC=" + cust.getMac() + ", phone=" + cust.getPhone()
                                + " is reset from IP=" + ip);
                        response_info = "Авторизация сброшена, ваш IP адрес " + ip + " записан.<br/>" +
                                "Также сброшено " + i + " активных сессий.";
                        cust.addLogEntry(CustomerLogEvent.CustomerLogEventType.RESET, null, cust.getPhone()
                                + " self reset from IP=" + ip);
                        customerManager.update(cust);
                        break;
                    }
                }
            } else
                response_info = "Код не подходит.";
            // The outcome text goes into the page as is, inside the alert box.
            response = "<html><head><title>Wireless Network Access Manager</title><meta http-equiv='content-type' content='text/html; charset=utf-8'/><meta name='viewport' content='width=device-width, initial-scale=1.0'><link rel='shortcut icon' href='/favicon.ico' type='image/x-icon'/><link href='/css/bootstrap.min.css' rel='stylesheet'><link href='/css/wnam.css' rel='stylesheet'></head><body>\n" +
                    "<div class='container'><div class='row'><h2 class='text-center'><b>Сброс собственной авторизации</b></h2><br/><div class='alert alert-info' role='alert'><center>" + response_info + "</center></div></div></div>" +
                    "<script type='text/javascript' src='/js/jquery-1.11.2.min.js'></script><script src='/js/bootstrap.min.js'></script></body></html>";
        }
        HttpHeaders responseHeaders = new HttpHeaders();
        responseHeaders.setContentType(new MediaType("text", "html"));
        // Content length is taken from the UTF-8 bytes, not from the string length, because each
        // Cyrillic letter encodes to two bytes.
        byte[] data = response.getBytes(StandardCharsets.UTF_8);
        responseHeaders.setContentLength(data.length);
        return new ResponseEntity<>(data, responseHeaders, HttpStatus.OK);
    }

    /**
     * Stops one active session chosen from the requester IP. It uses the session of the first
     * customer with the given phone when that session is on the same IP, otherwise the most recent
     * active session for the IP.
     */
    @RequestMapping(method = RequestMethod.GET, value = "/kickoff")
    public ResponseEntity<byte[]> getKickoff(HttpServletRequest request) {
        String response_info = "Сессия не найдена";
        String phone = request.getParameter("phone");
        String ip = Utils.getIpFromRequest(request);
        if (Utils.isData(ip)) {
            Session sess = null;
            if (Utils.isData(phone)) {
                List<Customer> custList = customerManager.findByPhoneAll(phone);
                if (custList.size() > 0) {
                    Customer cust = custList.get(0);
                    sess = sessionManager.findActiveByMac(cust.getMac());
                    // A session found by phone but bound to another IP is dropped, so knowing a
                    // phone number does not stop a session on a different address.
                    if (sess != null && !ip.equals(sess.getIp()))
                        sess = null;
                }
            }
            if (sess == null)
                sess = sessionManager.findActiveRecentByIp(ip);
            if (sess != null) {
                int i = sessionManager.stopSession("-", sess, false);
                response_info = "Сессия сброшена, ваш адрес " + ip + ", результат: " + i;
                log.debug("Session for MAC=" + sess.getMac() + ", IP=" + sess.getIp()
                        + " is kicked off from IP=" + ip);
            }
        }
        String response = "<html><head><title>Wireless Network Access Manager</title><meta http-equiv='content-type' content='text/html; charset=utf-8'/><meta name='viewport' content='width=device-width, initial-scale=1.0'><link rel='shortcut icon' href='/favicon.ico' type='image/x-icon'/><link href='/css/bootstrap.min.css' rel='stylesheet'><link href='/css/wnam.css' rel='stylesheet'></head><body>\n" +
                "<div class='container'><div class='row'><h2 class='text-center'><b>Сброс собственной сессии</b></h2><br/><div class='alert alert-info' role='alert'><center>" + response_info + "</center></div></div></div>" +
                "<script type='text/javascript' src='/js/jquery-1.11.2.min.js'></script><script src='/js/bootstrap.min.js'></script></body></html>";
        HttpHeaders responseHeaders = new HttpHeaders();
        responseHeaders.setContentType(new MediaType("text", "html"));
        byte[] data = response.getBytes(StandardCharsets.UTF_8);
        responseHeaders.setContentLength(data.length);
        return new ResponseEntity<>(data, responseHeaders, HttpStatus.OK);
    }

    /**
     * Stops the active session of the MAC stored in the mac cookie and reports how many sessions
     * were stopped.
     */
    @RequestMapping(method = RequestMethod.GET, value = "/kickoffcookie")
    public ResponseEntity<byte[]> getKickoffByCookie(HttpServletRequest request) {
        String response = "Сессия не найдена";
        String mac = null;
        // getCookies returns null when the request has no cookies, hence the null check before the
        // loop.
        Cookie[] cookies = request.getCookies();
        if (cookies != null && cookies.length > 0)
            for (Cookie cooky : cookies)
                if ("mac".equals(cooky.getName())) {
                    mac = cooky.getValue();
                    break;
                }

        // Without a mac cookie, findActiveByMac receives null.
        Session sess = sessionManager.findActiveByMac(mac);
        if (sess != null) {
            int i = sessionManager.stopSession("-", sess, false);
            log.debug("Session for MAC=" + sess.getMac() + ", IP=" + sess.getIp() + " self-kicked off, i=" + i);
            response = "Сброшено сессий: " + i;
        }
        HttpHeaders responseHeaders = new HttpHeaders();
        responseHeaders.setContentType(new MediaType("text", "html"));
        byte[] data = response.getBytes(StandardCharsets.UTF_8);
        responseHeaders.setContentLength(data.length);
        return new ResponseEntity<>(data, responseHeaders, HttpStatus.OK);
    }

    /**
     * The inbound SMS callbacks share receive_sms and differ only in the label written to the
     * logs.
     */
    @RequestMapping(method = RequestMethod.POST, value = "/smsc_recv")
    public ResponseEntity<byte[]> smscRecv(HttpServletRequest request) {
        return receive_sms(request, "SMSC");
    }

    @RequestMapping(method = RequestMethod.POST, value = "/kannel_recv")
    public ResponseEntity<byte[]> kannelRecv(HttpServletRequest request) {
        return receive_sms(request, "KANNEL");
    }

    @RequestMapping(method = RequestMethod.GET, value = "/openvox_recv")
    public ResponseEntity<byte[]> openvoxRecv(HttpServletRequest request) {
        return receive_sms(request, "OPENVOX");
    }

    /**
     * Same confirmation rule as receive_sms, but reads the parameters scode, subno and text.
     * Unlike that method, it does not store the incoming text on the statistic.
     */
    @RequestMapping(method = RequestMethod.GET, value = "/evostok_recv")
    public ResponseEntity<byte[]> evostokRecv(HttpServletRequest request) {
        String to = request.getParameter("scode");
        String phone = request.getParameter("subno");
        String code = request.getParameter("text");
        String ip = Utils.getIpFromRequest(request);
        if(phone == null || phone.length() <= 0 || to == null) {
            log.debug("SMS_RECV E-Vostok bad request");
        } else {
            if (phone.charAt(0) == '+') {
                phone = phone.substring(1);
            }
            SmsRequestItem i = sms_cache.get(phone);
            // The cached request is skipped when missing, or when its stored IP equals the IP of
            // this callback.
            if(i == null || i.getIp().equals(ip)) {
                log.debug("SMS_RECV E-Vostok no cached phone number " + phone);
            } else {
                // Only the presence of text and a non-empty stored code is checked; the text is
                // not compared with the code.
                if(code == null || "".equals(i.getSmscode())) {
                    log.debug("SMS_RECV E-Vostok no code for phone number " + phone);
                } else {
                    i.getSmsStat().setConfirmed(true);
                    smsStatManager.updateConfirmed(i.getSmsStat());
                    // The changed item is put back, so the cache holds the confirmed state that
                    // postSmsPhase2 requires for receive-type requests.
                    sms_cache.put(phone, i);
                    log.debug("SMS_RECV E-Vostok from " + to + ", confirmed phone " + phone +
                            ", MAC=" + i.getMac() + ", CODE=" + i.getSmscode());
                }
            }
        }
        HttpHeaders responseHeaders = new HttpHeaders();
        responseHeaders.setContentType(new MediaType("text", "html"));
        responseHeaders.setContentLength(0);
        return new ResponseEntity<>(null, responseHeaders, HttpStatus.OK);
    }

    /**
     * Call notification webhook. It reads a JSON body and confirms the pending request of the
     * calling number. Unlike the SMS callbacks, it compares no IP and checks no code.
     */
    @RequestMapping(method = RequestMethod.POST, value = "/infobip_call_recv")
    public ResponseEntity<byte[]> infobipCallRecv(HttpServletRequest request) {
        try {
            ObjectMapper mapper = new ObjectMapper();
            JsonNode vv = mapper.readValue(request.getInputStream(), JsonNode.class);
            // A missing field makes get return null and the asText call throw, which the catch
            // below absorbs. The answer is an empty 200 in every case.
            String calledNumber = vv.get("calledNumber").asText();
            String callingNumber = vv.get("callingNumber").asText();
            long timeOfCall = vv.get("timeOfCall").asLong();
            log.debug("infobip\u0421allRecv calledNumber=" + calledNumber + ", callingNumber=" + callingNumber + ", timeOfCall=" + timeOfCall);
            if(Utils.isData(callingNumber)) {
                // The leading plus is removed to match the cache key format.
                if (callingNumber.charAt(0) == '+')
                    callingNumber = callingNumber.substring(1);
                SmsRequestItem i = sms_cache.get(callingNumber);
                if (i != null) {
                    i.getSmsStat().setConfirmed(true);
                    smsStatManager.updateConfirmed(i.getSmsStat());
                    sms_cache.put(callingNumber, i);
                    log.debug("CALL_RECV confirmed phone " + callingNumber + ", MAC=" + i.getMac() +
                            ", CODE=" + i.getSmscode() + ", provider=infobip");
                }
            }
        } catch(Exception x) {
            x.printStackTrace();
        }

        HttpHeaders responseHeaders = new HttpHeaders();
        responseHeaders.setContentType(new MediaType("text", "html"));
        responseHeaders.setContentLength(0);
        return new ResponseEntity<>(null, responseHeaders, HttpStatus.OK);
    }

    /**
     * Shared inbound-SMS handler. to and phone are required, and the phone's leading plus is
     * removed before the cache lookup. Every outcome, including a bad request, answers an empty
     * 200 and is only logged.
     */
    private ResponseEntity<byte[]> receive_sms(HttpServletRequest request, String method) {
        String to = request.getParameter("to");
        String phone = request.getParameter("phone");
        String code = request.getParameter("mes");
        String ip = Utils.getIpFromRequest(request);
        if(phone == null || phone.length() <= 0 || to == null) {
            log.debug("SMS_RECV " + method + " bad request");
        } else {
            if (phone.charAt(0) == '+') {
                phone = phone.substring(1);
            }
            SmsRequestItem i = sms_cache.get(phone);
            if(i == null || i.getIp().equals(ip)) {
                log.debug("SMS_RECV " + method + " no cached phone number " + phone);
            } else {
                if(code == null || "".equals(i.getSmscode())) {
                    log.debug("SMS_RECV " + method + " no code for phone number " + phone);
                } else {
                    i.getSmsStat().setConfirmed(true);
                    // Unlike evostokRecv, the received text is stored as the statistic's code
                    // before the update is persisted.
                    i.getSmsStat().setCode(code);
                    smsStatManager.updateConfirmed(i.getSmsStat());
                    sms_cache.put(phone, i);
                    log.debug("SMS_RECV " + method + " from " + to + ", confirmed phone " + phone +
                            ", MAC=" + i.getMac() + ", CODE=" + i.getSmscode() +
                            ", CODE_IN=" + code);
                }
            }
        }
        HttpHeaders responseHeaders = new HttpHeaders();
        responseHeaders.setContentType(new MediaType("text", "html"));
        responseHeaders.setContentLength(0);
        return new ResponseEntity<>(null, responseHeaders, HttpStatus.OK);
    }

    /**
     * Delivery report callback. It updates the delivery fields of the matching cached request and
     * its SmsStat, persists them, records a customer event and writes a service log entry.
     */
    @RequestMapping(method = RequestMethod.GET, value = "/smpp_dlr")
    public ResponseEntity<byte[]> smppDlr(HttpServletRequest request) {
        String smsc_id = request.getParameter("smsc-id");
        String status = request.getParameter("status");
        String from = request.getParameter("from");
        if (Utils.isData(from)) {
            // Both an encoded %2B and a literal plus are stripped, so either form of an
            // international number yields the same cache key.
            from = from.replace("%2B", "").replace("+","");
            SmsRequestItem r = sms_cache.get(from);
            if (r != null) {
                // The delay is first measured from the cached request's timestamp.
                long dly = System.currentTimeMillis() - r.getTimestamp();
                r.getSmsStat().setDelivered_delay((int) dly);
                r.getSmsStat().setDelivered_status(Utils.parseInt(status));
                // Status 1 marks delivery. Other statuses are only logged here, though their
                // numeric value is still stored.
                if("1".equals(status)) {
                    r.getSmsStat().setDelivered(true);
                    sms_cache.put(from, r);
                    this.log.debug("smpp_dlr: delivered to " + from + " in " + dly + " ms.");
                } else {
                    this.log.debug("smpp_dlr: rejected delivery [" + status + "] to " + from + " in " + dly + " ms.");
                }
            }
            int back;
            // Look-back window for finding the statistic when no cache item exists: 86400 when
            // sms_same_code is 0, otherwise ten times sms_same_code; for example, 300 gives 3000.
            if (sms_same_code == 0)
                back = 86400;
            else
                back = sms_same_code*10;

            SmsStat smsStat;
            // Without a cache item, the statistic found for this phone within the window is used,
            // and the report is logged as an expired delivery.
            if (r == null)
                smsStat = smsStatManager.findByPhoneSendBefore(from, back);
            else
                smsStat = r.getSmsStat();

            if(smsStat != null) {
                // The delay is recomputed from the statistic's own time and overwrites the value
                // set from the cache item above.
                long dly = System.currentTimeMillis() - smsStat.getTime();
                if (r == null)
                    this.log.debug("smpp_dlr: expired delivery [" + status + "] to " + from + " in " + dly + " ms.");

                // Delivered is only ever set to true here; a later failure report does not clear
                // it.
                if("1".equals(status))
                    smsStat.setDelivered(true);

                smsStat.setDelivered_delay((int) dly);
                smsStat.setDelivered_status(Utils.parseInt(status));

                // The cache item is written back again so it carries the final delay and status.
                if (r != null)
                    sms_cache.put(from, r);

                smsStatManager.updateDelivered(smsStat);
                WnamProperties smslog = new WnamProperties();
                smslog.put("MAC", smsStat.getMac());
                smslog.put("IP", smsStat.getIp());
                smslog.put("Phone", smsStat.getPhone());
                smslog.put("Site", smsStat.getSite());
                smslog.put("Code", smsStat.getCode());
                smslog.put("Status", status);
                smslog.put("Smsc_id", smsc_id);
                smslog.put("Delay", dly);

                // Each handled delivery report also records a customer event for the phone and
                // site.
                cemManager.create(new CustomerEvent(smsStat.getMac(), smsStat.getPhone(), System.currentTimeMillis(), NotificationType.FIFA_5315, smsStat.getSite()));

                cmdServiceLogManager.create(new CmdServiceLog("SMS-DELIVERED", smslog));
            }
        }
        HttpHeaders responseHeaders = new HttpHeaders();
        responseHeaders.setContentType(new MediaType("text", "html"));
        responseHeaders.setContentLength(0);
        return new ResponseEntity<>(null, responseHeaders, HttpStatus.OK);
    }

    /**
     * Deprecated endpoint that answers an empty 200 plain-text response and does nothing else.
     */
    @Deprecated
    @RequestMapping(method = RequestMethod.GET, value = "/ad")
    public ResponseEntity<byte[]> getAd() {
        HttpHeaders responseHeaders = new HttpHeaders();
        responseHeaders.setContentType(new MediaType("text", "plain"));
        responseHeaders.setContentLength(0);
        return new ResponseEntity<>(null, responseHeaders, HttpStatus.OK);
    }

    /**
     * Status-only probe: 404 without a connection; 303 when its error starts with mobileid_err;
     * 200 when the customer for its MAC was validated less than 60000 ms ago; otherwise 302. For
     * example, validation 45 s earlier gives 200, and 90 s earlier gives 302.
     */
    @RequestMapping(method = RequestMethod.GET, value = "/check_auth")
    public ResponseEntity<byte[]> getCheckAuth(HttpServletRequest request) {
        ConnectionInfo ci = cic.getCiFromRequest(request);
        HttpStatus hs;
        if (ci == null) {
            hs = HttpStatus.NOT_FOUND;
        } else {
            if (Utils.isData(ci.getError()) && ci.getError().startsWith("mobileid_err")) {
                hs = HttpStatus.SEE_OTHER;
            } else {
                Customer cust = customerManager.findByMac(ci.getMac());
                if(cust != null && System.currentTimeMillis() - cust.getLastValidateDate() < 60000) {
                   hs = HttpStatus.OK;
                } else {
                    hs = HttpStatus.FOUND;
                }
            }
        }
        if (ci != null) {
            log.debug("getCheckAuth MAC={} status={}", ci.getMac(), hs);
        }
        HttpHeaders responseHeaders = new HttpHeaders();
        responseHeaders.setContentType(new MediaType("text", "plain"));
        responseHeaders.setContentLength(0);
        return new ResponseEntity<>(null, responseHeaders, hs);
    }

    /**
     * Catch-all GET for portal files. The .+ pattern keeps the file extension in file. lang and
     * the remote address become placeholders, and the page is rendered without a connection.
     */
    @RequestMapping(method = RequestMethod.GET, value = "/{file:.+}")
    public ResponseEntity<byte[]> get(HttpServletRequest request, @PathVariable("file") String file) {
        counterManager.countEvent(CounterType.GETPAGE, "");
        if (Utils.isData(file)) {
            WnamProperties replacement = new WnamProperties();
            String lang = request.getParameter("lang");
            if (lang != null) replacement.put("$(lang)", lang);
            replacement.put("$(remoteaddr)", request.getRemoteAddr());
            return returnPage(file, null, replacement);
        }
        // Reached only when the path variable is empty.
        return generateResponse("Ошибка обработки запроса GET (" + file + ")", true);
    }

    /**
     * Serves a file inside a container directory. pageGenerator also receives the servlet
     * response, so it can write to it directly.
     */
    @RequestMapping("/{containerId}/{file:.+}")
    public ResponseEntity<?> getContainerFile(HttpServletRequest request,
                                              HttpServletResponse response,
                                              @PathVariable("containerId") String containerId,
                                              @PathVariable("file") String file) {

        counterManager.countEvent(CounterType.GETPAGE, "");
        if (Utils.isData(containerId) && Utils.isData(file)) {
            return pageGenerator.returnPage(containerId + "/" + file, request, response);
        }
        return generateResponse("Ошибка обработки запроса GET container (" + containerId + ", " + file + ")", true);
    }

    /**
     * GET on these form targets answers 404; they work only via POST.
     */
    @RequestMapping(method = RequestMethod.GET, value = {"/sms", "/login"})
    public ResponseEntity<byte[]> getSms() {
        HttpHeaders responseHeaders = new HttpHeaders();
        return new ResponseEntity<>(responseHeaders, HttpStatus.NOT_FOUND);
    }

    /**
     * Selects one sub-method of a complex authorization. The path form must equal the form name of
     * one of the site's complex methods. That method is then stored on the connection and drives
     * the page rendered for it.
     */
    @RequestMapping(method = RequestMethod.GET, value = "/complex/{form}")
    public ResponseEntity<byte[]> getComplex(HttpServletRequest request, @PathVariable String form) throws ResponseException {
        ConnectionInfo ci = cic.getCiFromRequest(request);
        if (ci == null) {
            log.debug("getCiFromRequest wrong key=" + cic.getWnamCookieFromRequest(request) + ", IP=" + Utils.getIpFromRequest(request));
            throw new ResponseException("Некорректная попытка перехода в комплексный метод авторизации", true);
        }
        // Form and phase are stored before the checks below, so they stay set even when the
        // selection is refused.
        ci.setFormSms(form);
        ci.setPhase(ConnectionInfo.Phase.COMPLEX_SELECTED);

        WnamProperties replacement = new WnamProperties();
        // The site's parameters must have COMPLEX as method; otherwise the request is refused
        // without a retry option.
        AuthParams ap = siteManager.getAuthParams(siteManager.find(ci.getSite()));
        if (ap.getMethod() != AccessMethod.COMPLEX)
            throw new ResponseException("Некорректная попытка перехода в комплексный метод авторизации (" +
                    ap.getMethod() + ") площадки " + ci.getSite(), false);

        AuthMethod am = null;
        // When no name matches, am ends as the last method looked at, so the condition after the
        // loop checks the form name again. With no complex methods configured, am stays null.
        for (String s : ap.getComplexMethodNames()) {
            am = authMethodManager.find(s);
            if (form.equals(am.getAp().getFormName())) {
                ci.setAm(am);
                break;
            }
        }
        if (am == null || !form.equals(am.getAp().getFormName())) {
            throw new ResponseException("Некорректная попытка перехода в комплексный метод авторизации (не назначен)", false);
        }
        // From here on, ap holds the chosen sub-method's parameters, not the site's, and they
        // decide what page is generated.
        ap = am.getAp();
        replacement.put("cookie", ci.getKey());
        replacement.put("$(phone)", "");
        replacement.put("$(form)", ci.getFormSms());
        replacement.put("$(error)", "");
        String vf = settingsManager.find().getVoucherFormat();
        replacement.put("$(voucher-error)","");
        if (vf != null) {
            replacement.put("$(voucher-format)", vf);
            replacement.put("$(voucher-length)", vf.length() + "");
        }
        log.debug("complex auth method selected: '" + am.getName() + "', form=" + am.getAp().getFormName() + ", type=" + am.getAp().getMethod().getTitle());
        return pageGenerator.processAuthRequesByMethod(ci, replacement, ap, request.getHeader("User-Agent"));
    }

    /**
     * Handles both SMS steps on one form. Without a code of the right length, a code is sent
     * (phase 1); with one, the code is checked (phase 2). Before that, it enforces the
     * phone-change, repeat-click, resend and concurrency limits.
     */
    @RequestMapping(method = RequestMethod.POST, value = "/sms")
    public ResponseEntity<byte[]> postSms(HttpServletRequest request) throws ResponseException {
        WnamProperties replacement = new WnamProperties();
        // Every request parameter becomes a $(name) placeholder, so entered values are echoed back
        // into the page; later puts override some of them.
        for (String s : request.getParameterMap().keySet())
            replacement.put("$("+s+")", request.getParameter(s));

        String phone = request.getParameter("phone");
        String smscode = request.getParameter("smscode");
        boolean resend = Boolean.parseBoolean(request.getParameter("resend"));
        ConnectionInfo ci = cic.getCiFromRequest(request);
        if (ci == null) {
            log.debug("getCiFromRequest wrong key=" + cic.getWnamCookieFromRequest(request) + ", IP=" + Utils.getIpFromRequest(request));
            throw new ResponseException("Некорректная попытка входа (sms, запроса нет в кэше CI)", true);
        }
        // The phone already stored on the connection is used when the form sends none.
        if (!StringUtils.isEmpty(ci.getPhone()) && phone == null)
            phone = ci.getPhone();

        log.debug("postSms: site_id=" + ci.getSite() +
                ", username=" + ci.getMac() +
                ", phone=" + phone + ", smscode=" + smscode + ", ci.key=" + ci.getKey());
        if (phone == null) {
            replacement.put("$(phone)", "");
            return returnPage(ci.getFormSms(), ci, replacement);
        }
        replacement.put("$(error)", "");
        replacement.put("$(voucher-error)","");
        // The code length defaults to 4 and is replaced by the length derived from the effective
        // parameters when a site is found.
        int sms_len = 4;
        Site site = findSite(ci);
        if (site != null) {
            AuthParams ap;
            if (ci.getAm() != null) {
                ap = ci.getAm().getAp();
            } else {
                ap = siteManager.getAuthParams(site);
            }
            sms_len = pageGenerator.updatePropertiesWithSizeFormat(replacement, ap);
        }
        int active_req = 0;
        SmsRequestItem existing_req = null;
        // Counts this MAC's pending requests; existing_req ends as the last one returned.
        for (SmsRequestItem i : sms_cache.findAllByMac(ci.getMac())) {
            existing_req = i;
            active_req++;
        }
        // A leading 89 becomes 79; for example, 89123456789 turns into 79123456789.
        if (phone.startsWith("89"))
            phone = phone.replaceFirst("89", "79");
        boolean changed_phone = false;
        // A different phone while a request is pending counts as a change. Each connection may
        // change its phone only once; a second change is refused with the old phone shown.
        if (!phone.equals(ci.getPhone()) && existing_req != null) { // phone number was changed
            changed_phone = true;
            if (ci.isChangedPhone()) {
                log.debug("CP customer " + ci.getMac() + " denied to change phone number from " +
                        ci.getPhone() + " to " + phone);
                replacement.put("$(phone)", existing_req.getPhone());
                replacement.put("$(error)", "Слишком много попыток изменить номер");
                return returnPage(ci.getFormSms(), ci, replacement);
            } else {
                // Only with exactly one pending request is the old phone's cache entry dropped and
                // the new phone stored on the connection.
                if (active_req == 1) {
                    log.debug("CP customer " + ci.getMac() + " changed phone number from " +
                            ci.getPhone() + " to " + phone);
                    sms_cache.remove(ci.getPhone());
                    ci.setPhone(phone).setChangedPhone(true);
                }
            }
        }
        // Pressing send again without a code, phone change or resend flag shows the same form and
        // counts an attempt, instead of sending another code.
        if (active_req >= 1 && smscode == null && !changed_phone && !resend) {
            replacement.put("$(phone)", existing_req.getPhone());
            existing_req.incAttempts();
            log.debug("CP clicked 'sms' while SMS req exist: code=" + existing_req.getSmscode() +
                    ", retry attempts=" + existing_req.getAttempts());
            return returnPage(ci.getFormSms(), ci, replacement);
        }
        // A resend raises the attempt count. For example, with sms_max_resends 3, the resend that
        // brings the attempts to 3 is refused with the too-many-resends error.
        if (resend && existing_req != null) {
            existing_req.incAttempts();
            if (sms_max_resends != 0 && existing_req.getAttempts() >= sms_max_resends) {
                replacement.put("$(phone)", existing_req.getPhone());
                replacement.put("$(error)", "Слишком много попыток повторить отправку СМС");
                return returnPage(ci.getFormSms(), ci, replacement);
            }
            log.debug("CP SMS: phone " + phone + ", requested SMS resend, attempt " + existing_req.getAttempts());
        }
        //Валидация номера
        if (phone.length() >= 10 && phone.length() <= 15 && phone.matches("[0-9]+")) {
            // Past the format check (10 to 15 digits only), more than two pending requests for
            // this MAC are refused.
            if (active_req > 2) {
                log.debug("CP SMS: phone " + phone + ", mac " + ci.getMac() + " : too many active phone submission attempts");
                replacement.put("$(error)", "Слишком много одновременных запросов активации");
                return returnPage(ci.getFormSms(), ci, replacement);
            }

            replacement.put("$(phone)", phone);
            AuthParams ap;
            RedirectParams rp;
            if ("0.0.0.0".equals(ci.getIp())) {
                ap = settingsManager.find().getAuthParams();
                rp = settingsManager.find().getRedirectParams();
            } else {
                if (site == null) {
                    throw new ResponseException(String.format("Попытка доступа с неизвестной площадки (IP=%s)", ci.getIp()), ci, false);
                }
                if (!site.isEnabled()) {
                    throw new ResponseException("Эта площадка предоставления услуги Wi-Fi отключена", ci, false);
                }
                ap = siteManager.getAuthParams(site);
                rp = siteManager.getRedirectParams(site);
            }
            // A sub-method chosen on the complex page overrides the site's parameters.
            if (ci.getAm() != null) {
                ap = ci.getAm().getAp();
            }
            if (phone.startsWith("89"))
                phone = phone.replaceFirst("89", "79");
            ci.setPhone(phone);
            // Shortcuts that apply only when no code was typed, checked before any code is sent.
            if (smscode == null) {
                Customer c = customerManager.findByPhone(phone);
                // A customer pre-created with the all-zero MAC serves as a template. Its code,
                // block state, login and note are copied to a new customer for this device, which
                // logs in without an SMS.
                if (c != null && "00:00:00:00:00:00".equals(c.getMac())) {
                    log.debug("CP SMS pre-created mac=" + ci.getMac() + ", ip=" + ci.getIp() +
                            ", phone=" + phone);
                    ci.setCode(c.getSmsCode());
                    Customer c2 = customerHandler.addCustomerCi(ci, request.getHeader("User-Agent"), ap.isSetNoAd());
                    if (c.getNote() != null && !"".equals(c.getNote()))
                        c2.setNote(c.getNote() + "\n" + c2.getNote());
                    c2.setBlock(c.getBlock());
                    c2.setLogin(c.getLogin());
                    c2.setSmsCode(c.getSmsCode());
                    c2.setLastValidateDate(System.currentTimeMillis());
                    customerManager.update(c2);
                    // The template's remaining device allowance is reduced, or the template is
                    // removed at its last use.
                    checkAllowedDevices(c);
                    if (ap.isFormAlsoRedir())
                        return pageGenerator.loginAtNasCi(ci);
                    return pageGenerator.processRedirectRequestCi(ci, rp);
                }
                // The same device with the same phone logs in again without a new code when
                // reqNumber is set and the earlier validation is still within the SMS validity
                // period.
                if (c != null && ci.getMac().equals(c.getMac()) && ap.isReqNumber() && !c.needRevalidateSms(Utils.parseInt(ap.getSmsValidity()))) {
                    log.debug("postSms revalidated MAC {} to phone {} binding", ci.getMac(), phone);
                    if (ap.isFormAlsoRedir())
                        return pageGenerator.loginAtNasCi(ci);
                    return pageGenerator.processRedirectRequestCi(ci, rp);
                }
            }
            // A missing code, or one of the wrong length, starts phase 1. For example, with length
            // 4, a typed 12 sends a new code rather than counting as a wrong one.
            if (smscode == null || smscode.length() != sms_len) {
                return postSmsPhase1(request, replacement, smscode, resend, ci, sms_len, ap, site, existing_req);
            } else {
                return postSmsPhase2(request, replacement, smscode, ci, ap, rp);
            }
        } else {
            // The phone failed the format check, so the form is shown again with the phone
            // cleared.
            replacement.put("$(phone)", "");
            return returnPage(ci.getFormSms(), ci, replacement);
        }
    }

    /**
     * Verifies a typed code against the cached request for the connection's phone. On success it
     * records the confirmation, creates the customer and logs in or redirects; otherwise it shows
     * the form with an error suited to the method.
     */
    private ResponseEntity<byte[]> postSmsPhase2(HttpServletRequest request, WnamProperties replacement, String smscode, ConnectionInfo ci, AuthParams ap, RedirectParams rp) throws ResponseException {
        // An event is recorded for every verification attempt, before the result is known.
        cemManager.create(new CustomerEvent(ci.getMac(), ci.getPhone(), System.currentTimeMillis(), NotificationType.FIFA_5316, ci.getSite()));
        String phone = ci.getPhone();
        SmsRequestItem r = sms_cache.get(phone);
        // No pending request means it was removed or never created; an error page allowing a retry
        // is returned.
        if (r == null)
            return generateResponse("Ошибка подтверждения кода СМС", true);
        log.debug("postSmsPhase2 phone={}, code={}, r={}, r_ir={}, ap_m={}", phone, smscode, r, r.isToReceive(), ap.getMethod());
        // Success needs an equal code. Requests waiting for an inbound SMS or call also need a
        // provider callback to have confirmed them.
        if (r.getSmscode().equals(smscode) && (!r.isToReceive() || r.getSmsStat().isConfirmed())) {
            counterManager.countEvent(CounterType.AUTH_CONFIRM, ci.getSite());
            cemManager.create(new CustomerEvent(ci.getMac(), phone, System.currentTimeMillis(), NotificationType.FIFA_5317, ci.getSite()));
            mobileDeviceManager.add(ci.getMac(), ci.getSite(), NotificationType.AUTH_CONFIRM);
            notificationService.put(new Notification(NotificationType.AUTH_CONFIRM, ci.getMac(), ci.getIp(), ci.getApMac(), ci.getSite()));
            r.getSmsStat().setConfirmed(true);
            long dly = System.currentTimeMillis() - r.getTimestamp();
            r.getSmsStat().setConfirmed_delay((int) dly);
            smsStatManager.updateConfirmed(r.getSmsStat());
            // The entry is removed so the same code cannot log a device in again.
            sms_cache.remove(phone);
            // Pooled call verification also asks the pool whether a call from this phone via the
            // stored called number was awaited. The counters move only when it was.
            if (ap.getMethod() == AccessMethod.CALL && ap.getCallProvider().equals(CallProviders.ASTERISKPOOL) && ci.getCalled() != null) {
                CallIDPoolItem cpi = callerid_pool.verify(ci.getCalled(), phone);
                if (cpi == null) {
                    log.debug("CP CALL POOL got call from phone " + phone + " via " + ci.getCalled() + ", currently not awaited");
                } else {
                    log.debug("CP CALL POOL" + (r.isToReceive()? "RECV":"") + " phase 2: mac=" + ci.getMac() +
                            ", ip=" + ci.getIp() + ", phone=" + phone + ", smscode=" + smscode +
                            (r.isToReceive()? " VERIFIED" : " CORRECT") + " in " + dly + " ms.");
                    // When the second SMS was sent, the success counts as an SMS verification;
                    // otherwise it counts as a call.
                    if (ci.isSms2Sent())
                        sms_verified.incrementAndGet();
                    else
                        call_verified.incrementAndGet();
                }
            } else if (ap.getMethod() == AccessMethod.CALL || ap.getMethod() == AccessMethod.CALLRECV) { // CALL, PHASE 2
                log.debug("CP CALL" + (r.isToReceive()? "RECV":"") + " phase 2: mac=" + ci.getMac() + ", ip=" + ci.getIp() +
                        ", phone=" + phone + ", smscode=" + smscode +
                        (r.isToReceive()? " VERIFIED" : " CORRECT") + " in " + dly + " ms.");
                if (ci.isSms2Sent())
                    sms_verified.incrementAndGet();
                else
                    call_verified.incrementAndGet();
            } else {
                log.debug("CP SMS" + (r.isToReceive()? "RECV":"") + " phase 2: mac=" + ci.getMac() + ", ip=" + ci.getIp() +
                        ", phone=" + phone + ", smscode=" + smscode +
                        (r.isToReceive()? " VERIFIED" : " CORRECT") + " in " + dly + " ms.");
                sms_verified.incrementAndGet();
            }
            ci.setCode(smscode);
            String info1 = request.getHeader("User-Agent");
            // The code is put on the connection first so that addCustomerCi sees it.
            customerHandler.addCustomerCi(ci, info1, ap.isSetNoAd());

            // isFormAlsoRedir picks the direct NAS login over the redirect flow; the later form
            // handlers make the same choice.
            if (ap.isFormAlsoRedir())
                return pageGenerator.loginAtNasCi(ci);
            return pageGenerator.processRedirectRequestCi(ci, rp);
        } else if(!r.isToReceive()) { // SMS/CALL normal
            log.debug("CP SMS phase 2: mac=" + ci.getMac() + ", ip=" + ci.getIp() +
                    ", phone=" + phone + ", smscode=" + smscode + " WRONG");
            if (r.incAttempts() >= 10) {
                sms_cache.remove(phone);
                log.debug("CP SMS: phone " + phone + ", mac " + ci.getMac() + " : too many wrong auth code submission attempts");
            }
            replacement.put("$(error)", "Неверный код активации");
            replacement.put("$(phone)", phone);
        } else if(ap.getMethod().equals(AccessMethod.SMSRECV)) { // SMSRECV
            log.debug("CP SMSRECV phase 2: mac=" + ci.getMac() + ", ip=" + ci.getIp() +
                    ", phone=" + phone + ", smscode=" + smscode + " UNVERIFIED");
            replacement.put("$(error)", "Ваше СМС пока не пришло");
        } else if(ap.getMethod().equals(AccessMethod.CALLRECV)) { // CALLRECV
            log.debug("CP CALLRECV phase 2: mac=" + ci.getMac() + ", ip=" + ci.getIp() +
                    ", phone=" + phone + ", smscode=" + smscode + " UNVERIFIED");
            replacement.put("$(error)", "Ваш звонок пока не пришёл");
        } else if (ap.getMethod().equals(AccessMethod.MOBILEID)) {
            log.debug("CP MOBILEID phase 2: mac=" + ci.getMac() + ", ip=" + ci.getIp() +
                    ", phone=" + phone + ", smscode=" + smscode + " UNVERIFIED");
            // A mobile identification that has not completed falls back to SMS. A copy of the
            // parameters with method SMS is wrapped in a named AuthMethod and stored on the
            // connection, so later posts use it, and smsHandler is asked to handle it.
            AuthParams ap2 = ap.clone();
            ap2.setMethod(AccessMethod.SMS);
            AuthMethod am = new AuthMethod();
            am.setName("mobileid_sms_fallback");
            am.setAp(ap2);
            ci.setAm(am);
            Site site = siteManager.find(ci.getSite());
            String error = smsHandler.handleAccessMethod(request, replacement, smscode, false, ci, ap2, site, false, r);
            replacement.put("$(error)", error);
            replacement.put("$(code-is-sent)", "true");
            // With a test provider the code is placed on the page; otherwise $(smscode) is
            // emptied.
            if (ap2.getSmsProvider() == SmsProviders.TEST || ap2.getCallProvider() == CallProviders.TEST) {
                replacement.put("$(smscode)", smscode);
                pageGenerator.updatePropertiesWithSizeFormat(replacement, ap2);
            } else {
                replacement.put("$(smscode)", "");
            }
        }
        // Every path without a successful login renders the connection's form again with the error
        // set.
        return returnPage(ci.getFormSms(), ci, replacement);
    }

    /**
     * Sends a new code. It applies the per-device, per-site and monthly site SMS limits, frees a
     * slot when the phone has too many validated devices, and chooses the code. It then records an
     * SmsStat, reserves the phone in the cache and hands sending to smsHandler.
     */
    private ResponseEntity<byte[]> postSmsPhase1(HttpServletRequest request, WnamProperties replacement, String smscode, boolean resend, ConnectionInfo ci, int sms_len, AuthParams ap, Site site, SmsRequestItem existing_req) throws ResponseException {
        // Set when the monthly site limit is active, telling smsHandler to count this send against
        // it.
        boolean updateSiteSmsCount = false;
        counterManager.countEvent(CounterType.AUTH_REQ, ci.getSite());
        mobileDeviceManager.add(ci.getMac(), ci.getSite(), NotificationType.AUTH_REQ);
        notificationService.put(new Notification(NotificationType.AUTH_REQ, ci.getMac(), ci.getIp(), ci.getApMac(), ci.getSite()));
        cemManager.create(new CustomerEvent(ci.getMac(), ci.getPhone(), System.currentTimeMillis(), NotificationType.FIFA_5312, ci.getSite()));
        // The SMS limits apply only to methods where this side sends the message.
        if (ap.getMethod().equals(AccessMethod.SMS) || ap.getMethod().equals(AccessMethod.CALL) || ap.getMethod().equals(AccessMethod.MOBILEID)) {
            LimitParams lp = siteManager.getLimitParams(site);

            // smsCount check
            if(lp.isCheckSmsCountLimit() && lp.getSmsCountLimit() > 0) {
                // Counts messages sent to this MAC within the configured window; for example, a
                // limit of 5 with 5 already sent returns the device-limit page.
                int sms_already_sent = smsStatManager.findByMacOrSite(ci.getMac(), lp.getSmsCountTime(), null);
                log.debug("sms_already_sent=" + sms_already_sent + ", lp.getSmsCountLimit()=" + lp.getSmsCountLimit() +
                        ", lp.getSmsCountTime()=" + lp.getSmsCountTime());

                if (sms_already_sent >= lp.getSmsCountLimit())
                    return pageGenerator.generateLimitResponse(ci, "DEV_SMS_LIMIT", lp);
            }

            // site check
            if(lp.isCheckSmsSiteCountLimit() && lp.getSmsSiteCountLimit() > 0) {
                // The same count, taken over the whole site.
                int sms_site_already_sent = smsStatManager.findByMacOrSite(null, lp.getSmsSiteCountTime(), site.getId());
                log.debug("sms_site_already_sent=" + sms_site_already_sent + ", lp.getSmsSiteCountLimit()=" + lp.getSmsSiteCountLimit() +
                        ", lp.getSmsSiteCountTime()=" + lp.getSmsSiteCountTime());
                if (sms_site_already_sent >= lp.getSmsSiteCountLimit())
                    return pageGenerator.generateLimitResponse(ci, "SITE_SMS_LIMIT", lp);
            }

            // site monthly check and notification
            if(lp.isCheckSmsSiteBatchLimit() && lp.getSmsSiteBatchLimit() > 0) {
                updateSiteSmsCount = true;
                boolean siteUpdated = false;
                // The 80 percent mail goes out once, when at most a fifth of the batch is left.
                // For example, limit 1000 with 150 left gives 0.15 and sends it; 250 left gives
                // 0.25 and does not.
                if ((float)site.getSmsSiteBatchLimitLeft() / lp.getSmsSiteBatchLimit() <= 0.2 &&
                        !site.isSmsSiteBatchLimitNotified80Percent()) {
                    notifySmsLimitByEmail(site, lp, 80);
                    site.setSmsSiteBatchLimitNotified80Percent(true);
                    siteUpdated = true;
                }
                // The 100 percent mail goes out once, when nothing is left.
                if (site.getSmsSiteBatchLimitLeft() <= 0 &&
                        !site.isSmsSiteBatchLimitNotified100Percent()) {
                    notifySmsLimitByEmail(site, lp, 100);
                    site.setSmsSiteBatchLimitNotified100Percent(true);
                    siteUpdated = true;
                }
                // The site is saved only when a notification flag changed.
                if (siteUpdated)
                    siteManager.update(site);

                // An exhausted monthly batch refuses the send, after any notification above.
                if (site.getSmsSiteBatchLimitLeft() <= 0)
                    return pageGenerator.generateLimitResponse(ci, "SITE_MON_SMS_LIMIT", lp);
            }
        }
        boolean lanit_raspberry_phone = raspberry_phones && isLanitRaspberryPhone(ci.getPhone());
        // When a maximum number of devices per phone is set, the still-valid customers of this
        // phone are ordered by last-use date, oldest first. Reaching the maximum resets the oldest
        // so the new device can take its place.
        int max = settingsManager.find().getMaxMacPerPhone();
        if (max > 0) {
            List<Customer> lc = customerManager.findByPhoneAll(ci.getPhone());
            // Phones on the fixed-code list skip this limit.
            if (lc != null && !lanit_raspberry_phone) {
                int j = 0;
                // lcv: still valid customers of this phone, ordered by last use date
                Map<Long, Customer> lcv = new TreeMap<>();
                for (Customer c : lc) {
                    if (!c.needRevalidateSms(Utils.parseInt(ap.getSmsValidity()))) {
                        lcv.put(c.getLastUseDate(), c);
                        j++;
                    }
                }
                // For example, with max 2 and two valid devices, j is 2. The device used longest
                // ago gets its code cleared, its validation time set to -1 and a log entry.
                if(j >= max) {
                    Customer to_clear = lcv.values().iterator().next();
                    if (to_clear == null) {
                        LimitParams lp = siteManager.getLimitParams(site);
                        log.debug("Activation limit=" + max + " exceeded for phone=" + ci.getPhone() + ", current MAC=" + ci.getMac());
                        return pageGenerator.generateLimitResponse(ci, "ACTIVATION_COUNT_LIMIT", lp);
                    }
                    else{
                        log.debug("Activation limit=" + max + " exceeded for phone=" + ci.getPhone() + ", current MAC=" + ci.getMac() + ", flushed oldest MAC=" + to_clear.getMac());
                        to_clear.setSmsCode("");
                        to_clear.setLastValidateDate(-1L);
                        to_clear.addLogEntry(CustomerLogEvent.CustomerLogEventType.RESET, ci.getSite(), "Activation count exceeded (" + max + "), new MAC is " + ci.getMac());
                        customerManager.update(to_clear);
                    }
                }
            }
        }

        // Phones on the fixed-code list always get 0123. Others get a random code, or, when
        // sms_same_code is positive, the code already sent to the same MAC and phone within that
        // window.
        if (lanit_raspberry_phone) {
            smscode = "0123";
        } else {
            smscode = generateSmsCode(smscode, sms_len);
            if(sms_same_code > 0) {
                String s = smsStatManager.findByMacPhoneSendBefore(ci.getMac(), ci.getPhone(), sms_same_code);
                if (s != null) {
                    smscode = s;
                    log.debug("Found old smscode=" + s + " for mac=" + ci.getMac() + ", phone=" + ci.getPhone());
                }
            }
        }
        SmsDirection dir;
        // Send methods record direction SEND; any other method waits for the user's message or
        // call and records RECEIVE.
        if (ap.getMethod().equals(AccessMethod.SMS) || ap.getMethod().equals(AccessMethod.CALL) || ap.getMethod().equals(AccessMethod.MOBILEID))
            dir = SmsDirection.SEND;
        else
            dir = SmsDirection.RECEIVE;
        SmsStat smsStat = new SmsStat(ci.getIp(), ci.getMac(), ci.getPhone(), System.currentTimeMillis(),
                site != null ? site.getId() : null, smscode, ap.getMethod(), dir);
        // The statistic is stored first, so the request item wraps the saved record.
        smsStat = smsStatManager.create(smsStat);
        SmsRequestItem r = new SmsRequestItem(smsStat);
        if(Utils.isData(ci.getUsername())) {
            r.getSmsStat().setUsername(ci.getUsername());
        }
        // Attempts carry over from the previous request, so the resend limit spans successive
        // codes.
        if (existing_req != null)
            r.setAttempts(existing_req.getAttempts());
        // Code, email and fio are stored on the connection for the later steps of the flow.
        ci.setCode(smscode).setEmail(request.getParameter("email"))
                .setFio(request.getParameter("fio"));
        // A placeholder already in the cache means another phase 1 for this phone is in progress,
        // so this one is refused with a retryable error.
        if (SmsRequestItem.DUMMY_ITEM.equals(sms_cache.get(ci.getPhone()))) {
            return generateResponse("Некорректная попытка входа (sms, повторный запрос фазы 1)", true);
        }
        // The placeholder is written before the provider call, reserving the phone for this
        // request.
        sms_cache.put(ci.getPhone(), SmsRequestItem.DUMMY_ITEM);

        String error = smsHandler.handleAccessMethod(request, replacement, smscode, resend, ci, ap, site, updateSiteSmsCount, r);
        replacement.put("$(error)", error);
        // && binds tighter than ||, so the code is shown only for SMS with the test SMS provider
        // or for CALL with the test call provider.
        if (ap.getMethod().equals(AccessMethod.SMS) && ap.getSmsProvider() == SmsProviders.TEST ||
                ap.getMethod().equals(AccessMethod.CALL) && ap.getCallProvider() == CallProviders.TEST) {
            replacement.put("$(smscode)", smscode);
            pageGenerator.updatePropertiesWithSizeFormat(replacement, ap);
        }
        return returnPage(ci.getFormSms(), ci, replacement);
    }

    /**
     * Prefix test only: any number that starts with one of the listed prefixes matches, whatever
     * its length.
     */
    private boolean isLanitRaspberryPhone(String phone) {
        return phone.startsWith("79852718") || phone.startsWith("79852717") ||
                phone.startsWith("79262084") || phone.startsWith("79262085") ||
                phone.startsWith("7916612") || phone.startsWith("7916610");
    }

    // Site lookup order: AP MAC, site id, SSID, NAS IP
    private Site findSite(ConnectionInfo ci) {
        Site site = null;
        // Each lookup runs only when its field is non-empty and the earlier lookups found nothing.
        if (!StringUtils.isEmpty(ci.getApMac()))
            site = siteManager.findByMac(ci.getApMac());
        if (site == null) {
            if (!StringUtils.isEmpty(ci.getSite()))
                site = siteManager.find(ci.getSite());
            if (site == null) {
                if (!StringUtils.isEmpty(ci.getSsid()))
                    site = siteManager.findBySsid(ci.getSsid());
                if (site == null) {
                    if (!StringUtils.isEmpty(ci.getIp()))
                        site = siteManager.findByIp(ci.getIp());
                }
            }
        }
        return site;
    }

    /**
     * Sends the code already on the connection again by SMS, using the global parameters forced to
     * method SMS. A connection gets this only once; a missing connection or a second call answers
     * 406.
     */
    @RequestMapping(method = RequestMethod.POST, value = "/sms2")
    public ResponseEntity<byte[]> postSms2(HttpServletRequest request) throws ResponseException {
        HttpHeaders responseHeaders = new HttpHeaders();
        responseHeaders.setContentType(new MediaType("text", "html"));
        ConnectionInfo ci = cic.getCiFromRequest(request);
        if (ci == null || ci.isSms2Sent()) {
            return new ResponseEntity<>(null, responseHeaders, HttpStatus.NOT_ACCEPTABLE);
        } else {
            ci.setSms2Sent(true);
            // The flag is written back to the cache, so later requests see it and postSmsPhase2
            // counts the success as an SMS verification.
            cic.put(ci);
            AuthParams ap = settingsManager.find().getAuthParams().clone();
            ap.setMethod(AccessMethod.SMS);
            SmsStat smsStat = new SmsStat(ci.getIp(), ci.getMac(), ci.getPhone(), System.currentTimeMillis(),
                    ci.getSite(), ci.getCode(), ap.getMethod(), SmsDirection.SEND);
            smsStat = smsStatManager.create(smsStat);
            SmsRequestItem r = new SmsRequestItem(smsStat);
            if(Utils.isData(ci.getUsername())) {
                r.getSmsStat().setUsername(ci.getUsername());
            }
            // The same placeholder as in phase 1 reserves the phone before sending.
            sms_cache.put(ci.getPhone(), SmsRequestItem.DUMMY_ITEM);
            String error = smsHandler.handleAccessMethod(request, new WnamProperties(), ci.getCode(), false,
                    ci, ap, siteManager.find(ci.getSite()), false, r);
            log.debug("CP SMS2 sending to {} for MAC={} code={} result is '{}'",
                    ci.getPhone(), ci.getMac(), ci.getCode(), error);
            // 200 is returned whatever error text the handler gave; the text is only logged.
            return new ResponseEntity<>(null, responseHeaders, HttpStatus.OK);
        }
    }


    private void checkAllowedDevices(Customer c) {
        // allowed_devices on a template: 0 leaves it untouched, 1 removes it as the last allowed
        // use, and larger values decrease by one, for example 3 becomes 2. A DependException on
        // removal leaves the template in place.
        if (c.getAllowed_devices() != 0)
            if (c.getAllowed_devices() == 1)
                try {
                    customerManager.remove(c);
                } catch (DependException ignored) {
                }
            else {
                c.setAllowed_devices(c.getAllowed_devices() - 1);
                customerManager.update(c);
            }
    }

    private String generateSmsCode(String smscode, int sms_len) {
        // For lengths 3 to 6, the code has exactly that many digits and no leading zero: b is
        // 10^(len-1), and the result lies in b to 10b-1. For example, length 4 gives 1000 to 9999.
        // Other lengths return the passed value unchanged.
        if (sms_len <= 6 && sms_len >= 3) {
            int b = (int) Math.pow(10, sms_len - 1);
            smscode = Integer.toString(b + new SecureRandom().nextInt(9 * b));
        }
        return smscode;
    }

    /**
     * Asks the pool whether the expected call for the called number and this MAC has arrived. If
     * so, the calling phone becomes the customer's phone and the device logs in; otherwise the
     * form says the call has not come yet.
     */
    @RequestMapping(method = RequestMethod.POST, value = "/callrecvpool")
    public ResponseEntity<byte[]> postCallRecvPool(HttpServletRequest request) throws ResponseException {
        WnamProperties replacement = new WnamProperties();
        String called = request.getParameter("called");
        ConnectionInfo ci = cic.getCiFromRequest(request);
        if (ci == null) {
            log.debug("getCiFromRequest wrong key=" + cic.getWnamCookieFromRequest(request));
            return generateResponse("Некорректная попытка входа (callrecvpool, запроса нет в кэше CI)", true);
        }
        // The called number falls back to the one stored on the connection.
        if(called == null)
            called = ci.getCalled();
        CallIDPoolItem cpi = callerid_pool.get(called, ci.getMac());
        log.debug("postCallRecvPool: site_id=" + ci.getSite() +
                ", username=" + ci.getMac() +
                ", called=" + called +
                ", verified=" + (cpi != null ? "YES, phone=" + cpi.getCalling_phone() + ", delay=" + cpi.getTime() : "NO"));
        if(cpi != null && Utils.isData(cpi.getCalling_phone())) {
            replacement.put("$(error)", "");
            Site site = findSite(ci);
            if (site == null) {
                return pageGenerator.generateResponseCi(String.format("Попытка доступа с неизвестной площадки (IP=%s)",
                        ci.getIp()), ci,false);
            }
            if (!site.isEnabled()) {
                return pageGenerator.generateResponseCi("Эта площадка предоставления услуги Wi-Fi отключена", ci,
                        false);
            }
            AuthParams ap;
            if (ci.getAm() != null) {
                ap = ci.getAm().getAp();
            } else {
                ap = siteManager.getAuthParams(site);
            }
            RedirectParams rp = siteManager.getRedirectParams(site);
            counterManager.countEvent(CounterType.AUTH_CONFIRM, ci.getSite());
            mobileDeviceManager.add(ci.getMac(), ci.getSite(), NotificationType.AUTH_CONFIRM);
            notificationService.put(new Notification(NotificationType.AUTH_CONFIRM, ci.getMac(), ci.getIp(), ci.getApMac(), ci.getSite()));
            // The phone comes from the received call, and the code field gets the pool item's
            // phone.
            ci.setPhone(cpi.getCalling_phone()).setCode(cpi.getPhone());
            String info1 = request.getHeader("User-Agent");
            customerHandler.addCustomerCi(ci, info1, ap.isSetNoAd());
            call_verified.incrementAndGet();
            if (ap.isFormAlsoRedir())
                return pageGenerator.loginAtNasCi(ci);
            return pageGenerator.processRedirectRequestCi(ci, rp);
        } else {
            replacement.put("$(called)", called);
            replacement.put("$(voucher-error)","");
            replacement.put("$(error)", "Ваш звонок пока не пришёл");
            return returnPage(ci.getFormSms(), ci, replacement);
        }
    }

    /**
     * Activation by link. The 8-character key locates the connection, whose pending send-type
     * request is confirmed before the device is registered and logged in.
     */
    @RequestMapping(method = RequestMethod.GET, value = "/activate/{id}")
    public ResponseEntity<byte[]> getActivate(HttpServletRequest request, @PathVariable String id) throws ResponseException {
        ConnectionInfo ci = null;
        // A key of any other length is rejected without a lookup.
        if(id != null && id.length() == 8)
            ci = cic.getByActivationKey(id);
        if(ci == null)
            throw new ResponseException("Указан неправильный ключ активации", false);
        SmsRequestItem r = sms_cache.get(ci.getPhone());
        // Receive-type requests cannot be activated this way; they give the no-request error.
        if (r != null && !r.isToReceive()) {
            AuthParams ap;
            RedirectParams rp;
            if ("0.0.0.0".equals(ci.getIp())) {
                ap = settingsManager.find().getAuthParams();
                rp = settingsManager.find().getRedirectParams();
            } else {
                Site site = findSite(ci);
                if (site == null) {
                    throw new ResponseException(String.format("Попытка доступа с неизвестной площадки (IP=%s)",
                            ci.getIp()), ci,false);
                }
                if (!site.isEnabled()) {
                    throw new ResponseException("Эта площадка предоставления услуги Wi-Fi отключена", ci,
                            false);
                }
                ap = siteManager.getAuthParams(site);
                rp = siteManager.getRedirectParams(site);
            }
            counterManager.countEvent(CounterType.AUTH_CONFIRM, ci.getSite());
            notificationService.put(new Notification(NotificationType.AUTH_CONFIRM, ci.getMac(), ci.getIp(), ci.getApMac(), ci.getSite()));
            r.getSmsStat().setConfirmed(true);
            smsStatManager.updateConfirmed(r.getSmsStat());
            // The confirmed request is written back to the cache, not removed.
            sms_cache.put(ci.getPhone(), r);
            log.debug("CP SMS phase 2: mac=" + ci.getMac() + ", ip=" + ci.getIp() +
                    ", phone=" + ci.getPhone() + ", smscode=" + ci.getCode() + " ACTIVATION");
            sms_verified.incrementAndGet();
            Customer cust = customerHandler.addCustomerCi(ci, request.getHeader("User-Agent"), ap.isSetNoAd());
            // A null customer is reported as the user-count limit being reached.
            if (cust == null) {
                throw new ResponseException("Доступ запрещён из-за превышения лимита на число пользователей в системе", false);
            }
            if (ap.isFormAlsoRedir())
                return pageGenerator.loginAtNasCi(ci);
            return pageGenerator.processRedirectRequestCi(ci, rp);
        } else
            throw new ResponseException("Нет запроса на данный ключ активации", ci, false);
    }

    /**
     * Checks a voucher code with the parameters of the chosen sub-method or of the site. An
     * unknown or missing code shows the form with the voucher error flag and the voucher format
     * placeholders.
     */
    @RequestMapping(method = RequestMethod.POST, value = "/voucher")
    public ResponseEntity<byte[]> postVoucher(HttpServletRequest request) throws ResponseException {
        ConnectionInfo ci = cic.getCiFromRequest(request);
        String code = request.getParameter("code");
        if (ci == null)
            throw new ResponseException("Ошибка обработки (voucher, запроса нет в кэше CI), code="+code , true);

        boolean isOk = false;
        Site site = siteManager.find(ci.getSite());
        AuthParams ap;
        if(ci.getAm() != null)
            ap = ci.getAm().getAp();
        else
            ap = siteManager.getAuthParams(site);

        // Without a code, isOk stays false and the error form is shown.
        if (code != null)
            isOk = voucherHandler.findVoucher(code, ci, request.getHeader("User-Agent"), ap.isSetNoAd());

        if (! isOk) {
            String vf = settingsManager.find().getVoucherFormat();
            WnamProperties replacement = new WnamProperties();
            if (vf != null) {
                replacement.put("$(voucher-format)", vf);
                replacement.put("$(voucher-length)", vf.length()+"");
            }
            replacement.put("$(error)", "Неправильный код");
            replacement.put("$(voucher-error)","true");
            return returnPage(ci.getFormSms(), ci, replacement);
        }
        if (ap.isFormAlsoRedir())
            return pageGenerator.loginAtNasCi(ci);
        return pageGenerator.processRedirectRequestCi(ci, siteManager.getRedirectParams(site));
    }

    /**
     * Shared flow for the hotel integrations. The handler validates the request and returns an
     * error text, or null on success; success is counted, notified and followed by login or
     * redirect. Parameters always come from the site, not from a complex sub-method.
     */
    private ResponseEntity<byte[]> postHotel(HttpServletRequest request, HotelHandler handler) throws ResponseException {
        ConnectionInfo ci = cic.getCiFromRequest(request);
        if (ci == null)
            throw new ResponseException("Ошибка обработки (" + handler.getAccessMethod().name().toLowerCase() + ", запроса нет в кэше CI)", true);

        Site site = siteManager.find(ci.getSite());
        AuthParams ap = siteManager.getAuthParams(site);

        // A non-null result is shown on the form as the error.
        String err = handler.handleRequest(request, ci, ap);
        if (err != null) {
            log.debug("post " + handler.getAccessMethod().name().toLowerCase() + " failure: " + err);
            WnamProperties replacement = new WnamProperties();
            replacement.put("$(error)", err);
            return returnPage(ci.getFormSms(), ci, replacement);
        }

        counterManager.countEvent(CounterType.AUTH_CONFIRM, ci.getSite());
        notificationService.put(new Notification(NotificationType.AUTH_CONFIRM, ci.getMac(), ci.getIp(), ci.getApMac(), ci.getSite()));
        if (ap.isFormAlsoRedir())
            return pageGenerator.loginAtNasCi(ci);
        RedirectParams rp = siteManager.getRedirectParams(site);
        return pageGenerator.processRedirectRequestCi(ci, rp);
    }

    @RequestMapping(method = RequestMethod.POST, value = "/edelweiss")
    public ResponseEntity<byte[]> postEdelweiss(HttpServletRequest request) throws ResponseException {
        return postHotel(request, edelweiss);
    }

    @RequestMapping(method = RequestMethod.POST, value = "/shelter")
    public ResponseEntity<byte[]> postShelter(HttpServletRequest request) throws ResponseException {
        return postHotel(request, shelter);
    }

    @RequestMapping(method = RequestMethod.POST, value = "/onechotel")
    public ResponseEntity<byte[]> postOneCHotel(HttpServletRequest request) throws ResponseException {
        return postHotel(request, oneCHotel);
    }

    /**
     * Stores a quiz answer, unless the quiz id carries the test_ prefix, then acts on the quiz's
     * completion setting: a form, an advertisement, or a NAS login with an optional new
     * destination.
     */
    @RequestMapping(method = RequestMethod.POST, value = "/answer_quiz", headers = "Accept=application/x-www-form-urlencoded;charset=UTF-8")
    public ResponseEntity<byte[]> answerQuiz(HttpServletRequest request, QuizAnswers answer) throws ResponseException {
        String quizId = answer.getQuizId();
        if (quizId == null)
            throw new ResponseException("Ошибка обработки запроса answer_quiz", true);
        boolean isTest = false;
        // test_ is five characters long, so test_q1 looks up q1, and its answer is not stored.
        if (quizId.startsWith("test_")) {
            isTest = true;
            quizId = quizId.substring(5);
        }
        Quiz quiz = quizManager.find(quizId);
        if (quiz == null)
            throw new ResponseException("Ошибка обработки запроса answer_quiz", true);
        if (!isTest) {
            answer.setTime(System.currentTimeMillis());
            answersManager.create(answer);
        }
        ConnectionInfo ci = cic.getCiFromRequest(request);

        // COMPLETE_FORM renders the named form, even without a connection.
        if (quiz.getCompleteAction() == Quiz.Action.COMPLETE_FORM) {
            return returnPage(quiz.getCompleteFormName(), ci, new WnamProperties());
        } else if (quiz.getCompleteAction() == Quiz.Action.ADV && ci != null && ci.isNotExceedAdv()) {
            // Дополнительно показываем рекламу
            ResponseEntity<byte[]> adv = pageGenerator.nextAdvertisementCp(ci, new WnamProperties());
            // The advanced advertisement counter is written back with put before the page is
            // returned. When no advertisement is left, the flow goes on to the login below.
            if (adv != null) {
                cic.put(ci.incAdvCurr());
                return adv;
            }
        }
        // Every remaining path needs a connection.
        if (ci == null)
            throw new ResponseException("Некорректная попытка входа (quiz, запроса нет в кэше CI)", true);
        // For ADV or URL with a URL set, the destination is replaced before the NAS login.
        if ((quiz.getCompleteAction() == Quiz.Action.ADV || quiz.getCompleteAction() == Quiz.Action.URL) && Utils.isData(quiz.getUrl()))
            ci.setDst(quiz.getUrl());

        return pageGenerator.loginAtNasCi(ci);
    }

    /**
     * Username and password login. A local customer with a password is checked first. Without one,
     * directory authentication is tried when the parameters name a domain and a domain controller.
     */
    @RequestMapping(method = RequestMethod.POST, value = "/userpass")
    public ResponseEntity<byte[]> postUserPass(HttpServletRequest request) throws ResponseException {
        String username = request.getParameter("username");
        String password = request.getParameter("password");
        if (username == null || username.length() < 1 || password == null || password.length() < 1)
            throw new ResponseException("Некорректные логин или пароль", true);
        ConnectionInfo ci = cic.getCiFromRequest(request);
        if (ci == null) {
            throw new ResponseException("Некорректная попытка входа (userpass, запроса нет в кэше CI)", true);
        }
        AuthParams ap = siteManager.getAuthParams(siteManager.find(ci.getSite()));
        RedirectParams rp = siteManager.getRedirectParams(siteManager.find(ci.getSite()));
        log.debug("postUserPass MAC=" + ci.getMac() + ", username='" + username + "', password_len="
                + password.length() + ", form=" + ci.getFormSms());
        Customer cust = null;
        // A customer with this MAC wins. Otherwise a template with the all-zero MAC is used, the
        // last one found if there are several.
        List<Customer> cl = customerManager.findAllByAdLogin(username);
        for (Customer c2 : cl) {
            if (c2.getMac().equals(ci.getMac())) { // same MAC
                cust = c2;
                break;
            } else if ("00:00:00:00:00:00".equals(c2.getMac()))
                cust = c2;
        }
        // The local path applies only when that customer has a password; a mismatch fails with a
        // retry.
        if (cust != null && cust.getPassword() != null) { // local auth
            if (!cust.getPassword().equals(password)) {
                throw new ResponseException("Неправильный логин или пароль.", true);
            } else if ("00:00:00:00:00:00".equals(cust.getMac())) {
                Customer c2 = customerHandler.addCustomer(ci.getMac(), ci.getIp(), cust.getPhone(), cust.getSmsCode(), ci.getEmail(),
                        ci.getFio(), ci.getServer(), request.getHeader("User-Agent"), ci.getLang(), ap.isSetNoAd(), ci.getSite());
                if (c2 == null) {
                    throw new ResponseException("Доступ запрещён из-за превышения лимита на число пользователей в системе", false);
                }
                if (cust.getNote() != null && !"".equals(cust.getNote()))
                    c2.setNote(cust.getNote() + "\n" + c2.getNote());
                c2.setBlock(cust.getBlock());
                c2.setLogin(cust.getLogin());
                ci.setUsername(cust.getLogin());
                counterManager.countEvent(CounterType.AUTH_CONFIRM, ci.getSite());
                notificationService.put(new Notification(NotificationType.AUTH_CONFIRM, ci.getMac(), ci.getIp(), ci.getApMac(), ci.getSite()));
                c2.setSmsCode(cust.getSmsCode());
                c2.setAdLogin(cust.getAdLogin());
                c2.setPassword(cust.getPassword());
                c2.setLastValidateDate(System.currentTimeMillis());
                customerManager.update(c2);
                SmsStat smsStat = new SmsStat(ci.getIp(), ci.getMac(), c2.getLogin(), System.currentTimeMillis(),
                        ci.getSite(), c2.getSmsCode(), AccessMethod.LOGIN, SmsDirection.ENTER);
                smsStat.setConfirmed(true);
                smsStatManager.create(smsStat);
                checkAllowedDevices(cust);
                log.debug("postUserPass authenticated LOCAL username='" + username + "', new cloned entry (c.a_d="+cust.getAllowed_devices()+")");
            } else {
                // A customer already bound to this MAC needs nothing new and goes on to login.
                log.debug("postUserPass authenticated LOCAL username='" + username + "', existing entry");
            }
        }
        // The directory path runs when no local password applies. Without domain settings, cust
        // stays as found, possibly null.
        if (cust == null || cust.getPassword() == null) {
            if (ap.getDomainName() != null && ap.getDomainCtrlName() != null &&
                    ap.getDomainName().length() > 0 && ap.getDomainCtrlName().length() > 0) { // AD auth
                try {
                    LdapContext ctx = ActiveDirectory.getConnection(username, password,
                            ap.getDomainName(), ap.getDomainCtrlName());
                    ActiveDirectory.User user = ActiveDirectory.getUser(username, ctx);
                    if (user == null) {
                        ctx.close();
                        // Each failing exit closes the directory context before throwing.
                        throw new Exception("User " + username + " not found");
                    }
                    log.debug("postUserPass authenticated AD username='" + username +
                            "', CN: " + user.getCommonName() + ", UP: " + user.getUserPrincipal());
                    // When a group is configured, the user must belong to it, compared
                    // case-insensitively.
                    if (Utils.isData(ap.getDomainGroupName())) {
                        boolean matched = false;
                        for (String s : user.getGroups()) {
                            if (ap.getDomainGroupName().equalsIgnoreCase(s)) {
                                matched = true;
                                break;
                            }
                        }
                        if (!matched) {
                            log.debug("postUserPass failed AD username='" + username +
                                    "' not in allowed Group");
                            ctx.close();
                            throw new Exception("User " + username + " not found");
                        } else {
                            log.debug("postUserPass checked AD username='" + username +
                                    "' is in Group '" + ap.getDomainGroupName() + "'");
                        }
                    }
                    ctx.close();
                    cust = customerHandler.addCustomer(ci.getMac(), ci.getIp(), "", "", ci.getEmail(),
                            ci.getFio(), ci.getServer(), "", ci.getLang(), ap.isSetNoAd(), ci.getSite());
                    if (cust == null) {
                        throw new ResponseException("Доступ запрещён из-за превышения лимита на число пользователей в системе", false);
                    }
                    cust.setLogin(user.getCommonName());
                    ci.setUsername(ci.getMac());
                    counterManager.countEvent(CounterType.AUTH_CONFIRM, ci.getSite());
                    notificationService.put(new Notification(NotificationType.AUTH_CONFIRM, ci.getMac(), ci.getIp(), ci.getApMac(), ci.getSite()));
                    cust.setSmsCode("AD");
                    cust.setAdLogin(username);
                    // The password is cleared, so later logins of this account take the directory
                    // path again.
                    cust.setPassword(null);
                    cust.setNote("AD: " + ap.getDomainName() + ", DN: " + user.getDistinguishedName() + ", UP: " + user.getUserPrincipal() +
                            "\n" + StringUtils.abbreviate("User-Agent: " + request.getHeader("User-Agent"), 256));
                    cust.setLastValidateDate(System.currentTimeMillis());
                    customerManager.update(cust);
                    SmsStat smsStat = new SmsStat(ci.getIp(), ci.getMac(), username, System.currentTimeMillis(),
                            ci.getSite(), "AD", AccessMethod.LOGIN, SmsDirection.ENTER);
                    smsStat.setConfirmed(true);
                    smsStatManager.create(smsStat);
                } catch (ResponseException e) {
                    // ResponseException passes through unchanged, so the user-limit message is not
                    // replaced by the generic failure below.
                    throw e;
                } catch (Exception e) {
                    log.debug("postUserPass authenticated AD error '" + e.getMessage() + "'");
                    throw new ResponseException("Пользователь не найден или неправильный пароль", true);
                }
            }
        }
        // No customer at all returns the form with $(phase11) set and an error.
        if (cust == null) {
            WnamProperties replacement = new WnamProperties();
            replacement.put("$(phone)", "");
            replacement.put("$(phase11)", "true");
            replacement.put("$(error)", "Неправильный логин или пароль");
            return returnPage(ci.getFormSms(), ci, replacement);
        } else {
            if (ap.isFormAlsoRedir())
                return pageGenerator.loginAtNasCi(ci);
            return pageGenerator.processRedirectRequestCi(ci, rp);
        }
    }

    /**
     * Ticket login, enabled by a settings flag. A surname of at least 3 characters and a ticket
     * number of at least 10 are checked by ticketService, then a customer is created with the
     * ticket number as phone and a fixed code.
     */
    @RequestMapping(method = RequestMethod.POST, value = "/authbyticket")
    public ResponseEntity<byte[]> postAuthByTicket(HttpServletRequest request) throws ResponseException {
        if (!settingsManager.find().getCheckTicket()) {
            throw new ResponseException("Авторизация по номеру билета отключена", true);
        }
        String username = request.getParameter("username");
        String ticketnumber = request.getParameter("ticketnumber");
        if (username == null || username.length() < 3 || ticketnumber == null || ticketnumber.length() < 10)
            throw new ResponseException("Некорректные фамилия или номер билета", true);
        ConnectionInfo ci = cic.getCiFromRequest(request);
        if (ci == null) {
            throw new ResponseException("Некорректная попытка входа (authbyticket, запроса нет в кэше CI)", true);
        }
        AuthParams ap = siteManager.getAuthParams(siteManager.find(ci.getSite()));
        RedirectParams rp = siteManager.getRedirectParams(siteManager.find(ci.getSite()));
        log.debug("postAuthByTicket MAC=" + ci.getMac() + ", username='" + username + "', ticketnumber=" +
                ticketnumber + ", form=" + ci.getFormSms());
        try {
            ticketService.checkTicket(ticketnumber, username, ci.getMac(), ci.getIp());
        } catch (WnamException e) {
            // Check failures keep their message and allow a retry.
            throw new ResponseException(e.getMessage(), true);
        }
        log.debug("postAuthByTicket MAC=" + ci.getMac() + ", ticketnumber=" +
                ticketnumber + " correct, add customer");
        Customer cust = customerHandler.addCustomer(ci.getMac(), ci.getIp(), ticketnumber, "RZDTICKET",
                null, username, ci.getServer(),
                request.getHeader("User-Agent"), ci.getLang(), ap.isSetNoAd(), ci.getSite());
        if (cust == null) {
            throw new ResponseException("Доступ запрещён из-за превышения лимита на число пользователей в системе", false);
        }

        if (ap.isFormAlsoRedir())
            return pageGenerator.loginAtNasCi(ci);
        return pageGenerator.processRedirectRequestCi(ci, rp);
    }

    /**
     * Accreditation login gated by is_roscongress. A 6-character username and 4-character password
     * are checked by the service, then a per-accreditation device limit, before a customer is
     * created.
     */
    @RequestMapping(method = RequestMethod.POST, value = "/authbyroscongress")
    public ResponseEntity<byte[]> postAuthByRoscongress(HttpServletRequest request) throws ResponseException {
        if (!is_roscongress) {
            throw new ResponseException("Авторизация по номеру аккредитации Росконгресса отключена", true);
        }
        ConnectionInfo ci = cic.getCiFromRequest(request);
        if (ci == null) {
            throw new ResponseException("Некорректная попытка входа (authbyroscongress, запроса нет в кэше CI)", true);
        }
        String username = request.getParameter("username");
        String password = request.getParameter("password");
        AuthParams ap = siteManager.getAuthParams(siteManager.find(ci.getSite()));
        RedirectParams rp = siteManager.getRedirectParams(siteManager.find(ci.getSite()));
        try {
            if (!Utils.isData(username) || !Utils.isData(password)) {
                throw new WnamException("Некорректные логин или пароль (n)");
            }
            // Login and password may be entered in swapped order
            if (username.length() == 4 && password.length() == 6) {
                // For example, username 1234 with password ab12cd is swapped to username ab12cd
                // with password 1234.
                String s = password;
                password = username;
                username = s;
            }
            log.debug("postAuthByRoscongress MAC=" + ci.getMac() + ", username='" + username +
                    "', password_len=" + password.length());
            // Expected: 6-character username, 4-character password
            if (username.length() != 6 || password.length() != 4) {
                throw new WnamException("Некорректные логин или пароль. Incorrect username or password.");
            }
            roscongressService.checkLogin(username, password, true);
            //per-device login check
            List<Customer> ec = customerManager.findAllByAdLogin(username);
            // The maximum-MAC-per-phone setting is reused as the device limit per login; 0
            // disables it.
            if (settingsManager.find().getMaxMacPerPhone() != 0 &&
                    ec.size() >= settingsManager.find().getMaxMacPerPhone())
                throw new WnamException("Превышен лимит разрешенного числа устройств на аккредитацию. "
                        + "Exceeded the limit of the allowed number of devices per accreditation.");
        } catch (WnamException e) {
            // Validation, service and limit failures come back on the form with $(phase11) set.
            WnamProperties replacement = new WnamProperties();
            replacement.put("$(phone)", "");
            replacement.put("$(phase11)", "true");
            replacement.put("$(error)", e.getMessage());
            return returnPage(ci.getFormSms(), ci, replacement);
        }

        log.debug("postAuthByRoscongress MAC=" + ci.getMac() + ", login=" + username + " correct, "
                + "add customer");
        Customer cust = customerHandler.addCustomer(ci.getMac(), ci.getIp(), "", "WL", null, null,
                ci.getServer(), request.getHeader("User-Agent"), ci.getLang(), ap.isSetNoAd(),
                ci.getSite());
        if (cust == null) {
            throw new ResponseException("Доступ запрещён из-за превышения лимита на число пользователей в системе", false);
        }
        // The login joins the prefix, username and password; username and password are also kept
        // as AD login and password.
        cust.setLogin("rc_" + username + "_" + password);
        cust.setAdLogin(username);
        cust.setPassword(password);
        cust.addLogEntry(CustomerLogEvent.CustomerLogEventType.IMPORT, ci.getSite(), cust.getLogin());
        customerManager.update(cust);

        if (ap.isFormAlsoRedir())
            return pageGenerator.loginAtNasCi(ci);
        return pageGenerator.processRedirectRequestCi(ci, rp);
    }

    /**
     * Accreditation login, available only under one license brand. Badge and birth date are
     * checked against an external HTTP service, then the device count per badge, before a customer
     * is created.
     */
    @RequestMapping(method = RequestMethod.POST, value = "/authbyaccred")
    public ResponseEntity<byte[]> postAuthByAccred(HttpServletRequest request) throws ResponseException {
        if (licenseManager.getBrand() != Brand.KRSK2019) {
            throw new ResponseException("Авторизация по аккредитации недоступна", false);
        }

        ConnectionInfo ci = cic.getCiFromRequest(request);
        if (ci == null) {
            throw new ResponseException("Некорректная попытка входа (authbyaccred, запроса нет в кэше CI)", true);
        }

        String badge = request.getParameter("badge");
        String birthdate = request.getParameter("birthdate");

        AuthParams ap = siteManager.getAuthParams(siteManager.find(ci.getSite()));
        RedirectParams rp = siteManager.getRedirectParams(siteManager.find(ci.getSite()));
        WnamProperties replacement = new WnamProperties();
        try {
            if (!Utils.isData(badge) || !Utils.isData(birthdate) || badge.length() != 8) {
                throw new WnamException(
                        "en".equals(ci.getLang()) ?
                                "Incorrect identifiers (1)" : "Некорректные идентификаторы (1)"
                );
            }

            log.debug("postAuthByAccred MAC=" + ci.getMac() + ", badge='" + badge + "', birthdate='" + birthdate + "'");

            // The badge is parsed and re-padded: 00123456 gives 123456 and becomes 00123456 again;
            // 01234567 gives 1234567 and becomes 01234567; 00012345 gives 12345 and is rejected
            // below.
            String badge2 = Utils.parseInt(badge) + "";
            if (badge2.length() == 6 && badge.startsWith("00")) {
                badge2 = "00" + badge2;
            }
            if (badge2.length() == 7 && badge.startsWith("0")) {
                badge2 = "0" + badge2;
            }
            if (badge2.length() != 8) {
                throw new WnamException(
                        "en".equals(ci.getLang()) ?
                                "Incorrect identifiers (2)" : "Некорректные идентификаторы (2)"
                );
            }

            // The client is built with a timeout argument of 3000 and asked for the record of the
            // normalized badge.
            CloseableHttpClient client = Utils.createCloseableHttpClient(3000);
            HttpGet get = new HttpGet("http://172.16.134.54/bpm/external/info/" + badge2);
            HttpResponse response = client.execute(get);
            BufferedReader rd = new BufferedReader(
                    new InputStreamReader(response.getEntity().getContent()));

            StringBuilder result = new StringBuilder();
            String line;
            while ((line = rd.readLine()) != null) {
                result.append(line);
            }
            rd.close();
            client.close();
            // The body is parsed as JSON. birth_date must equal the entered date exactly as text,
            // and status must be one of three accepted values.
            DBObject o = BasicDBObject.parse(result.toString());
            String r_birth_date = (String) o.get("birth_date");
            String r_status = (String) o.get("status");
            log.debug("postAuthByAccred badge2=" + badge2 + ", r_birth_date=" + r_birth_date + ", r_status='" + r_status + "'");
            if (r_birth_date == null || !r_birth_date.equals(birthdate)) {
                throw new WnamException(
                        "en".equals(ci.getLang()) ?
                                "Incorrect identifiers" : "Некорректные идентификаторы"
                );
            }
            if (r_status == null || !(r_status.equals("active") || r_status.equals("confirmed_by_OC") || r_status.equals("direction_confirmed"))) {
                throw new WnamException(
                        "en".equals(ci.getLang()) ?
                                "Accreditation is inactive" : "Аккредитация не активна"
                );
            }

            // Existing customers whose login is this badge count against the per-phone maximum.
            int j = (int)customerManager.countByLogin(badge2);
            int max = settingsManager.find().getMaxMacPerPhone();
            if (max > 0 && j >= max) {
                throw new WnamException(
                        "en".equals(ci.getLang()) ?
                                "Device limit per accreditation is exceeded" :
                                "Превышен лимит по числу устройств на одну аккредитацию"
                );
            }

            log.debug("postAuthByAccred MAC=" + ci.getMac() + " [" + j + "], birthdate=" + birthdate + " correct, add customer " + badge2);
            Customer cust = customerHandler.addCustomer(ci.getMac(), ci.getIp(),
                    "", "WL",
                    null, null,
                    ci.getServer(), request.getHeader("User-Agent"),
                    ci.getLang(), ap.isSetNoAd(), ci.getSite());
            if (cust == null) {
                throw new ResponseException("Доступ запрещён из-за превышения лимита на число пользователей в системе", false);

            }
            cust.setLogin(badge2);
            cust.setAdLogin(badge2);
            cust.setPassword(birthdate);
            cust.addLogEntry(CustomerLogEvent.CustomerLogEventType.IMPORT, ci.getSite(), cust.getLogin() + ", " + birthdate + ", " + r_status);
            customerManager.update(cust);
        } catch (ResponseException e) {
            // ResponseException passes through. WnamException becomes an error on the form. Any
            // other failure, such as an unreachable service, gives a generic retryable error.
            throw e;
        } catch (WnamException x) {
            replacement.put("$(error)", x.getMessage());
            return returnPage(ci.getFormSms(), ci, replacement);
        } catch (Exception x) {
            x.printStackTrace();
            throw new ResponseException("Ошибка взаимодействия с сервисом аккредитации", true);
        }
        if (ap.isFormAlsoRedir())
            return pageGenerator.loginAtNasCi(ci);
        return pageGenerator.processRedirectRequestCi(ci, rp);
    }

    /**
     * Starts a payment. It validates tariff and element, records a REQUEST transaction for the MAC
     * and counts the attempt on the customer. It then continues with the NAS login, or, for the
     * test form, goes straight to the payment page.
     */
    @RequestMapping(method = RequestMethod.POST, value = "/pay")
    public ResponseEntity<byte[]> postPay(HttpServletRequest request) throws ResponseException {
        // Requests whose Referer ends with /cp/testform are treated as tests.
        boolean isTest = StringUtils.endsWith(request.getHeader("Referer"), "/cp/testform");
        String tariffId = request.getParameter("tariffId");
        if (tariffId == null)
            throw new ResponseException("Неправильный тариф (id)", false);
        String amount = request.getParameter("amount");
        String time = request.getParameter("time");
        String code = request.getParameter("code");
        Tariff tar = tariffManager.find(tariffId);
        String dst = request.getParameter("dst");
        if (tar == null)
            throw new ResponseException("Неправильный тариф (tar)", false);
        if (amount == null || time == null)
            throw new ResponseException("Неправильные параметры t или a", false);

        TariffElement mte = null;
        for (TariffElement te : tar.getTariffElements()) {
            // The element is chosen by exact price and duration; for example, amount 100 and time
            // 60 match only an element priced 100.0 that lasts 60.
            if (te.getPrice() == Utils.parseDouble(amount) &&
                    te.getDuration() == Utils.parseInt(time)) {
                mte = te;
                break;
            }
        }
        if (mte == null)
            throw new ResponseException("Неправильный тарифный элемент", false);

        ConnectionInfo ci = cic.getCiFromRequest(request);
        if (ci == null)
            throw new ResponseException("Сессия истекла, подключитесь к Wi-Fi заново", true);

        Customer cust = customerManager.findByMac(ci.getMac());
        if (cust == null) {
            throw new ResponseException("Абонент не зарегистрирован", false);
        }

        // dstExtra keeps the target for after payment: the dst parameter if longer than one
        // character, else the current destination. dst becomes this request's URL.
        ci.setPhase(ConnectionInfo.Phase.PAY_REQ1).
                setDstExtra(dst != null && dst.length() > 1 ? dst : ci.getDst()).
                setDst(request.getRequestURL().toString());

        PaymentTransaction pt = new PaymentTransaction();
        pt.setAmount(Utils.parseDouble(amount));
        pt.setCode(code);
        pt.setMac(ci.getMac());
        pt.setPeriod(Utils.parseInt(time));
        pt.setPhone(ci.getPhone());
        pt.setTariffId(tariffId);
        pt.setSite(ci.getSite());
        pt.setTariffElementId(mte.getNumber());
        pt.setTime(System.currentTimeMillis());
        pt.setTest(!tar.isProduction());
        String s_time = Long.toString(pt.getTime());

        String orderId;
        // Order id: last digits of the phone (or of the MAC without ':') plus last digits of the time
        if (ci.getPhone() != null && ci.getPhone().length() > 10) {
            // For example, phone 79123456789 and a time ending in 2345 give 6789-2345; without
            // such a phone, MAC AA:BB:CC:DD:EE:FF gives DDEEFF-2345.
            orderId = ci.getPhone().substring(ci.getPhone().length() - 4) +
                    "-" + s_time.substring(s_time.length() - 4);
        } else {
            orderId = ci.getMac().substring(ci.getMac().length() - 8).replaceAll(":", "") +
                    "-" + s_time.substring(s_time.length() - 4);
        }
        pt.setOrderId(orderId);
        // Expiry is the free-session timeout in seconds, converted to milliseconds.
        pt.setExpire(pt.getTime() + tar.getFreeSessionTimeout() * 1000L);
        pt.setStatus(PaymentTransaction.Status.REQUEST);
        log.debug("postPay tariff='" + tar.getName() + "' (" + tar.getId() + "), t_element='" + mte.getName() + "' (" +
                mte.getNumber() + "), orderId=" + orderId + ", amount='" + amount + "', time=" + time +
                ", code='" + code + "', ci=" + ci.getKey());
        tariffManager.addTransaction(ci.getMac(), pt);
        cust.setPaymentAttempt(cust.getPaymentAttempt() + 1);
        customerManager.update(cust);
        if (isTest)
            return getPay(request);
        else
            return pageGenerator.loginAtNasCi(ci);
    }

    /**
     * Builds an auto-submitting HTML form to the tariff's payment gateway for the connection's
     * pending REQUEST transaction, and moves the connection to PAY_REQ2.
     */
    @RequestMapping(method = RequestMethod.GET, value = "/pay")
    public ResponseEntity<byte[]> getPay(HttpServletRequest request) throws ResponseException {
        ConnectionInfo ci = cic.getCiFromRequest(request);
        if (ci == null)
            throw new ResponseException("Абонент не найден в кэше CI (pay)", true);
        if (ci.getMac() == null)
            throw new ResponseException("Абонент имеет некорректный статус CI", true);
        PaymentTransaction pt = tariffManager.getByCustomer(ci.getMac());
        String response = null;
        if (pt != null && pt.getStatus() == PaymentTransaction.Status.REQUEST) {
            log.debug("getPay tariff='" + pt.getTariffId() + ", orderId=" + pt.getOrderId() +
                    ", amount='" + pt.getAmount() + "', time=" + pt.getPeriod());
            Tariff tar = tariffManager.find(pt.getTariffId());
            if (tar != null) {
                TariffElement te = null;
                // The element is found by number; a missing one shows - in the tariff text.
                for (TariffElement tt : tar.getTariffElements()) {
                    if (tt.getNumber() == pt.getTariffElementId()) {
                        te = tt;
                        break;
                    }
                }
                String tariff_str = tar.getName() + " " + (te != null ? te.getName() : "-");
                PaymentGateway pg = new PaymentGateway(environment);
                ci.setPhase(ConnectionInfo.Phase.PAY_REQ2);
                // Two gateway vendors are handled. Any other vendor, or a missing tariff, leaves
                // response null, which is reported as a tariff configuration error.
                if (tar.getPaymentGatewayVendor() == Tariff.PaymentGatewayVendor.YANDEX_KASSA) {
                    response = "<html><title>WNAM Hotspot Yandex payment redirect</title>"
                            + "<head><meta http-equiv='pragma' content='no-cache'>"
                            + "<meta http-equiv='expires' content='-1'></head><body>\n<form name=pay action='" + pg.getUrl()
                            + "' method=post autocomplete=off><input type=hidden name=shopId value="
                            + pg.getShopId() + "><input type=hidden name=scid value="
                            + pg.getScId() + "><input type=hidden name=sum value='"
                            + pt.getAmount() + "'><input type=hidden name=customerNumber value='"
                            + ci.getMac() + "'><input type=hidden name=paymentType value='AC'>"
                            + "<input type=hidden name=orderNumber value='"
                            + pt.getOrderId() + "'><input type=hidden name=cps_phone value='"
                            + ci.getPhone() + "'>"
                            + "<input type=hidden name=shopDefaultUrl value='"
                            + StringEscapeUtils.escapeHtml4(ci.getDstExtra()) + "'></form>\n"
                            + "<script type='text/javascript'><!--\n document.pay.submit();\n//--></script></body></html>";
                } else if (tar.getPaymentGatewayVendor() == Tariff.PaymentGatewayVendor.PAYME) {
                    String gw;
                    // Test transactions go to the gateway's test host.
                    if (!pt.isTest()) {
                        gw = "checkout.paycom.uz";
                    } else {
                        gw = "test.paycom.uz";
                    }
                    // This gateway takes the amount in hundredths, for example 15.5 becomes 1550.
                    // The return address is HTML-escaped, as in the other form.
                    response = "<html><title>WNAM Hotspot Paycom payment redirect</title>"
                            + "<head><meta http-equiv='pragma' content='no-cache'>"
                            + "<meta http-equiv='expires' content='-1'></head><body>\n<form name=pay action='https://" + gw
                            + "' method=post autocomplete=off><input type=hidden name=merchant value="
                            + pg.getPaymeId() + "><input type=hidden name=account[order_id] value='"
                            + pt.getOrderId() + "'><input type=hidden name=amount value='"
                            + Math.round(100 * pt.getAmount()) + "'><input type=hidden name=account[customer_id] value='"
                            + ci.getMac() + "'><input type=hidden name=account[tariff] value='"
                            + tariff_str + "'><input type=hidden name=callback value='"
                            + StringEscapeUtils.escapeHtml4(ci.getDstExtra()) + "'><input type=hidden name=description value='"
                            + "Оплата за интернет доступ телефона " + ci.getPhone() + "'></form>\n"
                            + "<script type='text/javascript'><!--\n document.pay.submit();\n//--></script></body></html>";
                }
            }
            if (response == null)
                throw new ResponseException("Тариф настроен не корректно", false);
        } else
            throw new ResponseException("Абонент имеет некорректный статус CI", true);

        HttpHeaders responseHeaders = new HttpHeaders();
        responseHeaders.setContentType(new MediaType("text", "html"));
        byte[] data = response.getBytes(StandardCharsets.UTF_8);
        responseHeaders.setContentLength(data.length);
        return new ResponseEntity<>(data, responseHeaders, HttpStatus.OK);
    }

    /**
     * Contract login against a billing system. The billing is picked from the first three
     * characters of a 12-character username, else from billingId. On success, the returned
     * attributes go on the connection and a customer is created with the credentials.
     */
    @RequestMapping(method = RequestMethod.POST, value = "/domru")
    public ResponseEntity<byte[]> postDomru(HttpServletRequest request) throws ResponseException {
        String username = request.getParameter("username");
        String password = request.getParameter("password");
        if (username == null || username.length() < 1 || password == null || password.length() < 1)
            throw new ResponseException("Некорректные логин или пароль", true);

        String billingId = request.getParameter("billingId");
        if (billingId == null || billingId.length() < 1)
            throw new ResponseException("Некорректные параметры биллинга", false);

        DomruBilling billing = null;
        // For example, username 123456789012 tries billing code 123 first, then falls back to
        // billingId.
        if (username.length() == 12) { // billing code prefix
            String bc = username.substring(0, 3);
            billing = domruBillingManager.findByCode(bc);
        }
        if (billing == null)
            billing = domruBillingManager.findByCode(billingId);

        if (billing == null)
            throw new ResponseException("Некорректный номер договора или ID биллинга", false);

        ConnectionInfo ci = cic.getCiFromRequest(request);
        if (ci == null) {
            throw new ResponseException("Некорректная попытка входа (domru, запроса нет в кэше CI)", true);
        }
        Site site = siteManager.find(ci.getSite());
        AuthParams ap = siteManager.getAuthParams(site);
        RedirectParams rp = siteManager.getRedirectParams(siteManager.find(ci.getSite()));
        log.debug("postDomru MAC=" + ci.getMac() + ", username='" + username + "', password_len="
                + password.length() + ", billing=" + billing.getName() + " [" + billing.getCode() + "], form=" + ci.getFormSms());
        DomruUtils.AuthReponse ar = DomruUtils.domruBillingAuth(ci, username, password, site, billing);
        log.debug("domruBillingAuth ar=" + ar.status + ", ar_text=" + ar.full_text + ", ar_coa_size=" + ar.coaAttrs.length);
        if (ar.status == DomruUtils.Status.SUCCESS) {
            // The attributes returned by the billing call are kept on the connection.
            ci.setCoaAttributes(ar.coaAttrs);
            Customer cust = customerHandler.createCustomer(ci, "", "", request.getHeader("User-Agent"), ap.isSetNoAd());
            counterManager.countEvent(CounterType.AUTH_CONFIRM, ci.getSite());
            notificationService.put(new Notification(NotificationType.AUTH_CONFIRM, ci.getMac(), ci.getIp(), ci.getApMac(), ci.getSite()));
            cust.setSmsCode("DOMRU");
            cust.setLastValidateDate(System.currentTimeMillis());
            cust.setLogin(username);
            cust.setPassword(password);
            customerManager.update(cust);
            if (ap.isFormAlsoRedir())
                return pageGenerator.loginAtNasCi(ci);
            return pageGenerator.processRedirectRequestCi(ci, rp);
        } else
            throw new ResponseException(ar.full_text, true);
    }

    /**
     * Final login step. It finds the connection by the posted MAC or by cookie, applies a new
     * destination, shows pending advertisements, stores email and name, handles card-service
     * buttons, then logs in at the NAS.
     */
    @RequestMapping(method = RequestMethod.POST, value = "/login")
    public ResponseEntity<byte[]> postLogin(HttpServletRequest request) throws ResponseException {
        String mac = request.getParameter("username");
        ConnectionInfo ci;
        // A literal $(mac) means the page placeholder was never filled, so the cookie is used
        // instead.
        if (mac != null && !"$(mac)".equals(mac)) {
            // username carries the MAC: look up the connection by it
            ci = cic.getByMac(mac);
        } else {
            ci = cic.getCiFromRequest(request);
        }
        if (ci == null)
            throw new ResponseException("Некорректная попытка входа (login, запроса нет в кэше CI)", true);
        String dst = request.getParameter("dst");
        // A new dst moves the old one into dstExtra; a dst still holding the literal $(dst) is
        // then replaced by dstExtra.
        if (dst != null && dst.length() > 0)
            ci.setDstExtra(ci.getDst()).setDst(dst);
        if ("$(dst)".equals(ci.getDst()))
            ci.setDst(ci.getDstExtra());

        // Показ рекламы перед входом
        if (licenseManager.isEnabled("adv") && ci.isEnableAdv()) {
            WnamProperties replacement = new WnamProperties();
            for (String s : request.getParameterMap().keySet())
                replacement.put("$("+s+")", request.getParameter(s));
            // Each advertisement shown advances the counter, which is written back with put; login
            // happens once none is left.
            ResponseEntity<byte[]> adv = pageGenerator.nextAdvertisementCp(ci, replacement);
            log.debug("webLoginCi: feat_adv curr/max=" + ci.getAdvCurr() + "/" + ci.getAdvMax() + ", dst='" + ci.getDst() + "', adv=" + (adv != null ? "yes" : "no"));
            if (adv != null) {
                cic.put(ci.incAdvCurr());
                return adv;
            }
        }
        Customer cust = customerManager.findByMac(ci.getMac());
        updateCustomerFields(cust, request.getParameter("email"), request.getParameter("fio"));

        // Действия Cards Pro
        try {
            // Card-service buttons: register_later issues a card in the background and continues
            // to login; register_now, receive_bonus and check_balance redirect to a service URL
            // when one is returned. Any error is logged, and login continues.
            if (request.getParameter("cardspro") != null){
                String buttonType = request.getParameter("action_type");
                if ("register_later".equalsIgnoreCase(buttonType)) {
                    cardsProService.asyncIssueCard(cust);
                } else {
                    String url = null;
                    if ("register_now".equalsIgnoreCase(buttonType)) {
                        url = cardsProService.getActivationUrl(cust, ci.getSite());
                    }

                    if ("receive_bonus".equalsIgnoreCase(buttonType) || "check_balance".equalsIgnoreCase(buttonType)) {
                        url = cardsProService.getAuthUrl(cust, ci.getSite());
                    }

                    if (url != null) {
                        HttpHeaders headers = new HttpHeaders();
                        headers.add("Location", url);
                        return new ResponseEntity<>(headers, HttpStatus.FOUND);
                    }
                }
            }
        } catch (Exception e){
            log.debug(e.toString());
        }

        log.debug("webLoginCi: site_id=" + ci.getSite() + ", username=" + ci.getMac() + ", dst='"
                + ci.getDst() + "', dst_extra='" + ci.getDstExtra() + "'");
        return pageGenerator.loginAtNasCi(ci);
    }

    /**
     * External login. data and sign are required; the signature is checked unless api_sign is
     * false; the decoded properties must hold the connection key and phone. The device is then
     * registered, an EXTERNAL statistic recorded, advertisements shown and the NAS login
     * performed.
     */
    @RequestMapping(method = RequestMethod.GET, value = {"/rt_login", "/api_login"})
    public ResponseEntity<byte[]> getRtApiLogin(HttpServletRequest request) throws ResponseException {
        String data = request.getParameter("data");
        String sign = request.getParameter("sign");
        if (!Utils.isData(data) || !Utils.isData(sign))
            throw new ResponseException("Некорректная попытка входа, недостаточно параметров (1)", false);
        if (api_sign) {
            Settings settings = settingsManager.find();
            // The key from the settings takes precedence over api_key.
            String key = settings.getAuthParams().getApiKey();
            if (!Utils.isData(key))
                key = api_key;
            if (!ExternalApiUtils.checkSignature(data, key, sign))
                throw new ResponseException("Некорректная попытка входа, не верная подпись", false);
        }
        WnamProperties props = ExternalApiUtils.decodeDataProperties(data);
        if (!props.containsKey("key") || !props.containsKey("phone"))
            throw new ResponseException("Некорректная попытка входа, недостаточно параметров (2)", false);
        System.out.print("rt_api_login props: {");
        props.forEach((key, value) -> System.out.print(key + "=" + value + ", "));
        System.out.println("}");
        // The connection is taken straight from the key inside the data, not from a cookie.
        ConnectionInfo ci = cic.get(props.getProperty("key"));
        if (ci == null) {
            throw new ResponseException("Некорректная попытка входа (rt_api_login, запроса нет в кэше CI)", true);
        }
        // code defaults to API when the data holds none.
        ci.setPhone(props.getProperty("phone")).setCode(props.getProperty("code", "API"));
        Customer cust = customerHandler.addCustomerCi(ci, request.getHeader("User-Agent"), false);
        String session_timeout = props.getProperty("session-timeout");
        // session-timeout, when present, becomes the customer's session length.
        if (Utils.isData(session_timeout) && cust != null) {
            cust.setSessLength(Utils.parseInt(session_timeout));
            customerManager.update(cust);
        }
        SmsStat smsStat = new SmsStat(ci.getIp(), ci.getMac(), ci.getPhone(), System.currentTimeMillis(),
                ci.getSite(), ci.getCode(), AccessMethod.EXTERNAL, SmsDirection.ENTER);
        smsStat.setConfirmed(true);
        smsStatManager.create(smsStat);


        // Показ рекламы перед входом
        if (licenseManager.isEnabled("adv") && ci.isEnableAdv()) {
            ResponseEntity<byte[]> adv = pageGenerator.nextAdvertisementCp(ci, new WnamProperties());
            log.debug("webLoginCi api: feat_adv curr/max=" + ci.getAdvCurr() + "/" + ci.getAdvMax() + " adv=" + adv);
            if (adv != null) {
                cic.put(ci.incAdvCurr());
                return adv;
            }
        }

        // Destination changes are applied only after the advertisement check, so a request that
        // returns an advertisement does not reach them.
        String dst = props.getProperty("dst");
        if (dst != null && dst.length() > 0)
            ci.setDstExtra(ci.getDst()).setDst(dst);
        if ("$(dst)".equals(ci.getDst()))
            ci.setDst(ci.getDstExtra());
        log.debug("webLoginCi api: site_id=" + ci.getSite() + ", username=" + ci.getMac() + ", dst='"
                + ci.getDst() + "', dst_extra='" + ci.getDstExtra() + "'");
        return pageGenerator.loginAtNasCi(ci);
    }

    /**
     * Saves email and fio only when they are non-empty and not the literal placeholder, with a
     * single update for both.
     */
    private void updateCustomerFields(Customer cust, String email, String fio) {
        if (cust == null) {
            return;
        }
        boolean changed = false;
        if (!StringUtils.isEmpty(email) && !"$(email)".equals(email)) {
            cust.setEmail(email);
            changed = true;
        }
        if (!StringUtils.isEmpty(fio) && !"$(fio)".equals(fio)) {
            cust.setFio(fio);
            changed = true;
        }
        if (changed)
            customerManager.update(cust);
    }

    /**
     * Error page without a connection; is_repeat marks it as retryable.
     */
    private ResponseEntity<byte[]> generateResponse(String string, boolean is_repeat) {
        return pageGenerator.generateResponseCi(string, null, is_repeat);
    }

    private ResponseEntity<byte[]> returnPage(String file_name, ConnectionInfo ci, Properties ex) {
        return pageGenerator.returnPage(file_name, ci, ex);
    }

    /**
     * Mails every distinct address of users assigned to the site or holding the ADMIN role.
     * percent 80 picks the almost-exceeded subject, and any other value the exceeded one. A failed
     * send is logged without stopping the rest.
     */
    private void notifySmsLimitByEmail(Site site, LimitParams lp, int percent) {
        Set<String> emails = new HashSet<>();
        for (WebInterfaceUser user : webInterfaceUserManager.findAll()) {
            if ((user.getAllowedAreas() != null && user.getAllowedAreas().contains(site.getId())) ||
                    user.getRole() == WebInterfaceUser.Role.ADMIN) {
                if (user.getEmail() != null && !user.getEmail().equals("")) {
                    emails.add(user.getEmail());
                }
            }
        }
        for (String e : emails) {
            String dl = "";
            // The start-day line appears only when a non-zero day is set.
            if (lp.getSmsSiteBatchDay() != null && lp.getSmsSiteBatchDay() != 0) {
                dl = "Лимит действует с " + lp.getSmsSiteBatchDay() + " дня месяца<br/>\n";
            }
            try {
                emailService.sendEmail(e,
                        (percent == 80 ? "Почти п" : "П") + "ревышен месячный лимит на число отправленных СМС с площадки",
                        "<html><body>Площадка: " + site.getNumber() + " (" + site.getAddress() + ")<br/>\n" +
                        "Осталось СМС: " + site.getSmsSiteBatchLimitLeft()  + "<br/>\n" +
                        "Число разрешенных СМС: " + lp.getSmsSiteBatchLimit() + "<br/>\n" +
                                dl +
                        "</body></html>");
            } catch (Exception e1) {
                log.debug(e1.toString());
                e1.printStackTrace();
            }
        }
    }
}
