/*
 * Holds the shared report-controller logic. It reads chart styling from application parameters
 * once at startup. It resolves which sites and client ids the current user may see. It turns a
 * report's preset period or typed dates into start and end Dates. Every period setter then calls
 * checkReportTimeDeep, which rejects ranges longer than a site owner's or client manager's limit.
 * Subclasses call setReportPeriod first and then query with the dates it stored on the report.
 */
package com.pelvora.wnam.web.reports;

import com.pelvora.wnam.Site;
import com.pelvora.wnam.WebInterfaceUser;
import com.pelvora.wnam.documents.BClient;
import com.pelvora.wnam.documents.Units;
import com.pelvora.wnam.exceptions.WnamException;
import com.pelvora.wnam.manager.AppParameterManager;
import com.pelvora.wnam.manager.BClientManager;
import com.pelvora.wnam.manager.SiteManager;
import com.pelvora.wnam.reports.PeriodReport;
import com.pelvora.wnam.services.ReportService;
import com.pelvora.wnam.services.security.SecurityUtils;
import com.pelvora.wnam.utils.DateUtils;
import com.pelvora.wnam.utils.Utils;
import com.pelvora.wnam.web.BaseController;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Stroke;
import java.text.ParseException;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.Set;

import javax.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Autowired;

public abstract class BaseReportController extends BaseController {

    @Autowired
    protected SiteManager siteManager;
    @Autowired
    protected ReportService reportService;
    @Autowired
    private BClientManager clientManager;
    @Autowired
    protected AppParameterManager environment;


    /**
     * These are read only in init. The colours and strokes are package-private and filled once per
     * controller bean.
     */
    Color plot_color1;
    Color plot_color2;
    Color plot_color3;

    Stroke plot_stroke1;
    Stroke plot_stroke2;
    Stroke plot_stroke3;

    protected int plot_chart_x;
    protected int plot_chart_y;

    /**
     * Each parameter has its own try block, so one bad value falls back alone. Colours are parsed
     * as hex RGB, so "f5a35b" becomes 0xF5A35B, and any parse failure gives black. Stroke widths
     * are parsed as decimals with a width of 2 as the fallback. Chart sizes are not wrapped in a
     * try block.
     */
    @PostConstruct
    public void init() {
        // допустимо менять стили графика
        try {
            plot_color1 = new Color(Integer.parseInt(environment.getProperty("plot_color1", "f5a35b"), 16));
        } catch (Exception x) {
            plot_color1 = Color.black;
        }

        try {
            plot_color2 = new Color(Integer.parseInt(environment.getProperty("plot_color2", "8fbde0"), 16));
        } catch (Exception x) {
            plot_color2 = Color.black;
        }

        try {
            plot_color3 = new Color(Integer.parseInt(environment.getProperty("plot_color3", "8fe097"), 16));
        } catch (Exception x) {
            plot_color3 = Color.black;
        }

        try {
            plot_stroke1 = new BasicStroke((float) Utils.parseDouble(environment.getProperty("plot_stroke1", "2.0")));
        } catch (Exception x) {
            plot_stroke1 = new BasicStroke(2f);
        }

        try {
            plot_stroke2 = new BasicStroke((float) Utils.parseDouble(environment.getProperty("plot_stroke2", "2.0")));
        } catch (Exception x) {
            plot_stroke2 = new BasicStroke(2f);
        }

        try {
            plot_stroke3 = new BasicStroke((float) Utils.parseDouble(environment.getProperty("plot_stroke3", "2.0")));
        } catch (Exception x) {
            plot_stroke3 = new BasicStroke(2f);
        }

        plot_chart_x = Utils.parseInt(environment.getProperty("plot_chart_x", "1200"));
        plot_chart_y = Utils.parseInt(environment.getProperty("plot_chart_y", "650"));
    }

    // According to permission
    Collection<String> getSelectedSites(String siteId) {
        // sites for filter
        Collection<String> filteredSites = sitesByUser();

        // A null from sitesByUser means there is no restriction. With no id or "0" the null is
        // passed on to mean all sites. Otherwise a one-element set holds the requested id.
        if (filteredSites == null) {
            if (siteId == null || "0".equals(siteId)) return filteredSites;
            filteredSites = new LinkedHashSet<>(1);
            filteredSites.add(siteId);
            return filteredSites;
        }

        // "0" selects every permitted site.
        if ("0".equals(siteId)) return filteredSites;

        // The collection from sitesByUser is narrowed in place. A requested site outside it leaves
        // the collection empty, so callers get no sites rather than an exception.
        if (filteredSites.contains(siteId)) {
            filteredSites.clear();
            filteredSites.add(siteId);
        } else {
            // не хватает прав
            filteredSites.clear();
        }

        return filteredSites;
    }

