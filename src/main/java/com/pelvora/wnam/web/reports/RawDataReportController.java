/*
 * Serves the raw-data report in three ways: a page that hands the view the user's sites, active
 * client and a default report, a CSV download of customer or session rows, and an upload of a MAC
 * list to the user's Yandex segment. Both export paths first check the user's role and upload
 * permission. They then narrow the requested report type by permission ordinal and get the set of
 * sites the user may see from getSites. The Yandex path needs a token first: getToken redirects to
 * the authorization URL, and yandexAuth stores the token that comes back. saveToYandex refreshes
 * an expired token, builds the MAC list, then creates or modifies the user's stored segment.
 */
package com.pelvora.wnam.web.reports;

import com.pelvora.wnam.Customer;
import com.pelvora.wnam.Session;
import com.pelvora.wnam.Site;
import com.pelvora.wnam.WebInterfaceUser;
import com.pelvora.wnam.documents.BaseDocument;
import com.pelvora.wnam.documents.UserDataUploadPermission;
import com.pelvora.wnam.exceptions.WnamException;
import com.pelvora.wnam.manager.CustomerManager;
import com.pelvora.wnam.manager.WebInterfaceUserManager;
import com.pelvora.wnam.manager.sessions.SessionReportManager;
import com.pelvora.wnam.reports.TrafficReport;
import com.pelvora.wnam.services.OuiService;
import com.pelvora.wnam.services.socnet.ya.Segment;
import com.pelvora.wnam.services.socnet.ya.YaToken;
import com.pelvora.wnam.services.socnet.ya.YandexService;
import com.pelvora.wnam.utils.Utils;

import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.ui.ModelMap;
import org.springframework.util.StringUtils;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * Контроллер для работы с отчетом по сырым данным
 *
 */
@Controller
@RequestMapping(value = {"/wnam", "/lk"})
public class RawDataReportController extends BaseReportController {

    // Report type codes read from the request. MAC, MACPHONE and MACALL share the "MAC" prefix,
    // which both builders test with startsWith to choose the per-customer branch; SESS chooses the
    // per-session branch.
    private static final String MACALL = "MACALL";
    private static final String MACPHONE = "MACPHONE";
    private static final String MAC = "MAC";
    private static final String SESS = "SESS";

    @Autowired
    private SessionReportManager sessionManager;

    @Autowired
    private CustomerManager customerManager;

    @Autowired
    private OuiService ouiService;

    @Autowired
    private YandexService yandexService;

    @Autowired
    private WebInterfaceUserManager userManager;


    /**
     * Страница отчета по сырым данным
     */
    @RequestMapping(method = RequestMethod.GET, value = "/rep_rawdata")
    public String rawdataReport(ModelMap model) throws WnamException {
        WebInterfaceUser user = getWebInterfaceUser();
        TrafficReport report = new TrafficReport();
        report.setPeriod(744);

        model.addAttribute("sites", getSites());
        model.addAttribute("bclient", getActiveClient());
        model.addAttribute("report", report);

        // Admins and any other role get the ALL ordinal. Client managers and site owners get the
        // ordinal of their own permission, or 0 when none is set. The view receives it as a plain
        // int.
        int dataUploadPermission = UserDataUploadPermission.ALL.ordinal();

        if (user.getRole() == WebInterfaceUser.Role.CLIENTMANAGER || user.getRole() == WebInterfaceUser.Role.SITEOWNER) {
            dataUploadPermission = user.getDataUploadPermission() != null ? user.getDataUploadPermission().ordinal() : 0;
        }

        model.addAttribute("dataUploadPermission", dataUploadPermission);

        return "rep_rawdata";
    }

