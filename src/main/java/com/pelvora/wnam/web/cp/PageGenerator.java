/*
 * Builds the captive-portal responses for hotspot clients. It resolves the site and customer
 * behind an authentication request, applies access limits, and then does one of four things: logs
 * the device in at the access server, renders a stored page with its placeholders filled, shows an
 * advertisement, or redirects. processAuthRequest is the main entry. It validates the request and
 * prepares a ConnectionInfo, then hands off to processAuthRequesByMethod and, if that yields
 * nothing, to processRedirectRequestCi. Both of those end in returnPage or loginAtNasCi. The
 * ConnectionInfo cache (cic) is the state shared between requests: methods store the updated
 * connection there before returning, so the next request carrying the same cookie key resumes with
 * the same phase, destination and advertisement counters. Error and limit pages go either through
 * the configured OVERLIMIT form or through a generated HTML message page.
 */
package com.pelvora.wnam.web.cp;

import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.crdt.pncounter.PNCounter;
import com.pelvora.wnam.AccessMethod;
import com.pelvora.wnam.AccessServer;
import com.pelvora.wnam.AdvCompany;
import com.pelvora.wnam.CallProviders;
import com.pelvora.wnam.Customer;
import com.pelvora.wnam.Settings;
import com.pelvora.wnam.Site;
import com.pelvora.wnam.SmsProviders;
import com.pelvora.wnam.SmsRequestItem;
import com.pelvora.wnam.WirelessAccessPoint;
import com.pelvora.wnam.documents.AuthParams;
import com.pelvora.wnam.documents.CounterType;
import com.pelvora.wnam.documents.CustomerEvent;
import com.pelvora.wnam.documents.CustomerLogEvent;
import com.pelvora.wnam.documents.LimitParams;
import com.pelvora.wnam.documents.Notification;
import com.pelvora.wnam.documents.NotificationType;
import com.pelvora.wnam.documents.Page;
import com.pelvora.wnam.documents.PageContainer;
import com.pelvora.wnam.documents.PageContainerType;
import com.pelvora.wnam.documents.RedirectParams;
import com.pelvora.wnam.documents.SocnetType;
import com.pelvora.wnam.documents.paidaccess.Tariff;
import com.pelvora.wnam.documents.quiz.Quiz;
import com.pelvora.wnam.documents.quiz.QuizAnswers;
import com.pelvora.wnam.exceptions.AdvException;
import com.pelvora.wnam.logging.LogManager;
import com.pelvora.wnam.manager.AccessServerManager;
import com.pelvora.wnam.manager.AppParameterManager;
import com.pelvora.wnam.manager.CounterManager;
import com.pelvora.wnam.manager.CustomerEventManager;
import com.pelvora.wnam.manager.CustomerManager;
import com.pelvora.wnam.manager.MobileDeviceManager;
import com.pelvora.wnam.manager.PageContainerManager;
import com.pelvora.wnam.manager.PageManager;
import com.pelvora.wnam.manager.QuizAnswersManager;
import com.pelvora.wnam.manager.QuizManager;
import com.pelvora.wnam.manager.SettingsManager;
import com.pelvora.wnam.manager.SiteManager;
import com.pelvora.wnam.manager.TariffManager;
import com.pelvora.wnam.manager.WirelessAccessPointManager;
import com.pelvora.wnam.manager.licenses.LicenseManager;
import com.pelvora.wnam.manager.sessions.CustomerInfo;
import com.pelvora.wnam.manager.sessions.SessionManager;
import com.pelvora.wnam.services.AdvertisementService;
import com.pelvora.wnam.services.CallerIDPoolService;
import com.pelvora.wnam.services.LoginService;
import com.pelvora.wnam.services.NotificationService;
import com.pelvora.wnam.services.ResponseException;
import com.pelvora.wnam.services.TemplatePageService;
import com.pelvora.wnam.services.cardspro.CardsProResult;
import com.pelvora.wnam.services.cardspro.CardsProService;
import com.pelvora.wnam.services.cardspro.CardsProStatus;
import com.pelvora.wnam.services.commonbase.CommonbaseService;
import com.pelvora.wnam.services.connection.ConnectionInfo;
import com.pelvora.wnam.services.connection.ConnectionInfoCache;
import com.pelvora.wnam.services.roscongress.RoscongressService;
import com.pelvora.wnam.services.sms.SmsQCache;
import com.pelvora.wnam.services.socnet.SocnetFactory;
import com.pelvora.wnam.services.vendors.VendorService;
import com.pelvora.wnam.utils.DateUtils;
import com.pelvora.wnam.utils.ExternalApiUtils;
import com.pelvora.wnam.utils.Utils;
import com.pelvora.wnam.utils.WnamProperties;
import com.pelvora.wnam.web.QuizController;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.regex.Pattern;

import javax.annotation.PostConstruct;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.bson.types.ObjectId;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Component;
import org.springframework.web.util.HtmlUtils;

/**
 * Spring singleton. The injected managers and services are used on every request, while the
 * configuration fields below are read once in init after injection.
 */
@Component
public class PageGenerator {

    /**
     * Message for a request whose resolved site is disabled. It is package-private so other
     * classes in this package can raise the same text.
     */
    static final String SITE_TEMPORARY_UNAVAILABLE = "Эта площадка предоставления услуги Wi-Fi отключена";
    /**
     * Format template with a single %s, filled with the client IP when no site can be matched to
     * the request.
     */
    static final String ACCESS_FROM_UNKNOWN_SITE = "Попытка доступа с неизвестной площадки (IP=%s)";
    /**
     * Optional leading plus, then 8 to 16 digits only. For example, "+79001234567" passes, but
     * "123" or "8-900-1234567" fails and checkParameters blanks it.
     */
    private static final Pattern PHONE_PATTERN = Pattern.compile("^\\+?[0-9]{8,16}$");
    /**
     * The verification code must be 4 to 6 digits. "1234" and "123456" pass, while "12a4" or
     * "1234567" are blanked.
     */
    private static final Pattern SMSCODE_PATTERN = Pattern.compile("^[0-9]{4,6}$");
    private static final String SERVICE_AP_DISABLED = "Услуга через эту точку доступа Wi-Fi отключена";
    private final Logger log = LoggerFactory.getLogger(getClass());

    @Autowired
    private PageContainerManager pageContainerManager;
    @Autowired
    private PageManager pageManager;
    @Autowired
    private TemplatePageService templatePageService;
    @Autowired
    private AppParameterManager environment;
    @Autowired
    private SettingsManager settingsManager;
    /**
     * Cache of ConnectionInfo objects keyed by the connection key that is sent to the browser as
     * the "wnam" cookie. This is how one portal visit is carried across several HTTP requests.
     */
    @Autowired
    private ConnectionInfoCache cic;
    @Autowired
    private SiteManager siteManager;
    @Autowired
    private AdvertisementService advService;
    @Autowired
    private CounterManager counterManager;
    @Autowired
    private CustomerHandler customerHandler;
    @Autowired
    private CustomerManager customerManager;
    @Autowired
    private CustomerEventManager cemManager;
    @Autowired
    private AdvertisementService advertisementService;
    @Autowired
    private LicenseManager licenseManager;
    @Autowired
    private QuizManager quizManager;
    @Autowired
    private QuizAnswersManager answersManager;
    @Autowired
    private TariffManager tariffManager;
    @Autowired
    private SessionManager sessionManager;
    @Autowired
    private CardsProService cardsProService;
    @Autowired
    private VendorService vendorService;
    @Autowired
    private MobileDeviceManager mobileDeviceManager;
    @Autowired
    private RoscongressService roscongressService;
    @Autowired
    private WirelessAccessPointManager wapManager;
    @Autowired
    private NotificationService notificationService;
    @Autowired
    private AccessServerManager accessServerManager;
    @Autowired
    private CommonbaseService commonbaseService;
    @Autowired
    private VoucherHandler voucherHandler;
    /**
     * Pending SMS requests, looked up by device MAC, used to prefill the phone and code when the
     * client returns to the portal.
     */
    @Autowired
    private SmsQCache sms_cache;
    @Autowired
    private LogManager logManager;
    /**
     * Hands out a callee number from a pool for the inbound-call method. It yields null when every
     * number is taken.
     */
    @Autowired
    private CallerIDPoolService callerid_pool;
    @Autowired
    private SocnetFactory socnetFactory;

    @Qualifier("hazelcastInstance")
    @Autowired
    private HazelcastInstance hazelcastInstance;
    /**
     * Hazelcast PN counter bound in init. It is incremented once for each confirmed SMS request
     * that leads to a customer being created while an advertisement is shown.
     */
    private PNCounter sms_verified;
    /**
     * Fallback language for pages. checkParameters substitutes it for an empty language code or
     * one longer than two characters.
     */
    private String defaultLang = "ru";
    /**
     * Destination used when neither the request nor the site settings supply one. It is also
     * prefixed into error pages that need a way out.
     */
    private String default_redirect_url;
    /**
     * Password placed into login forms as $(password) and passed to the vendor login service.
     */
    private String captiveportal_pass;
    /**
     * When true, a successful login answers with a 302 straight to the destination instead of a
     * countdown page.
     */
    private boolean sync_coa_login;
    /**
     * True whenever the property read in init is present at all, whatever its value. It gates the
     * extra customer check in checkAuthRequestParameters.
     */
    private boolean is_roscongress;