    protected Collection<Site> getSites() {
        // Uses the client currently marked active in clientManager.
        return getSites(clientManager.getActiveClientId());
    }
    protected Collection<Site> getSites(final String bClient) {
        // The client id is widened through getClientsId, and the sites are then filtered by both
        // the principal and that set of ids.
        Set<String> bclients = clientManager.getClientsId(bClient);
        return siteManager.findAllFiltered(SecurityUtils.principal(), bclients);
    }

    protected BClient getActiveClient() {
        return clientManager.getActiveClient();
    }





    // END According to permission

    protected Collection<String> sitesByUser() {
        // Same client widening as getSites, but it returns only site ids through filterByUser.
        Set<String> bclients = clientManager.getClientsId(clientManager.getActiveClientId());
        return siteManager.filterByUser(SecurityUtils.principal(), bclients);
    }

    /**
     * Finds the first unit whose divider exceeds maxValue and steps back one, giving the largest
     * unit whose divider does not exceed it. If the dividers ascended 1, 1000 and 1000000, then
     * 5000 would pick the unit with divider 1000. This relies on Units being declared in ascending
     * divider order. If no divider is larger, the last unit is used, and if the first larger one
     * is B, B is kept.
     */
    Units calcUnit(long maxValue) {
        // поиск единицы измерения для данных
        Units calcUnit = null;
        for (Units u : Units.values()) {
            if (u.getDivider() > maxValue) {
                calcUnit = u;
                break;
            }
        }
        if (calcUnit == null) {
            calcUnit = Units.values()[Units.values().length - 1];
        } else if (calcUnit != Units.B) {
            calcUnit = Units.values()[calcUnit.ordinal() - 1];
        }
        return calcUnit;
    }

    protected void setReportPeriod(PeriodReport report) throws WnamException {
        setReportPeriod(report, false);
    }

    protected void setReportPeriod(PeriodReport report, boolean time) throws WnamException {

        Date startTime;
        Date endTime;

        // Period 0 means a typed range. In date-only mode the end is pushed to 23:59:59 of that
        // day so the whole last day is included.
        if (report.getPeriod() == 0) {
            try {
                if (time) {
                    startTime = DateUtils.getDateTimeFormat().parse(report.getStart());
                    endTime = DateUtils.getDateTimeFormat().parse(report.getEnd());
                } else {
                    startTime = DateUtils.getDateFormat().parse(report.getStart());
                    endTime = DateUtils.getDateFormat().parse(report.getEnd());
                    Calendar endCal = Calendar.getInstance();
                    endCal.setTime(endTime);
                    endCal.set(Calendar.HOUR_OF_DAY, 23);
                    endCal.set(Calendar.MINUTE, 59);
                    endCal.set(Calendar.SECOND, 59);
                    endCal.set(Calendar.MILLISECOND, 0);
                    endTime = endCal.getTime();
                }
            } catch (ParseException e) {
                log.error(e.getMessage());
                throw new WnamException(e);
            }
        } else {
            // For periods above 24 hours the range is day-aligned. It starts at midnight of the
            // day (period − 1) hours back and ends at 23:59:59.999 today. For example, 48 at 10:30
            // on day D gives 00:00 on D−2 through the end of D.
            if (report.getPeriod() > 24) {

                startTime = new Date(System.currentTimeMillis() - report.getPeriod() * 3600000L + 3600000L);
                Calendar startCal = Calendar.getInstance();
                startCal.setTime(startTime);
                startCal.set(Calendar.HOUR_OF_DAY, 0);
                startCal.set(Calendar.MINUTE, 0);
                startCal.set(Calendar.SECOND, 0);
                startCal.set(Calendar.MILLISECOND, 0);
                startTime = startCal.getTime();

                endTime = new Date(System.currentTimeMillis());
                Calendar endCal = Calendar.getInstance();
                endCal.setTime(endTime);
                endCal.set(Calendar.HOUR_OF_DAY, 23);
                endCal.set(Calendar.MINUTE, 59);
                endCal.set(Calendar.SECOND, 59);
                endCal.set(Calendar.MILLISECOND, 999);
                endTime = endCal.getTime();

            } else {

                // Up to 24 hours the range is hour-aligned. It starts at the top of the hour
                // (period − 1) hours back and ends at the last millisecond of the current hour.
                startTime = new Date(System.currentTimeMillis() - report.getPeriod() * 3600000L + 3600000L);
                Calendar startCal = Calendar.getInstance();
                startCal.setTime(startTime);
                startCal.set(Calendar.MINUTE, 0);
                startCal.set(Calendar.SECOND, 0);
                startCal.set(Calendar.MILLISECOND, 0);
                startTime = startCal.getTime();

                endTime = new Date(System.currentTimeMillis());
                Calendar endCal = Calendar.getInstance();
                endCal.setTime(endTime);
                endCal.set(Calendar.MINUTE, 59);
                endCal.set(Calendar.SECOND, 59);
                endCal.set(Calendar.MILLISECOND, 999);
                endTime = endCal.getTime();

            }
        }
        report.setStartDate(startTime);
        report.setEndDate(endTime);

        // This must run after the dates are set, because the typed-range branch measures their
        // difference.
        checkReportTimeDeep(report);
    }