    @RequestMapping(method = RequestMethod.GET, value = "/rep_rawdata/csv")
    public void downloadRawdataReport(HttpServletRequest request, HttpServletResponse response, @ModelAttribute TrafficReport report) throws Exception {
        WebInterfaceUser user = getWebInterfaceUser();

        // Admins export with ALL. Client managers and site owners need a non-null permission other
        // than DENY. Every other role is refused before any data is read.
        UserDataUploadPermission permission = UserDataUploadPermission.ALL;
        if (user.getRole() == WebInterfaceUser.Role.CLIENTMANAGER || user.getRole() == WebInterfaceUser.Role.SITEOWNER) {
            permission = user.getDataUploadPermission();
            if (permission == null || permission == UserDataUploadPermission.DENY) {
                throw new WnamException(WnamException.ACCESS_DENIED);
            }
        } else if (user.getRole() != WebInterfaceUser.Role.ADMIN) {
            throw new WnamException(WnamException.ACCESS_DENIED);
        }

        // getSites returns null for admins, and the builder then limits by nothing but the
        // report's own site field.
        StringBuilder sb = getCsvData(permission, request, report, getSites(report.getSite(), user));
        exportToCSV(sb, "rep_rawdata.csv", response);
    }

    // Works out the site scope for an export. Admins get null. Other users get the IDs of their
    // own sites. When a specific site is selected (not empty and not "0"), the scope shrinks to
    // that one ID if the user has it, or to an empty list if not, so the export has no customer or
    // session rows. Example: own sites {a, b}, selected "c" gives an empty list, and selected "0"
    // gives {a, b}.
    private Collection<String> getSites(String selectedSite, WebInterfaceUser user) {
        Collection<String> sites = null;
        if (!user.isAdmin()) {
            sites = getSites().stream().map(BaseDocument::getId).collect(Collectors.toSet());
            if (!StringUtils.isEmpty(selectedSite) && !"0".equals(selectedSite)) {
                if (sites.contains(selectedSite)) {
                    sites = Collections.singleton(selectedSite);
                } else {
                    sites = Collections.emptyList();
                }
            }
        }
        return sites;
    }

    @RequestMapping(method = RequestMethod.GET, value = "/rep_rawdata/yandex/token")
    public void getToken(HttpServletResponse response) throws WnamException, IOException {
        WebInterfaceUser user = getWebInterfaceUser();

        // Only a user with no stored token is sent to authorization; an existing token is used by
        // saveToYandex, which refreshes it when expired.
        if (user.getYaToken() != null) {
            throw new WnamException("Token already exists");
        }

        response.sendRedirect(yandexService.getAuthUrl(user));
    }

    @RequestMapping(method = RequestMethod.POST, value = "/rep_rawdata/yandex")
    @ResponseBody
    public void saveToYandex(RawDataReport report) throws Exception {
        WebInterfaceUser user = getWebInterfaceUser();

        // Here only admins and client managers with a permission other than DENY pass; site owners
        // and all other roles are refused.
        UserDataUploadPermission permission = UserDataUploadPermission.ALL;
        if (user.getRole() == WebInterfaceUser.Role.CLIENTMANAGER) {
            if (user.getDataUploadPermission() != null && user.getDataUploadPermission() != UserDataUploadPermission.DENY) {
                permission = user.getDataUploadPermission();
            } else {
                throw new WnamException(WnamException.ACCESS_DENIED);
            }
        } else if (user.getRole() != WebInterfaceUser.Role.ADMIN) {
            throw new WnamException(WnamException.ACCESS_DENIED);
        }

        Date now = new Date();

        YaToken yaToken = user.getYaToken();
        if (yaToken == null) {
            throw new WnamException("Token not found");
        }

        // An expired token is swapped for one from the refresh call and stored on the user before
        // the upload, so later calls begin from the new expiry.
        if (yaToken.getExpiresAt().before(now)) {
            yaToken = yandexService.refreshToken(yaToken.getSite(), yaToken.getRefreshToken());
            user.setYaToken(yaToken);
            userManager.updateToken(user);
        }

        // The payload is one colon-free MAC per line with no header, built by getMacCsv.
        StringBuilder sb = getMacCsv(permission, report, getSites(report.getSite(), user));
        exportToYandex(user, sb, yaToken);
    }