    /**
     * Runs once after dependency injection. Each property read here has a default, so a missing
     * setting never leaves these fields null.
     */
    @PostConstruct
    void init()  {
        defaultLang = environment.getProperty("default_lang", "ru");
        default_redirect_url = environment.getProperty("default_redirect_url", "http://ya.ru");
        captiveportal_pass = environment.getProperty("captiveportal_pass", "password");
        sync_coa_login = Boolean.parseBoolean(environment.getProperty("sync_coa_login", "false"));
        is_roscongress = environment.getProperty("roscongress_user") != null;

        // Every node asking for the same counter name gets the same cluster-wide PN counter, so
        // increments from all nodes add up.
        sms_verified = hazelcastInstance.getPNCounter("sms_verified_counter");
    }

    /*** Возвращает содержимое страницы по имени файла.
     *
     * @param file_name Имя файла страницы captive portal
     * @param ci        Данные запроса COA
     * @param ex        Дополнительные динамические параметры
     * @return Готовый к отображению ответ сервера
     */
    public ResponseEntity<byte[]> returnPage(String file_name, ConnectionInfo ci, Properties ex) {
        // The connection is cached before rendering, so the key written into the "wnam" cookie
        // below resolves to this exact state on the client's next request.
        if (ci != null) cic.put(ci);
        // The file name is "container/page". For example, "c1/login.html" gives container "c1" and
        // page "login.html", while "c1" or "c1/" leave pageName null and the container's default
        // page is used.
        String[] parts = file_name.split("/");
        String containerId = parts[0];
        String pageName = null;
        if (parts.length > 1 && !parts[1].isEmpty()) {
            pageName = parts[1];
        }

        PageContainer pageContainer = pageContainerManager.find(containerId);
        HttpHeaders responseHeaders = new HttpHeaders();
        ResponseEntity<byte[]> entity;
        // Containers still awaiting moderation are answered with 404, exactly as if they did not
        // exist.
        if (pageContainer == null || pageContainer.isNeedModeration()) {
            entity = new ResponseEntity<byte[]>(responseHeaders, HttpStatus.NOT_FOUND);
        } else {
            try {
                // A missing page inside an existing container also yields 404, not an error page.
                Page page = pageManager.find(pageContainer.getId(), pageName == null ? pageContainer.getPageName() : pageName);
                if (page == null) {
                    entity = new ResponseEntity<>(responseHeaders, HttpStatus.NOT_FOUND);
                } else {
                    // The stored content type is sent as is. Only text/html pages go through
                    // templating; any other type is returned byte for byte.
                    responseHeaders.setContentType(MediaType.parseMediaType(page.getContentType()));
                    byte[] content = page.getContent();

                    if(MediaType.TEXT_HTML_VALUE.equals(page.getContentType())) {
                        // The language from the connection is written into ex before
                        // checkParameters, so an invalid or over-long code is replaced by the
                        // default. It is then read back so the localized container parameters
                        // match.
                        String lang = ci != null ? ci.getLang() : null;
                        if (ex != null) {
                            if (lang != null)
                                ex.setProperty("$(lang)", lang);
                            checkParameters(ex);
                            lang = ex.getProperty("$(lang)");
                            // The connection key is exposed as $(wnam) after validation, so
                            // templates can post it back.
                            if (ci != null) ex.setProperty("$(wnam)", ci.getKey());
                        }
                        // Per-language container parameters are applied first, together with
                        // containerId. The request-specific ex values are substituted afterwards,
                        // so they override nothing in that first pass.
                        Map<String, String> parameters = pageContainer.getLangParameters(lang);
                        parameters.put("containerId", pageContainer.getId());
                        String template = templatePageService.prepareTemplate(new String(content, StandardCharsets.UTF_8), parameters);
                        // Injecting a base href makes relative links and assets in the stored page
                        // resolve under /cp/<container>/ whatever URL the page was served from.
                        template = template.replace("<head>", "<head>\n<base href='/cp/" + containerId + "/' >");
                        if (ex != null) {
                            // Each key of ex is both a placeholder to replace in the HTML and, for
                            // a few special keys, an instruction to set a cookie.
                            for (String k : ex.stringPropertyNames()) {
                                // The "cookie" key sets the session cookie with the connection
                                // key. When a connection exists, it also sets a persistent MAC
                                // cookie for 31536000 seconds, which is 365 days.
                                // processAuthRequest later reads that cookie to detect a changed
                                // MAC. The continue keeps the key itself out of the HTML.
                                if ("cookie".equals(k)) {
                                    responseHeaders.add("Set-Cookie", "wnam=" + ex.getProperty(k) + "; Path=/");
                                    if (ci != null)
                                        responseHeaders.add("Set-Cookie", "persistent=" + Utils.createPersistentMacCookie(ci.getMac()) + "; Path=/; Secure; SameSite=None; Max-Age=" + 31536000L);
                                    continue;
                                } else if ("pay".equals(k)) {
                                    responseHeaders.add("Set-Cookie", "pay=" + ex.getProperty(k) + "; Path=/; Domain=" + ex.getProperty("paydomain", "*"));
                                    continue;
                                } else if ("$(mac)".equals(k)) {
                                    responseHeaders.add("Set-Cookie", "mac=" + ex.getProperty(k) + "; Path=/");
                                } else if ("$(dst)".equals(k)) {
                                    responseHeaders.add("Set-Cookie", "dst=" + new String(Base64.getEncoder().encode(ex.getProperty(k).getBytes())) + "; Path=/");
                                }
                                // All values are HTML-escaped except $(quizData), which holds
                                // markup rendered by QuizController and must reach the page
                                // unescaped.
                                template = template.replace(k, "$(quizData)".equals(k) ? ex.getProperty(k) : HtmlUtils.htmlEscape(ex.getProperty(k)));
                            }
                        }
                        content = template.getBytes(StandardCharsets.UTF_8);
                    }
                    entity = new ResponseEntity<>(content, responseHeaders, HttpStatus.OK);
                }
            } catch (Exception e) {
                log.debug(e.toString(), e);
                throw new RuntimeException(e);
            }
        }
        return entity;
    }