    /**
     * Only site owners and client managers with a positive limit are checked. Presets compare the
     * period in hours directly. Typed ranges use the whole hours between start and end, truncated.
     * With a limit of 168, days 1 to 7 span 167 hours and pass, while days 1 to 8 span 191 hours
     * and are rejected.
     */
    void checkReportTimeDeep(PeriodReport report) throws WnamException {
        WebInterfaceUser principal = SecurityUtils.getPrincipal();
        if (principal.getRole() == WebInterfaceUser.Role.SITEOWNER ||
                principal.getRole() == WebInterfaceUser.Role.CLIENTMANAGER) {
            if (principal.getTemplatesDeepLimit() > 0) {
                if (report.getPeriod() > 0) {
                    if (report.getPeriod() > principal.getTemplatesDeepLimit())
                        throw new WnamException("Пользователь имеет право формировать отчеты до " + getDeep(principal.getTemplatesDeepLimit()));
                } else {
                    long time = report.getEndDate().getTime() - report.getStartDate().getTime();
                    // мсек переводим в часы
                    time = time / 1000 / 3600;
                    if (time > principal.getTemplatesDeepLimit())
                        throw new WnamException("Пользователь имеет право формировать отчеты до " + getDeep(principal.getTemplatesDeepLimit()));
                }
            }
        }

    }

    private String getDeep(final int templatesDeepLimit) {
        // Limits other than these four yield an empty string, so the message ends with no
        // duration.
        switch (templatesDeepLimit) {
            case 24:
                return "1 суток";
            case 168:
                return "1 недели";
            case 744:
                return "1 месяца";
            case 744 * 3:
                return "3 месяцев";
            default:
                return "";
        }
    }

    /**
     * Unlike setReportPeriod, there is no alignment. Typed dates stay at midnight with no
     * end-of-day extension, and presets run exactly period hours back from now. The initial new
     * Date() values are replaced on every path that returns.
     */
    void setReportPeriodExact(PeriodReport report) throws WnamException {
        Date startTime = new Date();
        Date endTime = new Date();
        if (report.getPeriod() == 0) {
            try {
                startTime = DateUtils.getDateFormat().parse(report.getStart());
                endTime = DateUtils.getDateFormat().parse(report.getEnd());
            } catch (ParseException e) {
                log.error(e.getMessage());
                throw new WnamException(e);
            }
        } else {
            endTime = new Date(System.currentTimeMillis());
            startTime = new Date(System.currentTimeMillis() - report.getPeriod() * 3600000L);
        }
        report.setStartDate(startTime);
        report.setEndDate(endTime);

        checkReportTimeDeep(report);
    }

    void checkLoadPermission(WebInterfaceUser principal) throws WnamException {
        // Throws ACCESS_DENIED unless the user has the data-upload flag.
        if (!principal.isCanUploadData()) {
            throw new WnamException(WnamException.ACCESS_DENIED);
        }
    }

}