    @RequestMapping(method = RequestMethod.GET, value = "/yandex/auth")
    public String yandexAuth(@RequestParam(required = false) String state, @RequestParam(required = false) String code,
                             @RequestParam(required = false) String error, @RequestParam(value = "error_description", required = false) String errorDescription) throws Exception {
        log.debug("Request yandex code " + code);
        // The state parameter is matched to the user who began authorization; an unknown state
        // ends in access denied before the code is exchanged.
        WebInterfaceUser user = yandexService.getPrincipal(state);
        if (user == null) {
            throw new WnamException(WnamException.ACCESS_DENIED);
        }

        try {
            // An error returned by the provider is raised as an exception, so it is logged and
            // rethrown the same way as a failed token exchange.
            if (error != null) {
                throw new Exception(error + " " + errorDescription);
            }

            YaToken token = yandexService.getToken(null, code);
            user.setYaToken(token);
            userManager.updateToken(user);

            // Relative redirect from /yandex/auth back to the report page under the same prefix.
            return "redirect:../rep_rawdata";
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            throw e;
        }
    }

    // Reuses the user's stored segment if the remote segment list still holds its ID, and modifies
    // it with the new data; otherwise uploads a new segment. In both cases the resulting segment
    // is saved on the user.
    private void exportToYandex(WebInterfaceUser user, StringBuilder data, YaToken yaToken) throws Exception {
        log.info("Saving data to yandex");

        Segment segment = user.getYaSegment();
        boolean exists;
        if (segment != null) {
            exists = false;
            // If reading the remote segments throws, the error is only logged and the stored
            // segment is kept, so the code goes on to modify it. If the list comes back null,
            // exists stays false and the stored segment is dropped.
            try {
                final Segment[] segments = yandexService.readSegments(yaToken);
                if (segments != null) {
                    for (Segment s: segments) {
                        if (segment.getId().equals(s.getId())) {
                            exists = true;
                            break;
                        }
                    }
                }
                if (!exists) {
                    user.setYaSegment(null);
                    segment = null;
                }
            } catch (Exception e) {
                log.error(e.toString());
            }
        }

        if (segment == null) {
            try {
                // Failures are wrapped to say whether creating or modifying failed, and for a
                // modify, which segment ID.
                segment = yandexService.uploadSegment(data, yaToken);
            } catch (WnamException e) {
                throw new WnamException("Failed create segment. " + e.getMessage());
            }
        } else {
            try {
                segment = yandexService.modifySegment(yaToken, segment, data);
            } catch (WnamException e) {
                throw new WnamException("Failed modify segment " + segment.getId() + ". " + e.getMessage());
            }
        }

        user.setYaSegment(segment);
        userManager.updateSegment(user);
    }

