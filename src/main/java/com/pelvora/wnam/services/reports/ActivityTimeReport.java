/*
 * Builds a traffic-by-period report for a scheduled task and emails it. sendReport resolves the
 * report's page container and stops if it is missing or flagged for moderation. It then picks
 * recipients from the task's recipient type, and for each user with a non-blank email fetches
 * time-traffic rows for that user's sites and passes them to generate. generate renders the rows
 * as an HTML table and fills it, together with a localized report type label, into the container's
 * stored page template; the result becomes the email body.
 */
package com.pelvora.wnam.services.reports;

import com.pelvora.wnam.WebInterfaceUser;
import com.pelvora.wnam.documents.Page;
import com.pelvora.wnam.documents.PageContainer;
import com.pelvora.wnam.documents.SchedulerTask;
import com.pelvora.wnam.manager.BClientManager;
import com.pelvora.wnam.manager.PageContainerManager;
import com.pelvora.wnam.manager.PageManager;
import com.pelvora.wnam.manager.SiteManager;
import com.pelvora.wnam.manager.WebInterfaceUserManager;
import com.pelvora.wnam.manager.sessions.SessionReportManager;
import com.pelvora.wnam.reports.Period;
import com.pelvora.wnam.reports.TimeTrafficInfo;
import com.pelvora.wnam.services.EmailService;
import com.pelvora.wnam.services.Messages;
import com.pelvora.wnam.services.TemplatePageService;

import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ActivityTimeReport {
    private final Logger log = LoggerFactory.getLogger(getClass());
    @Autowired 
    private SiteManager siteManager;
    @Autowired
    private SessionReportManager sessionManager;
    @Autowired
    private WebInterfaceUserManager userManager;
    @Autowired
    private PageManager pageManager; 
    @Autowired
    private TemplatePageService templatePageService; 
    @Autowired 
    private PageContainerManager pageContainerManager;
    @Autowired
    private EmailService emailService;
    @Autowired
    private BClientManager bClientManager;
    
    public void sendReport(SchedulerTask task) {
        if (task.getReport() == null) {
            return;
        }
        log.debug("sendReport for task=" + task.toString());
        final PageContainer pageContainer =  pageContainerManager.findParameters(task.getReport());
        if (pageContainer == null) {            
            log.error("Not found page container for task {}", task);
            return;
        }
        if (pageContainer.isNeedModeration()) {            
            log.error("Page container need for moderation for task {}", task);
            return;
        }
        // Both dates come from the task's period and are used unchanged for every recipient.
        final Period period = task.getDates();        
        final Date startDate = period.getStartDate();
        final Date endDate = period.getEndDate();
        Collection<WebInterfaceUser> users = null;
        // ADMIN and SITE_OWNER send to every user holding that role; any other recipient type
        // sends to the single user with the task's user id, or to nobody if that user is not
        // found.
        if (task.getRecipient() == SchedulerTask.RecipientType.ADMIN) {
            users = userManager.findByRole(WebInterfaceUser.Role.ADMIN);
        } else if (task.getRecipient() == SchedulerTask.RecipientType.SITE_OWNER) {
            users = userManager.findByRole(WebInterfaceUser.Role.SITEOWNER);
        } else {            
            final WebInterfaceUser user = userManager.find(task.getUser());
            if (user != null) {
                users = Collections.singletonList(user);
            } else {
                users = Collections.emptyList();
            }
        }
        // The language is fixed, so the template parameters and the report type label always use
        // the ru variant.
        final String lang = "ru";
        String report = null;
        for (WebInterfaceUser user: users) {
            // Users with a null or blank email are skipped before any data is queried.
            if (user.getEmail() != null && !user.getEmail().trim().isEmpty()) {                
                // A non-admin always gets a report built from their own sites. An admin reuses the
                // last generated report once one exists, so with ADMIN recipients the data is
                // queried and rendered only for the first admin who has an email.
                if (user.getRole() != WebInterfaceUser.Role.ADMIN || report == null) {
                    // Sites are filtered by the user and by the ids that bClientManager returns
                    // for the user's bclient value.
                    final Collection<String> sites = siteManager.filterByUser(user, bClientManager.getClientsId(user.getBclient()));
                    final List<TimeTrafficInfo> items = sessionManager.getTimeTraffic(startDate, endDate, "0", sites, 0l);              
                    // generate runs outside the try below, so a failure there ends the loop and
                    // later recipients get nothing.
                    report = generate(task, pageContainer, items, lang);                    
                }
                try {
                    emailService.sendEmail(user.getEmail(), pageContainer.getName(), report);
                } catch (Exception e) {                                  
                    log.error(e.getMessage());
                }
            }
        }    
    }
   
    /**
     * The table has one row per item, in list order; an empty list yields only the header. The
     * table and the label are then placed into the container's parameters under reportTable and
     * reportType before the page content is rendered.
     */
    private String generate(SchedulerTask task, PageContainer pageContainer, List<TimeTrafficInfo> items, String lang) {
        final StringBuilder sb = new StringBuilder();
        sb.append("<table class=\"table table-striped\" id=\"reportTable\">");
        sb.append("<thead>");
        sb.append("<th>Период</th>");
        sb.append("<th>Принято, Мб</th>");
        sb.append("<th>Отправлено, Мб</th>");
        sb.append("<th>Пользователей</th>");
        sb.append("<th>Сессий</th>");
        sb.append("</thead>");
        sb.append("<tbody>");
        for (TimeTrafficInfo item: items) {
            sb.append("<tr>");
            sb.append("<td>").append(item.getPeriod()).append("</td>");
            sb.append("<td>").append(item.getReceivedMb()).append("</td>");
            sb.append("<td>").append(item.getSentMb()).append("</td>");
            sb.append("<td>").append(item.getUsers()).append("</td>");
            sb.append("<td>").append(item.getSessions()).append("</td>");
            sb.append("</tr>");
        }
        sb.append("</tbody></table>");
        try {
            final Page page = pageManager.find(pageContainer.getId(), pageContainer.getPageName());
            // Without a stored page the result is an empty string, which sendReport still emails
            // as the body.
            if (page == null) {
                return "";
            }
            // Page content is held as bytes and decoded as UTF-8 before templating.
            final byte[] content = page.getContent();
            final Map<String, String> parameters = pageContainer.getLangParameters(lang);
            parameters.put("reportTable", sb.toString());
            // The label is looked up under reporttype. followed by the report type, for example
            // reporttype.ACTIVITY_PERIOD.
            parameters.put("reportType", Messages.getString("reporttype."+task.getReportType(), lang));        
            return templatePageService.prepareTemplate(new String(content, StandardCharsets.UTF_8),  parameters);   
        } catch (Exception e) {
            // Any failure, including template processing, reaches the caller as an unchecked
            // exception.
            throw new RuntimeException(e);
        }
    }
}