    /**
     * Servlet variant used without a ConnectionInfo. It does no caching and no per-request
     * placeholder substitution, and it can stream pages whose bytes are not held in memory.
     */
    ResponseEntity<?> returnPage(String file_name, HttpServletRequest request, HttpServletResponse response) {
        String[] parts = file_name.split("/");
        String containerId = parts[0];
        String pageName = null;
        if (parts.length > 1 && !parts[1].isEmpty()) {
            pageName = parts[1];
        }

        PageContainer pageContainer = pageContainerManager.find(containerId);
        HttpHeaders responseHeaders = new HttpHeaders();
        ResponseEntity<byte[]> entity;
        if (pageContainer == null || pageContainer.isNeedModeration()) {
            entity = new ResponseEntity<>(responseHeaders, HttpStatus.NOT_FOUND);
        } else {
            try {
                Page page = pageManager.find(pageContainer.getId(), pageName == null ? pageContainer.getPageName() : pageName);
                if (page == null) {
                    // In this variant a missing page returns immediately, while a missing
                    // container falls through to the shared 404 at the end.
                    return new ResponseEntity<>(responseHeaders, HttpStatus.NOT_FOUND);
                } else {
                    responseHeaders.setContentType(MediaType.parseMediaType(page.getContentType()));
                    byte[] content = page.getContent();

                    // A local page with no stored bytes writes itself directly to the servlet
                    // response. The returned entity is then an empty 200, since the body has
                    // already been sent.
                    if ((content == null) && page.isLocal())
                    {
                        page.writeContent(request, response);
                        return new ResponseEntity<>(HttpStatus.OK);
                    } else {
                        if ((content != null) && MediaType.TEXT_HTML_VALUE.equals(page.getContentType())) {
                            // Uses the container's plain parameters rather than the per-language
                            // set, because there is no connection to take a language from.
                            Map<String, String> parameters = pageContainer.getParameters();
                            parameters.put("containerId", pageContainer.getId());
                            String template = templatePageService.prepareTemplate(new String(content, StandardCharsets.UTF_8), parameters);
                            template = template.replace("<head>", "<head>\n<base href='/cp/" + containerId + "/' >");
                            content = template.getBytes(StandardCharsets.UTF_8);
                        }
                        return new ResponseEntity<>(content, responseHeaders, HttpStatus.OK);
                    }
                }
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
        return entity;
    }

    /*** Возвращает идентификатор контейнера по умолчанию типа OVERLIMIT,
     * либо null, если такого контейнера нет
     * @return Идентификатор страницы (из контейнера)
     */
    private String getDefaultOverlimitPageId() {
        // Falls back to the default OVERLIMIT container, which getLimitParams stores as the form
        // name when none is configured.
        PageContainer pc = pageContainerManager.findDefault(PageContainerType.OVERLIMIT);
        return pc != null ? pc.getId() : null;
    }

    /**
     * Sanitizes user-supplied placeholder values in place before they reach a page. A bad value is
     * blanked or defaulted rather than rejected, so rendering continues.
     */
    void checkParameters(Properties ex) {
        String lang = ex.getProperty("$(lang)");
        // A code such as "en" is kept, while "" or "eng" becomes defaultLang.
        if (StringUtils.isEmpty(lang) || lang.length() > 2) {
            lang = defaultLang;
        }
        ex.setProperty("$(lang)", lang);
        String phone = ex.getProperty("$(phone)");
        // An empty phone is left alone; only a non-empty value failing PHONE_PATTERN is cleared.
        if (!StringUtils.isEmpty(phone) && !PHONE_PATTERN.matcher(phone).matches()) {
            ex.setProperty("$(phone)", "");
        }
        String smsCode = ex.getProperty("$(code)");
        if (!StringUtils.isEmpty(smsCode) && !SMSCODE_PATTERN.matcher(smsCode).matches()) {
            ex.setProperty("$(code)", "");
        }
    }

    /***
     * Возвращает генерируемую страницу ошибки,
     * когда в запросе недостаточно параметров
     * @return Готовый к отображению ответ сервера
     */
    ResponseEntity<byte[]> generateResponseNas(String nas_name) {
        // Error page for a request that lacks the required form fields. The access-server name is
        // included in the message.
        return generateResponse("Ошибка обработки запроса (" + nas_name +
                ")." + " Недостаточно параметров в передаваемой форме," +
                " либо произведено обращение по прямой ссылке");
    }

    /**
     * A plain error with no connection, treated as a repeat, so the page always has a fallback
     * destination.
     */
    private ResponseEntity<byte[]> generateResponse(String message) {
        return generateResponseCi(message, null, true);
    }

    /**
     * Renders the site-wide limit form with $(error) set. $(dst) comes from the configured limit
     * redirect URL, or, only when is_repeat is set, from default_redirect_url. Otherwise it is
     * left unset.
     */
    ResponseEntity<byte[]> generateResponseCi(String message, ConnectionInfo ci, boolean is_repeat) {
        LimitParams lp = getLimitParams();
        WnamProperties replacement = new WnamProperties();
        if (lp.getRedirectURL() != null && !lp.getRedirectURL().isEmpty()) {
            replacement.put("$(dst)", lp.getRedirectURL());
        } else if (is_repeat) {
            replacement.put("$(dst)", default_redirect_url);
        }
        replacement.put("$(error)", message);
        log.debug("Error: {}", message);
        return returnPage(lp.getFormName(), ci, replacement);
    }

    /**
     * Reads the global limit settings and repairs them. A missing LimitParams is created on the
     * settings object, and an empty form name is set to the default OVERLIMIT container and
     * persisted, so later calls skip the lookup.
     */
    private LimitParams getLimitParams() {
        Settings settings = settingsManager.find();
        LimitParams lp = settings.getLimitParams();
        if (lp == null) {
            lp = new LimitParams();
            settings.setLimitParams(lp);
        }
        if (lp.getFormName() == null || lp.getFormName().isEmpty()) {
            String pcId = getDefaultOverlimitPageId();
            if (pcId != null) {
                lp.setFormName(pcId);
                settingsManager.update(settings);
            } else {
                // With no OVERLIMIT container the form name stays empty, and the error page is
                // rendered from whatever returnPage finds for that empty name.
                log.error("Failed to create OVERLIMIT container");
            }
        }
        return lp;
    }

    /**
     * Self-contained HTML message page, used when no stored form is involved.
     */
    private ResponseEntity<byte[]> generateResponse(String message, String url, int delay) {
        String redir = "";
        if (url != null) {
            // With url set and delay 5, the head gets content="5;URL='…'", and the browser moves
            // on after five seconds. A null url gives a page with no redirect.
            redir = "<meta http-equiv='refresh' content=\"" + delay + ";URL='" + HtmlUtils.htmlEscape(url) + "'\">";
        }
        String response = "<html><title>WNAM Hotspot login message</title>"
                + "<head><meta http-equiv='pragma' content='no-cache'><link href='/css/sms.css' rel='stylesheet'>"
                + redir
                + "</head>"
                + "<body style='background-color: #eee;'>"
                + "<div style='position: absolute; text-align: center; width: 600px; height: 300px; left: 50%; top: 50%; margin-left: -300px; margin-top: -150px;'>"
                + "<h3>" + HtmlUtils.htmlEscape(message) + "</h3>"
                + "</div></body></html>";

        HttpHeaders responseHeaders = new HttpHeaders();
        responseHeaders.setContentType(new MediaType("text", "html"));
        byte[] data = response.getBytes(StandardCharsets.UTF_8);
        // The length is taken from the encoded bytes, not the character count, because the
        // Cyrillic messages take more than one byte per character in UTF-8.
        responseHeaders.setContentLength(data.length);
        return new ResponseEntity<byte[]>(data, responseHeaders, HttpStatus.OK);
    }

    /**
     * Decides what happens after authentication, according to the site's redirect method: direct
     * login, a templated external redirect, a form, an advertisement, a quiz or a paid tariff. A
     * method that matches no branch, or a quiz that is not found, ends in the retryable exception
     * at the bottom.
     */
    ResponseEntity<byte[]> processRedirectRequestCi(ConnectionInfo ci, RedirectParams rp) throws ResponseException {
        log.debug("processRedirectRequestCi mac={}, method={}, formName={}, redirectUrl={}, key={}",
                ci.getMac(), rp.getMethod(), rp.getFormName(), rp.getRedirectURL(), ci.getKey());
        // Counts the redirect-stage request for the site and records the event before any branch
        // can return.
        counterManager.countEvent(CounterType.SESSION_REQ, ci.getSite());
        cemManager.create(new CustomerEvent(ci.getMac(), ci.getPhone(), System.currentTimeMillis(), NotificationType.FIFA_5319, ci.getSite()));

        WnamProperties replacement = new WnamProperties();
        // Putting the key under "cookie" makes returnPage emit the session and persistent cookies
        // on whatever page this method renders.
        replacement.put("cookie", ci.getKey());
        // The countdown form is remembered on the connection, and loginAtNasCi shows it after a
        // successful login.
        ci.setFormCountdown(rp.getCountdownName());
        Customer cust = customerManager.findByMac(ci.getMac());
        // A known customer who has no social login yet is sent to the social-login page first when
        // the site allows that method, ahead of every other redirect method.
        if (cust != null && cust.getSocial()==null && rp.getSocnetName()!=null && rp.isMethodSocnet())
        {
            fillSocnetProperties(ci, replacement);
            return returnPage(rp.getSocnetName(), ci, replacement);
        }
        if (rp.getMethod() == RedirectParams.Method.ORIGINAL ||
                rp.getMethod() == RedirectParams.Method.URL) {
            // The configured URL is used only when the client brought no destination of its own,
            // so the original target wins.
            if (!Utils.isData(ci.getDst()) && Utils.isData(rp.getRedirectURL()))
                ci.setDst(rp.getRedirectURL());
            return loginAtNasCi(ci);
        } else if (rp.getMethod() == RedirectParams.Method.EXTADV) {
            ci.setDst(rp.getRedirectURL());
            ci.setDst(ci.getDst().replace("$(mac)", ci.getMac()));
            ci.setDst(ci.getDst().replace("$(ip)", ci.getIp()));
            ci.setDst(ci.getDst().replace("$(phone)", ci.getPhone() != null ? ci.getPhone() : ""));
            ci.setDst(ci.getDst().replace("$(site-id)", ci.getSite()));
            ci.setDst(ci.getDst().replace("$(server)", ci.getServer()));
            ci.setDst(ci.getDst().replace("$(ap-id)", ci.getApMac() != null ? ci.getApMac() : ""));
            HttpHeaders responseHeaders = new HttpHeaders();
            responseHeaders.add("Location", ci.getDst());
            // The connection is stored before the redirect, because the external page is expected
            // to bring the client back with the same key.
            cic.put(ci);
            return new ResponseEntity<>(null, responseHeaders, HttpStatus.FOUND);
        }

        else if (rp.getMethod() == RedirectParams.Method.FORM) {
            // Only an absolute http or https URL replaces the destination; a relative or empty
            // value leaves it unchanged.
            if (rp.getRedirectURL() != null && rp.getRedirectURL().startsWith("http"))
                ci.setDst(rp.getRedirectURL());
            // FORM can be configured to show advertisements later, after the form.
            if (rp.isMethodFormAdv())
                ci.setFutureAdv(true);
            fillSocnetProperties(ci, replacement);
            replacement.put("$(ip)", ci.getIp());
            replacement.put("$(mac)", ci.getMac());
            replacement.put("$(server-address)", ci.getServer());
            replacement.put("$(server-name)", ci.getServerIdentity());
            replacement.put("$(phone)", ci.getPhone());
            replacement.put("$(site-id)", ci.getSite());
            return returnPage(rp.getFormName(), ci, replacement);
        } else if (rp.getMethod() == RedirectParams.Method.ADV) {
            ci.setFutureAdv(true);
            if (ci.isNotExceedAdv()) {
                ResponseEntity<byte[]> adv = nextAdvertisementCp(ci, getAdvSiteIds(ci), replacement);
                if (adv != null) {
                    // incAdvCurr bumps the shown-advertisements counter, and the result is cached,
                    // so the next request counts against the maximum.
                    cic.put(ci.incAdvCurr());
                    return adv;
                }
            }
            if (!StringUtils.isEmpty(rp.getFormName())) {
                return returnPage(rp.getFormName(), ci, replacement);
            } else {
                return loginAtNasCi(ci);
            }
        } else if (rp.getMethod() == RedirectParams.Method.QUIZ) {
            if (rp.isMethodQuizAdv()) {
                ci.setFutureAdv(true);
            }
            // A quiz id that does not resolve skips this whole block and reaches the exception at
            // the end of the method.
            Quiz quiz = quizManager.find(rp.getQuizId());
            if (quiz != null) {
                QuizAnswers qa = answersManager.findByCustomerMac(quiz.getId(), ci.getMac());
                boolean needToAsk = true;
                if (qa != null) {
                    // Whole days since the last answer, by integer division. Answered 36 hours ago
                    // gives 129600000 / 86400000 = 1, so with daysToRepeat of 1 the quiz is not
                    // asked again.
                    long days = (System.currentTimeMillis() - qa.getTime()) / 86400000L;
                    if (days <= quiz.getDaysToRepeat())
                        needToAsk = false;
                }
                if (needToAsk) {
                    replacement.setProperty("$(quizId)", quiz.getId());
                    replacement.setProperty("$(quizName)", quiz.getName());
                    replacement.setProperty("$(quizData)", QuizController.render(quiz.getQuestionBlocks()));
                    replacement.setProperty("$(customerMac)", ci.getMac());
                    replacement.setProperty("$(siteId)", ci.getSite());
                    return returnPage(quiz.getFormName(), ci, replacement);
                }
                // A client who answered recently gets the quiz's repeat action instead: a
                // completion form, an advertisement, or a destination override. Each of these
                // falls back to a direct login.
                if (quiz.getRepeatAction() == Quiz.Action.COMPLETE_FORM) {
                    return returnPage(quiz.getCompleteFormName(), ci, replacement);
                }
                if (quiz.getRepeatAction() == Quiz.Action.ADV) {
                    ResponseEntity<byte[]> adv = nextAdvertisementCp(ci, getAdvSiteIds(ci), replacement);
                    if (adv != null) {
                        cic.put(ci.incAdvCurr());
                        return adv;
                    }
                }
                if (quiz.getRepeatAction() == Quiz.Action.URL)
                    ci.setDst(quiz.getUrl());
                return loginAtNasCi(ci);
            }
        } else if (rp.getMethod() == RedirectParams.Method.PAY) {
            Tariff tar = tariffManager.find(rp.getTariffId());
            if (tar == null) {
                throw new ResponseException("Тариф не найден", false);
            } else if (tar.isDisabled()) {
                    throw new ResponseException("Тариф отключен", false);
            } else if (tar.getValidFrom() > System.currentTimeMillis() ||
                    (tar.getValidUntil() > 0 && tar.getValidUntil() < System.currentTimeMillis())) {
                    throw new ResponseException("Срок действия тариф не наступил или истёк", false);
            } else {
                if (cust != null) {
                    if (cust.getPayment() != null) {
                        // Customers whose payment is still valid are admitted without paying
                        // again. They may optionally see an advertisement, then get either the
                        // tariff's info form or a direct login.
                        if(cust.getPayment().getPaidUntil() >= System.currentTimeMillis()) {
                            log.debug("processRedirectRequestCi PAY permit mac=" + cust.getMac() + " until " + DateUtils.dtf(cust.getPayment().getPaidUntil()));
                            if (cust.getPayment().isShowAdv() && ci.isNotExceedAdv()) {
                                ResponseEntity<byte[]> adv = nextAdvertisementCp(ci, getAdvSiteIds(ci), replacement);
                                if (adv != null) {
                                    cic.put(ci.incAdvCurr());
                                    return adv;
                                }
                            }
                            if (rp.getRedirectURL() != null && rp.getRedirectURL().startsWith("http")) {
                                // The old destination is kept in dstExtra before the tariff URL
                                // replaces it.
                                ci.setDstExtra(ci.getDst()).setDst(rp.getRedirectURL());
                            }
                            if (Utils.isData(tar.getInfoForm())) {
                                // Pushing advCurr past advMax stops any further advertisement for
                                // this connection.
                                ci.setAdvCurr(ci.getAdvMax() + 1); // Дальше показывать рекламу не надо!
                                replacement.setProperty("$(accountName)", cust.getPayment().getLastPaymentInvoice());
                                replacement.setProperty("$(tariffName)", cust.getPayment().getTariffId());
                                replacement.setProperty("$(validUntil)", cust.getPayment().getPaidUntil()+"");
                                log.debug("processRedirectRequestCi PAY tar.getInfoForm={}", tar.getInfoForm());
                                return returnPage(tar.getInfoForm(), ci, replacement);
                            } else {
                                return loginAtNasCi(ci);
                            }
                        } else {
                            // An expired payment clears the paid speed and session-length
                            // overrides and persists that, so the customer falls back to the free
                            // tariff rules checked below.
                            cust.setSpeedLimitRx(null);
                            cust.setSpeedLimitTx(null);
                            cust.setSessLength(null);
                            customerManager.update(cust);
                        }
                    }
                    // Counts the customer's sessions in the last 24 * 3600 = 86400 seconds.
                    CustomerInfo cci = sessionManager.countRecent(cust.getMac(), 24 * 3600, true);
                    long num_sess_24hours = cci.getSessions();
                    // For example, with maxFreePerDay 3, a fourth request after three sessions
                    // that day is refused. So is a customer who has reached the allowed number of
                    // payment attempts. The refusal is either the overlimit form or a 302 to the
                    // overlimit URL.
                    if (num_sess_24hours >= tar.getMaxFreePerDay() ||
                            cust.getPaymentAttempt() >= tar.getMaxPaymentsAttemptPerDay()) {
                        log.debug("processRedirectRequestCi PAY deny mac=" + cust.getMac()+" overlimit free num_sess_24hours=" + num_sess_24hours + ", p_a=" + cust.getPaymentAttempt());
                        if (tar.getOverlimitAction() == Tariff.OverlimitAction.FORM) {
                            return returnPage(tar.getOverlimitForm(), ci, replacement);
                        } else {
                            cic.put(ci);
                            HttpHeaders responseHeaders = new HttpHeaders();
                            responseHeaders.add("Location", tar.getOverlimitUrl());
                            return new ResponseEntity<>(null, responseHeaders, HttpStatus.FOUND);
                        }
                    }
                }
                // Reached for unknown customers or those still under the free limit. The pay form
                // gets the tariff fields and the destination.
                replacement.setProperty("$(dst)", rp.getRedirectURL());
                replacement.setProperty("$(tariffId)", tar.getId());
                replacement.setProperty("$(tariffName)", tar.getName());
                replacement.setProperty("$(tariffFreeSessiontimeout)", tar.getFreeSessionTimeout()+"");
                // When the tariff sets a cookie, the connection and customer details are encoded
                // into the "pay" value, which returnPage scopes to "paydomain". If encoding fails,
                // the page is rendered without that cookie.
                if (tar.isSetCookie()) {
                    replacement.setProperty("paydomain", tar.getSetCookieDomain());
                    Site site = siteManager.find(ci.getSite());
                    StringBuilder data = getExtParams(site, cust, ci);
                    try {
                        replacement.setProperty("pay", ExternalApiUtils.encodeData(data.toString()));
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                }
                // Free use with advertising enables advertisements and takes the per-site count as
                // the maximum.
                if (tar.isFreeShowAdv()) {
                    ci.setFutureAdv(true);
                    ci.setAdvMax(rp.getNumAdvShow());
                }
                return returnPage(tar.getPayForm(), ci, replacement);
            }
        }

        // Reached by an unhandled redirect method and by a quiz that was not found. The true flag
        // marks it as retryable.
        throw new ResponseException("Ошибка обработки запроса redirect_ci", true);
    }

    /**
     * Main captive-portal entry. It validates the request, finds or builds the connection state,
     * handles a changed device MAC, applies session limits, picks the form, then either logs in
     * directly or defers to the authentication method and finally to the redirect method.
     */
    ResponseEntity<byte[]> processAuthRequest(CpRequestItem cri, HttpServletRequest request) throws ResponseException {

        // A null request item is answered with an empty 200 rather than an error.
        if (cri == null)
            return new ResponseEntity<byte[]>(null, new HttpHeaders(), HttpStatus.OK);
        // The raw Accept-Language value, for example "en-US,en;q=0.9", is cut to "en" inside
        // checkAuthRequestParameters.
        cri.lang = request.getHeader("Accept-Language");
        Customer cust = checkAuthRequestParameters(cri);
        // The connection is taken from the request's cookie first, then matched by key and
        // username, and only otherwise created from the request item.
        ConnectionInfo ci = cic.getCiFromRequest(request);
        if (ci == null) {
            ci = cic.getCiFromCri(cri.key, cri.username);
            if (ci == null) {
                ci = new ConnectionInfo();
                cri.copyToConnectionInfo(ci);
            }
        }
        // The request item adopts the connection's key, so the cookie set later matches a reused
        // connection rather than a new key.
        cri.key = ci.getKey();
        ci.setIp(cri.ip)
                .setServerVendor(cri.vendor)
                .setUsername(cri.username)
                .setSite(cri.site.getId())
                .setServer(cri.server)
                .setServerIdentity(cri.server_identity);
        AuthParams ap;
        // Authentication settings already chosen on the connection take precedence over the site's
        // own settings.
        if (ci.getAm() != null && ci.getAm().getAp() != null)
            ap = ci.getAm().getAp();
        else
            ap = siteManager.getAuthParams(cri.site);

        RedirectParams rp = siteManager.getRedirectParams(cri.site);
        // For URL and FORM methods, a non-empty configured redirect URL replaces the client's
        // destination here, before any page is rendered.
        if ((rp.getMethod() == RedirectParams.Method.URL || rp.getMethod() == RedirectParams.Method.FORM)
                && !"".equals(rp.getRedirectURL())) {
            cri.dst = rp.getRedirectURL();
            ci.setDst(cri.dst);
        }
        // A persistent-cookie MAC that differs from the current one indicates the same device
        // under a new MAC.
        String pmac = cic.getPersistentCookieFromRequest(request);
        if (pmac != null && !pmac.equals(ci.getMac()))
        {
            log.info("Cookied MAC address change {} -> {} possibly due to randomization", pmac, ci.getMac());
            Customer pcust = customerManager.findByMac(pmac);
            // A record is carried over only when the old customer's SMS validation is still within
            // the validity period. That customer's data is copied to the new MAC under a fresh id,
            // with import time and a log entry, and is used for this request.
            if (pcust != null && !pcust.needRevalidateSms(Utils.parseInt(ap.getSmsValidity()))){
                pcust.setId(new ObjectId().toHexString());
                if (pcust.getLogin().equals(pcust.getMac())) {
                    // Login equals the MAC, update login too
                    pcust.setLogin(ci.getMac());
                }
                pcust.setMac(ci.getMac());
                pcust.setCreateDate(System.currentTimeMillis());
                pcust.setActivationSiteId(ci.getSite());
                pcust.setImported(System.currentTimeMillis());
                pcust.addLogEntry(CustomerLogEvent.CustomerLogEventType.IMPORT, ci.getSite(), "MAC clone from "+pmac);
                customerManager.update(pcust);
                cust = pcust;
                log.debug("Create cloned Customer entry with MAC {}", ci.getMac());
            }
        }

        cemManager.create(new CustomerEvent(cri.username, "", System.currentTimeMillis(), NotificationType.FIFA_531, ci.getSite()));
        // Language precedence is the customer's saved language, then the site's language, and
        // otherwise whatever the connection already had.
        if (cust != null && !StringUtils.isEmpty(cust.getLang())) {
            ci.setLang(cust.getLang());
        } else if (!StringUtils.isEmpty(cri.site.getLang())) {
            ci.setLang(cri.site.getLang());
        }
        LimitParams lp = siteManager.getLimitParams(cri.site);
        // A non-null response means the customer is over a session limit, and that page or
        // redirect ends processing.
        ResponseEntity<byte[]> limitResponse = generateLimitResponse(lp, cust, ci);
        if (limitResponse != null)
            return limitResponse;
        // The form comes from the request item, then from the "form" parameter. A literal
        // "$(form)" there means an unfilled template placeholder and is ignored. After that comes
        // the method's form name, and finally "sms".
        if (!StringUtils.isEmpty(cri.form))
            ci.setFormSms(cri.form);
        else {
            String formParameter = request.getParameter("form");
            if (formParameter == null || "$(form)".equals(formParameter))
                ci.setFormSms(ap.getFormName() != null ? ap.getFormName() : "sms");
            else
                ci.setFormSms(formParameter);
        }
        // A connection left in RUN from an earlier login is reset to INIT. Otherwise loginAtNasCi
        // would only redirect instead of logging the device in again.
        if (ci.getPhase() == ConnectionInfo.Phase.RUN)
            ci.setPhase(ConnectionInfo.Phase.INIT);
        if (cust != null) {
            if (!StringUtils.isEmpty(cust.getPhone())) {
                ci.setPhone(cust.getPhone());
            }
            ci.setEmail(cust.getEmail()).setFio(cust.getFio());
        }

        // Each visit starts with the site's advertisement quota as the maximum.
        ci.setAdvMax(rp.getNumAdvShow());
        // The connection is cached before any branch below that may render a page or log in.
        cic.put(ci);
        // VIP customers and transparent repeat sessions skip the portal pages entirely.
        if (canLoginAtNas(cust, cri, lp, ap.getSmsValidity()))
            return loginAtNasCi(ci);
        log.debug("processAuthRequest " + cri.vendor.name() + ": username=" + cri.username + ", ip=" + cri.ip +
                (cri.minibrowser ? ", CNA" : "") + ", server=" + cri.server + ", site_id=" + cri.site.getId() +
                (cri.domain != null && ci.getServerVendor() != AccessServer.Vendor.CAMBIUM ? ", domain_id=" + cri.domain : "") + ", dst='" + cri.dst + "' adv curr/max=" + ci.getAdvCurr() + "/" + ci.getAdvMax());
        cemManager.create(new CustomerEvent(cri.username, "", System.currentTimeMillis(), NotificationType.FIFA_533, ci.getSite()));
        // Default placeholder values for the forms. The chosen form name is added as $(form) so
        // the page can post it back.
        WnamProperties replacement = createReplacement(cri, lp);
        replacement.put("$(form)", ci.getFormSms());
        ResponseEntity<byte[]> re = processAuthRequesByMethod(ci, replacement, ap, request.getHeader(HttpHeaders.USER_AGENT));
        if (re != null)
            return re;
        // When the authentication method produced no page, the site's redirect method decides the
        // response.
        return processRedirectRequestCi(ci, rp);
    }

    /**
     * Convenience overload that computes the site chain for advertisement targeting from the
     * connection.
     */
    ResponseEntity<byte[]> nextAdvertisementCp(ConnectionInfo ci, Properties replacement) {
        return nextAdvertisementCp(ci, getAdvSiteIds(ci), replacement);
    }

    /**
     * Asks the advertisement service for the next ad page. Some exception reasons mean the company
     * has no ad block to render, or the client has no cookie for it. In those cases the company's
     * own form page is rendered directly. Any other AdvException reason leaves the result null, so
     * callers fall back to their next step.
     */
    ResponseEntity<byte[]> nextAdvertisementCp(ConnectionInfo ci, Set<String> site_ids, Properties replacement) {
        ResponseEntity<byte[]> adv = null;
        try {
            adv = advService.nextAdvertisement(ci, site_ids, replacement);
        } catch (AdvException x) {
            if (x.getReason() == AdvException.Reason.NO_BLOCK || x.getReason() == AdvException.Reason.NO_COOKIE) {
                AdvCompany ac = x.getAdvCompany();
                String blockId = ac.getBlockId();
                replacement.put("$(companyId)", ac.getId());
                replacement.put("$(blockId)", blockId);
                // An "interested" URL becomes the destination, and the previous destination is
                // kept in dstExtra.
                if (Utils.isData(ac.getUrlInterested())) {
                    replacement.put("$(dst)", ac.getUrlInterested());
                    ci.setDstExtra(ci.getDst()).setDst(ac.getUrlInterested());
                }
                // The skip link uses the company's "not interested" URL, or else the destination
                // saved before this advertisement.
                if (Utils.isData(ac.getUrlNotInterested()))
                    replacement.put("$(dstskip)", ac.getUrlNotInterested());
                else if (ci.getDstExtra() != null)
                    replacement.put("$(dstskip)", ci.getDstExtra());

                // For companies marked for the card service, the customer's card status is looked
                // up. Unless that returns ERROR, its reference URL with $(guid) replaced becomes
                // the destination, and the status name is exposed as $(cardspro).
                if (ac.isCardsPro() && !StringUtils.isEmpty(ac.getCardsProGuid())) {
                    Customer cust = customerManager.findByMac(ci.getUsername());
                    CardsProResult cpr = cardsProService.existsCards(cust);
                    if (cpr.getStatus() != CardsProStatus.ERROR) {
                        String dst = cpr.getReference().replace("$(guid)", ac.getCardsProGuid());
                        ci.setDst(dst);
                        replacement.put("$(dst)", dst);
                        replacement.put("$(cardspro)", cpr.getStatus().name());
                    }
                }
                // Recording the company and block on the connection, and using the block as the
                // SMS form, lets the form that follows the advertisement be attributed to it.
                ci.setAdvCompany(ac.getId());
                ci.setAdvBlock(blockId);
                ci.setFormSms(blockId);
                // Companies configured to count as presented register the impression now, without
                // waiting for a click.
                if (ac.isCountAsPresented())
                    advertisementService.updateCompany(ci.getMac(), ci.getApMac(), ac.getId(), ci.getSite(), 0, false);
                adv = returnPage(blockId, ci, replacement);
            }
        } catch (Exception e) {
            log.error("nextAdvertisement error", e);
            e.printStackTrace();
            throw e;
        }
        return adv;
    }

    /**
     * Final step that lets the device out: it checks the license, normalizes the destination,
     * updates the customer, and calls the vendor's login service. A connection already in RUN, for
     * every vendor except one, is only redirected.
     */
    ResponseEntity<byte[]> loginAtNasCi(ConnectionInfo ci) throws ResponseException {
        if (ci == null) {
            return generateResponse("Ошибка обработки запроса авторизации (попытка прямого доступа)");
        }
        if (!licenseManager.isValid())
            throw new ResponseException("Доступ запрещён, нет лицензии", ci, false);
        if (!Utils.isData(ci.getDst()))
            ci.setDst(default_redirect_url);
        if (!"".equals(ci.getDst()) && !ci.getDst().startsWith("http://") && !ci.getDst().startsWith("https://")) {
            ci.setDst("http://" + ci.getDst());
        }
        // A connection not yet running, or one from the vendor checked here, goes through the full
        // login with the destination's placeholders filled. Any other running connection only
        // needs the redirect in the else branch.
        if (ci.getPhase() != ConnectionInfo.Phase.RUN || ci.getServerVendor() == AccessServer.Vendor.MIKROTIK) {
            ci.setDst(ci.getDst().replace("$(mac)", ci.getMac()));
            ci.setDst(ci.getDst().replace("$(ip)", ci.getIp()));
            ci.setDst(ci.getDst().replace("$(phone)", ci.getPhone() != null ? ci.getPhone() : ""));
            ci.setDst(ci.getDst().replace("$(site-id)", ci.getSite()));
            ci.setDst(ci.getDst().replace("$(ap-id)", ci.getApMac() != null ? ci.getApMac() : ""));
            log.debug("loginAtNasCi " + ci.getServerVendor().name() + " mac=" + ci.getMac() + ", ip=" + ci.getIp() + ", server=" + ci.getServer() + ", dst='" + ci.getDst() + "'");
        } else {
            // For vendors other than the one checked here, the finished connection is removed from
            // the cache. For that vendor it is stored again, so a later request still finds it.
            if (ci.getServerVendor() != AccessServer.Vendor.COOVACHILLI) {
                ci.setPhase(null);
                cic.remove(ci.getKey());
            }
            else
                cic.put(ci);
            HttpHeaders responseHeaders = new HttpHeaders();
            responseHeaders.add("Location", ci.getDestination());
            return new ResponseEntity<>(null, responseHeaders, HttpStatus.FOUND);
        }
        // Login requires an existing customer record for the MAC; a new device must have been
        // registered by an earlier step.
        Customer cust = customerManager.findByMac(ci.getMac());
        if (cust == null)
            throw new ResponseException("Доступ запрещён, учётная запись вашего устройства не найдена", ci, false);
        // Every login refreshes the customer's port, client id, last use time and language, then
        // persists the record.
        cust.setPortId(ci.getApMac());
        if (ci.getClientId() != null && ci.getClientId().length() > 0)
            cust.setClientId(ci.getClientId());
        cust.setLastUseDate(System.currentTimeMillis());
        if (ci.getLang() != null)
            cust.setLang(ci.getLang());
        customerManager.update(cust);
        counterManager.countEvent(CounterType.SESSION_REDIRECT, ci.getSite());
        cemManager.create(new CustomerEvent(ci.getMac(), ci.getPhone(), System.currentTimeMillis(), NotificationType.FIFA_5320, ci.getSite()));

        // The test domain stops short of the access server. It shows a confirmation page that
        // refreshes to /cp/testform after 120 seconds.
        if ("wnamtestdomain".equals(ci.getDomain())) {
            cic.put(ci);
            return generateResponse("Тестовый запрос успешно привёл к выходу абонента "
                    + cust.getMac() + " (" + cust.getPhone() + ") "
                    + "на сервер доступа типа " + ci.getServerVendor()
                    + " с целевой ссылкой редиректа " + ci.getDst(),
                    "/cp/testform", 120);
        }
        // A null result from the vendor service means the login did not go through, and it is
        // reported as retryable.
        ResponseEntity<byte[]> ret = vendorService.getLoginService(ci.getServerVendor()).login(cust, ci, captiveportal_pass);
        if (ret == null)
            throw new ResponseException("Ошибка обработки запроса авторизации, попробуйте ещё раз", true);
        // After a login call the connection is marked running and its advertisement counter
        // restarts at 1, so a later visit only redirects.
        ci.setPhase(ConnectionInfo.Phase.RUN).setAdvCurr(1);
        cic.put(ci);
        // The two success markers are compared by identity. Any other response object is
        // vendor-specific and is returned unchanged.
        if (ret == LoginService.SUCCESS_LOGIN_AT_NAS || ret == LoginService.SUCCESS_REDIRECT) {
            if (sync_coa_login) {
                HttpHeaders responseHeaders = new HttpHeaders();
                responseHeaders.add("Location", ci.getDst());
                return new ResponseEntity<>(null, responseHeaders, HttpStatus.FOUND);
            } else if (Utils.isData(ci.getFormCountdown())) {
                WnamProperties replacement = new WnamProperties();
                replacement.put("$(dst)", ci.getDst());
                try
                {
                    return returnPage(ci.getFormCountdown(), ci, replacement);
                } catch (Exception x)
                {
                    log.debug(x.toString(), x);
                    throw new ResponseException("Общая ошибка авторизации (loginAtNasCi, " + x.getMessage() + ")", true);
                }
            } else
                return countdown_default(ci.getDst());
        } else {
            return ret;
        }
    }

    /**
     * Site ids for advertisement targeting: the connection's site and, when an AP MAC is known, up
     * to three ancestor sites. For example, an AP at site C under B under A gives {C, B, A}. An
     * unknown site id is still included as given.
     */
    private Set<String> getAdvSiteIds(ConnectionInfo ci) {
        Set<String> site_ids = new HashSet<>(4);
        Site site = siteManager.find(ci.getSite());
        site_ids.add(site != null ? site.getId() : ci.getSite());
        // Without an AP MAC longer than one character, only the site itself is used and parents
        // are not searched.
        if (ci.getApMac() != null && ci.getApMac().length() > 1) {
            Site site1 = siteManager.find(site_ids.iterator().next());
            if (site1 != null && site1.getParent() != null) {
                site1 = siteManager.find(site1.getParent());
                if (site1 != null) {
                    site_ids.add(site1.getId());
                    if (site1.getParent() != null) {
                        site1 = siteManager.find(site1.getParent());
                        if (site1 != null) {
                            site_ids.add(site1.getId());
                            if (site1.getParent() != null) {
                                site1 = siteManager.find(site1.getParent());
                                if (site1 != null) {
                                    site_ids.add(site1.getId());
                                }
                            }
                        }
                    }
                }
            }
        }
        return site_ids;
    }

    /**
     * Built-in countdown page. An empty destination is replaced by a fixed fallback, and the meta
     * refresh follows after 2 seconds.
     */
    private ResponseEntity<byte[]> countdown_default(String dst) {
        if (dst.length() == 0)
            dst = "http://portal.example";
        String response = "<html><title>WNAM Hotspot login redirect</title><head><meta http-equiv='pragma' content='no-cache'><link href='/css/sms.css' rel='stylesheet'>"
                + "<meta http-equiv='refresh' content=\"2;URL='" + HtmlUtils.htmlEscape(dst) + "'\"></head><body style='background-color: #eee;'>" +
                "<div><img style='position: absolute; width: 300px; height: 300px; left: 50%; top: 50%; margin-left: -150px; margin-top: -150px;' src='/images/countdown-5-gray.gif'/></div></body></html>";

        HttpHeaders responseHeaders = new HttpHeaders();
        responseHeaders.setContentType(new MediaType("text", "html"));
        byte[] data = response.getBytes(StandardCharsets.UTF_8);
        responseHeaders.setContentLength(data.length);
        return new ResponseEntity<byte[]>(data, responseHeaders, HttpStatus.OK);
    }

    /**
     * Validates the request and loads its customer. On success, cri.site is set and the customer
     * is returned, or null if unknown. Each rejected case throws a ResponseException, and the
     * false flag marks it as non-retryable.
     */
    private Customer checkAuthRequestParameters(CpRequestItem cri) throws ResponseException {
        if (cri.username == null || cri.vendor == null) {
            throw new ResponseException("Ошибка обработки запроса auth", true);
        }
        // The device is registered, and the customer looked up by upper-cased username, before the
        // site checks. So even rejected requests leave that record.
        mobileDeviceManager.add(cri.username, cri.site_id, NotificationType.REDIRECT);
        Customer cust = customerHandler.findNotBlocked(cri.username.toUpperCase());
        // When the flag from init is set, a customer with the "rc_" login prefix and the "WL" code
        // is checked with the external service. If checkActive returns true, that customer's
        // validation is reset and persisted, and access is refused.
        if (is_roscongress && cust != null && Utils.isData(cust.getLogin()) && cust.getLogin().startsWith("rc_")
                && "WL".equals(cust.getSmsCode()) && roscongressService.checkActive(cust.getAdLogin(), cust.getPassword())) {
            cust.setSmsCode("");
            cust.setLastValidateDate(-1);
            cust.addLogEntry(CustomerLogEvent.CustomerLogEventType.RESET, cri.site_id, "checkActive!=1");
            customerManager.update(cust);
            throw new ResponseException("Доступ запрещен организатором. Обратитесь на стойку информации. Access denied by organizer. Contact the information desk.", true);
        }
        // A missing IP, or an IP string of exactly five characters, is refused.
        if (cri.ip == null || cri.ip.length() == 5) {
            throw new ResponseException("Получить доступ таким способом нельзя!", false);
        }
        if (cri.lang != null && cri.lang.length() > 2) {
            cri.lang = cri.lang.substring(0, 2);
        }
        // Site resolution is done before the enabled checks, because both of them need cri.site.
        findSite(cri);
        if (cri.site == null)
            throw new ResponseException(String.format(ACCESS_FROM_UNKNOWN_SITE, cri.ip), false);
        if (!cri.site.isEnabled())
            throw new ResponseException(SITE_TEMPORARY_UNAVAILABLE, false);
        // An AP known to the system but disabled blocks access; an AP that is not known does not.
        if (cri.ap_identity != null) {
            WirelessAccessPoint wap = wapManager.findByMac(Utils.macAddressNormalize(cri.ap_identity).toUpperCase());
            if(wap!=null && !wap.isEnabled()) {
                throw new ResponseException(SERVICE_AP_DISABLED, false);
            }
        }
        siteManager.updateLastUsed(cri.site.getId());

        notificationService.put(new Notification(NotificationType.REDIRECT, cri.username, cri.ip, cri.ap_identity, cri.site.getId()));
        // For this vendor value, the site's access server must exist, be of the matching type and
        // be enabled.
        if (cri.vendor == AccessServer.Vendor.ISG) {
            AccessServer as = accessServerManager.find(cri.site.getAccess_server());
            if (as == null || !as.getType().equals("ISG") || !as.isEnabled()) {
                throw new ResponseException("На этой площадке не разрешен доступ через BRAS", false);
            }
        }
        // A customer not found locally is imported from the common base, saved and recorded as an
        // import event.
        if (cust == null) {
            cust = commonbaseService.findCustomer(cri.username);
            if (cust != null) {
                customerManager.create(cust);
                cemManager.create(new CustomerEvent(cri.username, cust.getPhone(), System.currentTimeMillis(), NotificationType.FIFA_60001, cri.site.getId()));
                log.debug("Import customer record MAC=" + cust.getMac() + ", phone=" + cust.getPhone() + ", from the remote system='" + cust.getRemotesystem() + "'");
            }
        }
        return cust;
    }

    /**
     * Builds the space-separated key=value string that goes into the "pay" cookie, for example
     * "mac=AA:BB:… ip=… known=true identified=false …". Optional fields are omitted when their
     * source is empty.
     */
    private StringBuilder getExtParams(Site site, Customer cust, ConnectionInfo ci) {
        StringBuilder data = new StringBuilder();
        data.append("mac=").append(ci.getMac().toUpperCase());
        data.append(" ip=").append(ci.getIp());
        if (ci.getApMac() != null)
            data.append(" ap_mac=").append(ci.getApMac().toUpperCase());
        data.append(" server_type=").append(ci.getServerVendor());
        data.append(" url=").append(ci.getDst());
        data.append(" server=").append(ci.getServer());
        data.append(" site_id=").append(ci.getSite());
        if (Utils.isData(ci.getSsid()))
            data.append(" ssid=").append(ci.getSsid());
        if (site != null)
            try {
                // The site address is URL-encoded so spaces in it cannot break the space-separated
                // format.
                data.append(" site_name=").append(URLEncoder.encode(site.getAddress(), "UTF-8"));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        data.append(" known=").append(cust != null);
        data.append(" identified=").append(cust != null && cust.getLastValidateDate() > 0);
        if (cust != null) {
            data.append(" create_time=").append(cust.getCreateDate());
            data.append(" identified_time=").append(cust.getLastValidateDate());
            // The SMS validity comes from the site's settings, or from the global ones when the
            // site has none.
            AuthParams ap = site != null ? siteManager.getAuthParams(site) : null;
            if (ap == null)
                ap = settingsManager.find().getAuthParams();
            int val = Utils.parseInt(ap.getSmsValidity());
            // A validity of 0 is treated as 9999, so identity_expired is computed against a long
            // period rather than zero.
            if (val == 0)
                val = 9999;
            data.append(" identity_expired=").append(cust.needRevalidateSms(val));
        }
        if (ci.getPhone() != null)
            data.append(" phone=").append(ci.getPhone());
        data.append(" key=").append(ci.getKey());
        data.append(" minibrowser=").append(ci.isMinibrowser());
        if (ci.getLang() != null)
            data.append(" lang=").append(ci.getLang());
        return data;
    }

    /**
     * Limits apply only when limit settings exist and the customer is unknown or not VIP. A
     * non-null message from applySessionLimits means the customer is over a limit.
     */
    private ResponseEntity<byte[]> generateLimitResponse(LimitParams lp, Customer cust, ConnectionInfo ci) throws ResponseException {
        if (lp != null && (cust == null || !cust.isNoad())) {
            String sl = customerManager.applySessionLimits(lp, cust, false);
            if (sl != null)
                return generateLimitResponse(ci, sl, lp);
        }
        return null;
    }

    /*** Возвращает генерируемую страницу ошибки,
     * когда превышен лимит доступа
     * @param ci      Данные текущего соединения
     * @param message Текст сообщения
     * @param lp      Параметры лимитов площадки
     * @return Готовый к отображению ответ сервера
     * @throws ResponseException Если для блокировки не задан ни URL, ни форма
     */
    ResponseEntity<byte[]> generateLimitResponse(
            ConnectionInfo ci,
            String message,
            LimitParams lp) throws ResponseException {
        // Only the BLOCK action with a non-empty URL or form name produces a page. Every other
        // combination reaches the exception below, which carries the connection.
        log.debug("Customer mac={} limited due to: {}", ci.getMac(), message);
        if ("BLOCK".equals(lp.getActionOver())) {
            if (LimitParams.Method.URL.equals(lp.getMethod())) {
                // The URL variant shows the message and forwards to the URL after 5 seconds.
                if (!"".equals(lp.getRedirectURL()))
                    return generateResponse("Доступ запрещён из-за превышения лимита: " + message,
                            lp.getRedirectURL(), 5);
            } else if (LimitParams.Method.FORM.equals(lp.getMethod())) {
                if (!"".equals(lp.getFormName())) {
                    WnamProperties replacement = new WnamProperties();
                    if (!"".equals(lp.getRedirectURL())) {
                        replacement.put("$(dst)", lp.getRedirectURL());
                    }
                    replacement.put("$(error)", message);
                    return returnPage(lp.getFormName(), ci, replacement);
                }
            }
        }
        throw new ResponseException("Доступ запрещён из-за превышения лимита: " + message, ci, false);
    }

    /**
     * True when the portal can be skipped: always for VIP customers. It is also true for customers
     * still within SMS validity who had a session end recently, when transparent next-session is
     * enabled.
     */
    private boolean canLoginAtNas(Customer cust, CpRequestItem cri, LimitParams lp, String smsValidity) {
        if (cust == null)
            return false;
        if (cust.isNoad()) {
            log.debug("processAuthRequest VIP " + cri.vendor.name() + ": username=" + cri.username + ", ip=" + cri.ip +
                    ", server=" + cri.server + ", site_id=" + cri.site.getId() +
                    (cri.domain != null ? ", domain_id=" + cri.domain : "") + ", dst='" + cri.dst + "'");
            return true;
        }
        if (lp.isCheckNextSessionTransparent() && !cust.needRevalidateSms(Utils.parseInt(smsValidity))) {
            // The delay is configured in minutes. For example, 10 gives a lookback of 600 seconds,
            // counted for this site only unless any site is allowed.
            int back = lp.getNextSessionDelay() * 60;
            long rs = sessionManager.countRecentEndBySite(cri.username,
                    System.currentTimeMillis(), back,
                    lp.isNextSessionAnySite() ? null : cri.site.getId());
            if (rs > 0) {
                log.debug("processAuthRequest transparent next session username=" + cri.username + ", ip=" + cri.ip + ", back=" + back + " s., counter=" + rs);
                return true;
            }
        }
        return false;
    }

    /**
     * Default placeholder set for the authentication forms. Values that are unknown at this point,
     * such as phone, code and errors, are set to empty strings so the raw placeholders never reach
     * the page.
     */
    private WnamProperties createReplacement(CpRequestItem cri, LimitParams lp) {
        final WnamProperties replacement = new WnamProperties();
        replacement.put("$(username)", cri.username);
        replacement.put("$(password)", captiveportal_pass);
        replacement.put("$(ip)", cri.ip);
        // The username here is the device MAC, so both placeholders carry the same value.
        replacement.put("$(mac)", cri.username);
        replacement.put("$(dst)", cri.dst != null ? cri.dst : default_redirect_url);
        replacement.put("$(server-address)", cri.server);
        replacement.put("$(server-name)", cri.vendor.name() + "/" + cri.server_identity);
        replacement.put("$(phone)", "");
        replacement.put("$(smscode)", "");
        replacement.put("$(site-id)", cri.site.getId());
        replacement.put("$(domain-id)", cri.domain != null ? cri.domain : "");
        replacement.put("$(client-id)", cri.client_identity != null ? cri.client_identity : "");
        replacement.put("$(type)", cri.vendor.name());
        if (cri.ap_identity != null)
            replacement.put("$(ap-id)", cri.ap_identity);
        replacement.put("$(minibrowser)", Boolean.toString(cri.minibrowser));
        replacement.put("cookie", cri.key);
        // The share of the site's SMS batch still available, formatted with two decimals. For
        // example, 25 left of 100 gives "0.25".
        if (lp != null && lp.isCheckSmsSiteBatchLimit() && lp.getSmsSiteBatchLimit() > 0) {
            float j = (float) cri.site.getSmsSiteBatchLimitLeft() / lp.getSmsSiteBatchLimit();
            log.debug("sms-left: {} {}", cri.site.getSmsSiteBatchLimitLeft(), lp.getSmsSiteBatchLimit());
            replacement.put("$(sms-left)", String.format("%.2f", j));
        }
        replacement.put("$(error)", "");
        replacement.put("$(voucher-error)", "");
        // The voucher format and its length let the form validate input. For example, a
        // 7-character format gives "$(voucher-length)" = "7".
        String vf = settingsManager.find().getVoucherFormat();
        if (vf != null) {
            replacement.put("$(voucher-format)", vf);
            replacement.put("$(voucher-length)", vf.length() + "");
        }
        return replacement;
    }

    /**
     * Resolves the site in a fixed order and stops at the first match: explicit site id, AP MAC,
     * SSID, external access-server id, then client IP.
     */
    private void findSite(CpRequestItem cri) {
        if (!StringUtils.isEmpty(cri.site_id))
            cri.site = siteManager.find(cri.site_id);
        // Если site_id не задан или не найден, площадка ищется по MAC точки доступа,
        // SSID, внешнему идентификатору сервера доступа и, наконец, по IP
        if (cri.site == null) {
            if (cri.ap_identity != null)
                cri.site = siteManager.findByMac(Utils.macAddressNormalize(cri.ap_identity));
            if (cri.site == null) {
                if (!StringUtils.isEmpty(cri.ssid))
                    cri.site = siteManager.findBySsid(cri.ssid);
                if (cri.site == null) {
                    if (cri.server_identity2 != null) {
                        cri.site = siteManager.findByAsExtId(null, cri.server_identity2, cri.ip);
                    }
                    if (cri.site == null && cri.ip != null)
                        cri.site = siteManager.findByIp(cri.ip);
                }
            }
        }
    }


    /**
     * Applies the site's authentication method. It returns the method's form or an advertisement
     * when the customer must still authenticate or is shown ads, and null when the caller should
     * continue with the redirect rules.
     */
    ResponseEntity<byte[]> processAuthRequesByMethod(final ConnectionInfo ci, final WnamProperties replacement, final AuthParams ap, final String ua) throws ResponseException {
        Customer cust = customerManager.findByMac(ci.getUsername().toUpperCase());
        switch (ap.getMethod()) {
            case SMS:
            case SMSRECV:
            case CALL:
            case CALLRECV:
            case MOBILEID:
            case VOUCHER:
                // The SMS, call, mobile and voucher methods require a form when any of these
                // holds: the customer is new or never used, needs SMS revalidation, fails the
                // voucher scope check, or the site always asks for a number.
                if (cust == null || cust.getLastUseDate() == 0
                        || cust.needRevalidateSms(Utils.parseInt(ap.getSmsValidity()))
                        || voucherHandler.checkVoucherValidityScope(cust, ci.getSite()) || ap.isReqNumber()) {
                    // Customers with the "MAN" code skip the form. Any other customer, or a new
                    // one, gets the form.
                    if (cust == null || !"MAN".equals(cust.getSmsCode())) {
                        updatePropertiesWithSizeFormat(replacement, ap);

                        replacement.put("$(soc_esia)", "/cp/esia");
                        // A pending SMS request for this device prefills the phone and counts
                        // another attempt. The code is put into the page only for test providers
                        // or an already confirmed request, but it is always recorded on the
                        // connection.
                        SmsRequestItem existing_req = sms_cache.findByMac(ci.getUsername());
                        if (existing_req != null) {
                            replacement.put("$(phone)", existing_req.getPhone());
                            ci.setPhone(existing_req.getPhone());

                            existing_req.incAttempts();
                            if (Utils.isData(existing_req.getSmscode())) {
                                if (ap.getSmsProvider() == SmsProviders.TEST || ap.getCallProvider() == CallProviders.TEST || existing_req.getSmsStat().isConfirmed())
                                    replacement.put("$(smscode)", existing_req.getSmscode());
                                ci.setCode(existing_req.getSmscode());
                            }
                            logManager.add(log, ci.getMac(), ci.getIp(), ci.getPhone(), ci.getSite(), "captive portal clicked 'cp' while SMS req exist: code=" + existing_req.getSmscode() + ", retry attempts=" + existing_req.getAttempts() + (existing_req.getSmsStat().isConfirmed() ? " (confirmed)" : ""));
                        }
                        // An expired validation is cleared and stored, with the validate date set
                        // to -1, so the customer must verify again.
                        if (cust != null && cust.needRevalidateSms(Utils.parseInt(ap.getSmsValidity()))
                                && cust.getSmsCode() != null) {
                            // The SMS code has expired, clear it.
                            cust.setSmsCode("");
                            cust.setLastValidateDate(-1);
                            customerManager.update(cust);
                        }
                        // With the pool call provider, the client is given a number to call. When
                        // the pool is exhausted, a retryable error asks the client to wait.
                        if (ap.getMethod() == AccessMethod.CALLRECV && ap.getCallProvider() == CallProviders.ASTERISKPOOL) {
                            String phone = callerid_pool.next(ci.getMac(), ci.getIp(), ci.getSite());
                            if (phone == null)
                                throw new ResponseException("Все доступные номера для авторизации заняты, попробуйте через минуту", true);
                            replacement.setProperty("$(called)", phone);
                            ci.setCalled(phone);
                        }
                        // When advertising is enabled and an ad is available, it is shown before
                        // the form. A pending SMS request that is already confirmed creates the
                        // customer and bumps the cluster-wide counter; a null result means the
                        // user limit was hit.
                        if (ap.isAdvEnabled()) {
                            ResponseEntity<byte[]> adv = nextAdvertisementCp(ci, getAdvSiteIds(ci), replacement);
                            if (adv != null) {
                                if (existing_req != null && existing_req.getSmsStat().isConfirmed()) {
                                    sms_verified.incrementAndGet();
                                    cust = customerHandler.addCustomer(ci.getUsername(), ci.getIp(), existing_req.getPhone(),
                                            existing_req.getSmscode(), ci.getEmail(), ci.getFio(), ci.getServer(), ua, ci.getLang(), ap.isSetNoAd(), ci.getSite());
                                    if (cust == null) {
                                        throw new ResponseException("Доступ запрещён из-за превышения лимита на число пользователей в системе", false);
                                    }
                                }
                                cic.put(ci.incAdvCurr());
                                return adv;
                            }
                        }
                        log.debug("captive portal redirected to " + ap.getMethod() + " page, username=" + ci.getUsername() +
                                ", cust=" + (cust == null ? "new" : cust.getLogin()) + ", form='" + ci.getFormSms() + "'");
                        return returnPage(ci.getFormSms(), ci, replacement);
                    } else {
                        log.debug("skip " + ap.getMethod() + " for manually pre-created user with phone=" + cust.getPhone() + ", type=" + cust.getSmsCode());
                        // For pre-created customers, the User-Agent is appended only when a note
                        // already exists, abbreviated to at most 256 characters.
                        if (cust.getNote() != null && !"".equals(cust.getNote())) {
                            cust.setNote(cust.getNote() + "\n" + StringUtils.abbreviate("User-Agent: " + ua, 256));
                            customerManager.update(cust);
                        }
                    }
                }
                // cust is non-null here, because a null customer always returns from the form
                // branch above.
                if (cust.getPhone() != null) {
                    replacement.put("$(phone)", cust.getPhone());
                }
                break;
            // Transparent access silently creates a customer on first sight, tagged with "AP_"
            // plus the AP MAC. Null means the user limit was reached.
            case TRANSPARENT:
                if (cust == null) {
                    cust = customerHandler.createCustomer(ci.getUsername(), ci.getIp(), "", "", null, null, "AP_" + ci.getApMac(), ua, ci.getLang(), ap.isSetNoAd(), ci.getSite());
                    if(cust==null) throw new ResponseException("Доступ запрещён из-за превышения лимита на число пользователей в системе", false);
                }
                replacement.setProperty("$(size)", "4");
                break;
            case SHELTER:
            case EDELWEISS:
            case ONECHOTEL:
                // These methods also treat a validate date of -1, set after a reset, as requiring
                // the form again.
                if (cust == null || cust.getLastUseDate() == 0 || cust.getLastValidateDate() == -1 || cust.needRevalidateSms(Utils.parseInt(ap.getSmsValidity()))) {
                    log.debug("captive portal redirected to " + ap.getMethod() + " page, username=" + ci.getUsername() +
                            ", cust=" + (cust == null ? "new" : cust.getLogin()) + ", form='" + ci.getFormSms() + "'");
                    return returnPage(ci.getFormSms(), ci, replacement);
                }
                break;
            case LOGIN:
                if (cust == null || cust.getLastUseDate() == 0 || cust.needRevalidateSms(Utils.parseInt(ap.getSmsValidity()))) {
                    String dn = ap.getDomainName();
                    if (dn == null || dn.length() == 0)
                        dn = "<none>";
                    log.debug("captive portal redirected to LOGIN page, username=" + ci.getUsername() +
                            ", cust=" + (cust == null ? "new" : cust.getLogin()) + ", form='" + ci.getFormSms() + "', domain=" + dn);
                    return returnPage(ci.getFormSms(), ci, replacement);
                }
                break;
            // Both phases render the current SMS form and differ only in the log line.
            case COMPLEX:
                if (cust == null || cust.getLastUseDate() == 0 || cust.needRevalidateSms(Utils.parseInt(ap.getSmsValidity()))) {
                    if (ci.getPhase() == ConnectionInfo.Phase.COMPLEX_SELECTED) {
                        log.debug("captive portal redirected to COMPLEX selected method page, username=" + ci.getUsername() +
                                ", cust=" + (cust == null ? "new" : cust.getLogin()) + ", form='" + ci.getFormSms() + "'");
                        return returnPage(ci.getFormSms(), ci, replacement);
                    } else {
                        log.debug("captive portal redirected to COMPLEX method page, username=" + ci.getUsername() +
                                ", cust=" + (cust == null ? "new" : cust.getLogin()) + ", form='" + ci.getFormSms() + "'");
                        return returnPage(ci.getFormSms(), ci, replacement);
                    }
                }
                break;
            default:
                // ничего не делаем
        }
        // Authenticated clients may still get an advertisement. Otherwise null lets
        // processAuthRequest apply the redirect method.
        if (ap.isAdvEnabled()) {
            ResponseEntity<byte[]> adv = nextAdvertisementCp(ci, getAdvSiteIds(ci), replacement);
            if (adv != null) {
                cic.put(ci.incAdvCurr());
                return adv;
            }
        }
        return null;
    }

    /**
     * Writes the code length and a sample digit mask for the form. For example, length 4 gives
     * "$(size)" = "4" and "$(size-format)" = "1234". A length outside 3 to 6 gives an empty mask.
     * It returns 0 without touching replacement when ap is null.
     */
    int updatePropertiesWithSizeFormat(final Properties replacement, final AuthParams ap) {
        if (ap == null)
            return 0;
        final int sms_len = Utils.parseInt(ap.getSmsLength());
        replacement.put("$(size)", sms_len + "");
        String s_f = "";
        if (sms_len <= 6 && sms_len >= 3)
            s_f = "123456".substring(0, sms_len);
        replacement.put("$(size-format)", s_f);
        return sms_len;
    }

    /**
     * Fills the social-login links for the site's page. A service with no authorization URL gets
     * "#" so the link stays inert, and the contact fields default to empty strings.
     */
    private void fillSocnetProperties(ConnectionInfo ci, WnamProperties replacement) {
        Site site = siteManager.find(ci.getSite());
        String tmp = socnetFactory.getSocnetService(SocnetType.FB).getAuthUrl(site);
        replacement.setProperty("$(soc_fb)", tmp != null ? tmp : "#");
        tmp = socnetFactory.getSocnetService(SocnetType.OK).getAuthUrl(site);
        replacement.setProperty("$(soc_ok)", tmp != null ? tmp : "#");
        tmp = socnetFactory.getSocnetService(SocnetType.VK).getAuthUrl(site);
        replacement.setProperty("$(soc_vk)", tmp != null ? tmp : "#");

        tmp = socnetFactory.getSocnetService(SocnetType.INSTAGRAM).getAuthUrl(site);
        replacement.setProperty("$(soc_in)", tmp != null ? tmp : "#");
        replacement.setProperty("$(like_url)", "");

        replacement.setProperty("$(email)", ci.getEmail() != null ? ci.getEmail() : "");
        replacement.setProperty("$(fio)", ci.getFio()  != null ? ci.getFio(): "");

        tmp = socnetFactory.getSocnetService(SocnetType.GOOGLE).getAuthUrl(site);
        replacement.setProperty("$(soc_google)", tmp != null ? tmp : "#");
    }
}