    // Builds the MAC list for the segment upload. The report type is narrowed the same way as for
    // the CSV download, and any of the three MAC types gives the same list. MACs are deduplicated
    // in a HashSet after their colons are removed, so the output order is not defined.
    private StringBuilder getMacCsv(UserDataUploadPermission permission, RawDataReport report, Collection<String> sites) throws WnamException {
        setReportPeriod(report);

        String reptype = report.getReptype();

        // MACALL needs at least the ALL ordinal, or it becomes MACPHONE; MACPHONE then needs at
        // least the MAC_PHONES ordinal, or it becomes MAC. The two checks chain, so MACALL can
        // fall to MAC in a single call.
        if (MACALL.equals(reptype) && permission.ordinal() < UserDataUploadPermission.ALL.ordinal()) {
            reptype = MACPHONE;
        }

        if (MACPHONE.equals(reptype) && permission.ordinal() < UserDataUploadPermission.MAC_PHONES.ordinal()) {
            reptype = MAC;
        }

        // A null or unknown reptype reaches this check and is rejected.
        if (!MAC.equals(reptype) && !MACPHONE.equals(reptype) && !MACALL.equals(reptype) && !SESS.equals(reptype)) {
            throw new WnamException("Bad report type");
        }

        StringBuilder sb = new StringBuilder();
        Set<String> macs = new HashSet<>();
        if (reptype.startsWith("MAC")) {
            Collection<Customer> cust_sess;
            // With a null scope there is one query on the report's site field. Otherwise there is
            // one query per allowed site, and results are merged by MAC with putIfAbsent, so a
            // customer seen at several sites counts once. An empty scope yields no customers.
            if (sites == null) {
                cust_sess = sessionManager.getCustomersByDateAndSite(report.getStartDate(),
                        report.getEndDate(), report.getSite());
            } else {
                Map<String, Customer> found = new LinkedHashMap<>();
                for (String siteId : sites) {
                    for (Customer c : sessionManager.getCustomersByDateAndSite(report.getStartDate(),
                            report.getEndDate(), siteId)) {
                        found.putIfAbsent(c.getMac(), c);
                    }
                }
                cust_sess = found.values();
            }

            for (Customer cust : cust_sess) {
                macs.add(prepareMac(cust.getMac()));
            }
        } else {
            Collection<String> sessSites = sites;
            // For sessions, a null scope is narrowed to the selected site when one is given; with
            // no site selected, null is passed on.
            if (sessSites == null && !StringUtils.isEmpty(report.getSite()) && !"0".equals(report.getSite())) {
                sessSites = Collections.singleton(report.getSite());
            }
            Collection<Session> sess_list = sessionManager.findByPeriodAndSite(report.getStartDate(), report.getEndDate(), null, sessSites);

            for (Session sess : sess_list) {
                macs.add(prepareMac(sess.getMac()));
            }
        }

        // Fewer than 1000 distinct MACs aborts the upload; for example 999 throws and nothing is
        // sent.
        if(macs.size() < 1000) {
            throw new WnamException("The number of macs is less than 1000");
        }

        log.info("Load " + macs.size() + " mac addresses");

        for (String mac : macs) {
            sb.append(mac).append("\n");
        }

        return sb;
    }

    // Example: "AA:BB:CC:00:11:22" becomes "AABBCC001122".
    private String prepareMac(String mac) {
        return mac.replaceAll(":", "");
    }

    // Builds the semicolon-separated CSV for download. It writes an optional period and site line,
    // an optional column header, then one row per customer (MAC types) or per session (SESS).
    // noHeaders=true drops both header lines. numSessions=true adds a column filled from
    // getAllowed_devices.
    private StringBuilder getCsvData(UserDataUploadPermission permission, HttpServletRequest request, TrafficReport report,
                                     Collection<String> sites) throws WnamException {

        setReportPeriod(report);

        String reptype = request.getParameter("reptype");

        if (MACALL.equals(reptype) && permission.ordinal() < UserDataUploadPermission.ALL.ordinal()) {
            reptype = MACPHONE;
        }

        if (MACPHONE.equals(reptype) && permission.ordinal() < UserDataUploadPermission.MAC_PHONES.ordinal()) {
            reptype = MAC;
        }

        String numSessions = request.getParameter("numSessions");

        boolean noHeaders = Boolean.parseBoolean(request.getParameter("noHeaders"));

        if (!MAC.equals(reptype) && !MACPHONE.equals(reptype) && !MACALL.equals(reptype) && !SESS.equals(reptype)) {
            throw new WnamException("Bad report type");
        }

        // The site is looked up only for the header label; when it is not found, the label is
        // "Все".
        Site site = siteManager.find(report.getSite());
        StringBuilder sb = new StringBuilder();

        if (!noHeaders) {
            sb.append("Период")
                    .append(";").append(report.getStartPeriod())
                    .append(";").append(report.getEndPeriod())
                    .append(";Площадка;").append(site == null ? "Все" : site.getAddress())
                    .append("\n");
        }

        if (reptype.startsWith("MAC")) {

            Collection<Customer> cust_sess;
            if (sites == null) {
                cust_sess = sessionManager.getCustomersByDateAndSite(report.getStartDate(),
                        report.getEndDate(), report.getSite());
            } else {
                Map<String, Customer> found = new LinkedHashMap<>();
                for (String siteId : sites) {
                    for (Customer c : sessionManager.getCustomersByDateAndSite(report.getStartDate(),
                            report.getEndDate(), siteId)) {
                        found.putIfAbsent(c.getMac(), c);
                    }
                }
                cust_sess = found.values();
            }

            if (!noHeaders) {
                if (MAC.equals(reptype)) {
                    sb.append("МАС адрес");
                } else if (MACPHONE.equals(reptype)) {
                    sb.append("МАС адрес;Номер телефона");
                } else if(permission == UserDataUploadPermission.ALL) {
                    sb.append("МАС адрес;Номер телефона;DHCP идентификатор;Зарегистрирован;Последнее использование;Вендор;Браузер");
                }

                if (Boolean.parseBoolean(numSessions)) {
                    sb.append(";Число сессий");
                }

                sb.append("\n");
            }

            for (Customer cust : cust_sess) {
                // The DHCP client ID is printed only when Utils.isData accepts it; otherwise the
                // column is empty.
                String dhcp = "";
                if (Utils.isData(cust.getClientId())) {
                    dhcp = cust.getClientId();
                }
                switch (reptype) {
                    case MAC:
                        sb.append(cust.getMac());
                        break;
                    case MACPHONE:
                        sb.append(cust.getMac()).append(";").append(cust.getPhone());
                        break;
                    case MACALL:
                        sb.append(cust.getMac())
                                .append(";").append(cust.getPhone())
                                .append(";").append(dhcp)
                                .append(";").append(cust.getCreateDateFmt())
                                .append(";").append(cust.getLastUseDateFmt())
                                .append(";").append(ouiService.get(cust.getMac()))
                                .append(";").append(cust.getNote().replaceAll(";", ","));
                        break;
                }

                if (Boolean.parseBoolean(numSessions)) {
                    sb.append(";").append(cust.getAllowed_devices());
                }

                sb.append("\n");
            }
        } else {
            Collection<String> sessSites = sites;
            if (sessSites == null && !StringUtils.isEmpty(report.getSite()) && !"0".equals(report.getSite())) {
                sessSites = Collections.singleton(report.getSite());
            }
            Collection<Session> sess_list = sessionManager.findByPeriodAndSite(report.getStartDate(),
                    report.getEndDate(), null, sessSites);

            Map<String, String> sess_macs_phones = new HashMap<>();

            if (!noHeaders) {
                sb.append("МАС адрес;Номер телефона;Начало сессии;Конец сессии;IP адрес;Байт получено;Байт отправлено;Площадка;МАС адрес точки\n");
            }

            for (Session sess : sess_list) {
                // The site is looked up again for every session; the result is not cached.
                Site s_site = siteManager.find(sess.getSiteId());
                String smp = "***";

                // With MACS permission, the phone column is masked as "***" and no customer lookup
                // happens. Otherwise it holds the customer's phone, or the AD login if the phone
                // is null, or an empty string if no customer exists. The value is cached per MAC
                // in sess_macs_phones, so repeated sessions of one device cost a single lookup.
                if (permission != UserDataUploadPermission.MACS) {
                    smp = sess_macs_phones.get(sess.getMac());

                    if (smp == null) {
                        Customer cust = customerManager.findByMac(sess.getMac());
                        if (cust != null) {
                            smp = cust.getPhone() != null ? cust.getPhone() : cust.getAdLogin();
                        } else {
                            smp = "";
                        }
                        sess_macs_phones.put(sess.getMac(), smp);
                    }
                }

                sb.append(sess.getMac()).append(";")
                        .append(smp).append(";")
                        .append(sess.getStartTimeFmt()).append(";")
                        .append(sess.getEndTimeFmt()).append(";")
                        .append(sess.getIp()).append(";")
                        .append(sess.getReceived()).append(";")
                        .append(sess.getSent()).append(";")
                        .append((s_site != null ? s_site.getAddress() : "")).append(";")
                        .append(sess.getAp_mac() != null ? sess.getAp_mac() : "")
                        .append("\n");
            }
        }

        return sb;
    }
}
