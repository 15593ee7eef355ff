/*
 * Drives the notification and scheduler-task screens through MockMvc with an admin session, and
 * checks the stored records through the managers. Notification targets are refused with a message
 * until a type and a URL are given; after that they are saved, edited, tested and deleted.
 * Scheduler tasks need a cron expression when the schedule is CRON. Their reports are mailed to a
 * GreenMail SMTP server started on a free local port. A third test checks the period a weekly task
 * computes under a Russian default locale.
 */
package com.pelvora.wnam.screens;

import static org.hamcrest.Matchers.containsString;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.pelvora.wnam.WebInterfaceUser;
import com.pelvora.wnam.WnamContextTest;
import com.pelvora.wnam.documents.NotificationTarget;
import com.pelvora.wnam.documents.PageContainerType;
import com.pelvora.wnam.documents.SchedulerTask;
import com.pelvora.wnam.manager.AppParameterManager;
import com.pelvora.wnam.manager.NotificationTargetManager;
import com.pelvora.wnam.manager.PageContainerManager;
import com.pelvora.wnam.manager.SchedulerTaskManager;
import com.pelvora.wnam.manager.WebInterfaceUserManager;
import com.pelvora.wnam.services.EmailService;

import java.net.ServerSocket;

import javax.mail.internet.MimeMessage;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.mock.web.MockHttpSession;
import com.pelvora.wnam.reports.Period;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/** Notification targets, and scheduler tasks mailing their report to a GreenMail server on 127.0.0.1. */
class NotifySchedulerTest extends WnamContextTest {

    @Autowired
    private NotificationTargetManager targets;
    @Autowired
    private SchedulerTaskManager tasks;
    @Autowired
    private WebInterfaceUserManager users;
    @Autowired
    private PageContainerManager containers;
    @Autowired
    private AppParameterManager parameters;
    @Autowired
    private EmailService emailService;

    /**
     * Each rejected save is answered with its message as the body, compared exactly; then a full
     * save, an update, the list page, a test run and a delete.
     */
    @Test
    void notificationTargetIsValidatedSavedAndDeleted() throws Exception {
        MockHttpSession s = login("admin", "admin");
        mvc.perform(post("/wnam/notifications").session(s).param("name", "screen-nt").param("handlerType", "GET"))
                .andExpect(content().string("Не указан тип"));
        mvc.perform(post("/wnam/notifications").session(s).param("name", "screen-nt").param("types", "ASSOC").param("handlerType", "GET"))
                .andExpect(content().string("Не указан URL"));
        // Both types go as repeated values of one parameter, and the stored target is expected to
        // hold a set of two.
        mvc.perform(post("/wnam/notifications").session(s).param("name", "screen-nt").param("types", "ASSOC", "SESSION_START")
                .param("handlerType", "GET").param("requestUrl", "http://127.0.0.1:9/n").param("allSites", "true").param("notHandleSimilar", "true")
                .param("_notHandleSimilar", "on")).andExpect(status().isOk());
        // Found by name among all targets, since the save call gives the test no id.
        NotificationTarget nt = targets.findAll().stream().filter(t -> "screen-nt".equals(t.getName())).findFirst().get();
        assertEquals(2, nt.getTypes().size());
        long created = nt.getCreateDate();
        // The update carries the id, a new handler type and a createDate of 1; the assertion after
        // it checks that the stored creation date is kept.
        mvc.perform(post("/wnam/notifications").session(s).param("id", nt.getId()).param("name", "screen-nt2").param("types", "ASSOC")
                .param("handlerType", "SCRIPT").param("scriptPath", "/bin/true").param("createDate", "1")
                .param("_notHandleSimilar", "on")).andExpect(status().isOk());
        assertEquals(created, targets.find(nt.getId()).getCreateDate());
        // the "не повторять" checkbox cleared on the form: only its marker is sent
        assertEquals(false, targets.find(nt.getId()).getNotHandleSimilar());
        mvc.perform(get("/wnam/notifications/page").session(s)).andExpect(content().string(containsString("screen-nt2")));
        // The test action gets a target built from the form alone, with no id and nothing saved
        // first.
        mvc.perform(post("/wnam/notifications/test").session(s).param("name", "t").param("types", "ASSOC").param("handlerType", "SCRIPT")
                .param("scriptPath", "/bin/true").param("allSites", "true")).andExpect(status().isOk());
        mvc.perform(delete("/wnam/notifications/" + nt.getId()).session(s)).andExpect(status().isOk());
        // After the delete the manager finds nothing under the old id.
        assertNull(targets.find(nt.getId()));
    }

    @Test
    void schedulerTaskMailsItsReportNowAndOnItsSchedule() throws Exception {
        int port;
        // Binding port 0 makes the OS pick a free port, which is released when the socket closes
        // and then used for GreenMail.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        GreenMail mail = new GreenMail(new ServerSetup(port, "127.0.0.1", "smtp"));
        mail.start();
        try {
            // The mail settings point at the local GreenMail instance, and init() below makes
            // EmailService read them again.
            parameters.setProperty("smtp_server", "127.0.0.1", "admin");
            parameters.setProperty("smtp_port", String.valueOf(port), "admin");
            emailService.init(); // the mail settings are read at start
            // The recipient USER is resolved by this login, and the address below is where the
            // reports must arrive.
            WebInterfaceUser user = new WebInterfaceUser();
            user.setLogin("screen-reports");
            user.setRole(WebInterfaceUser.Role.ADMIN);
            user.setEmail("screen@127.0.0.1");
            users.create(user);
            // The id of the default REPORT container is passed as the task's report.
            String report = containers.findDefault(PageContainerType.REPORT).getId();

            MockHttpSession s = login("admin", "admin");
            // A CRON schedule sent without a cron parameter is refused with the matching message.
            mvc.perform(post("/wnam/schedulertasks").session(s).param("schedule", "CRON").param("recipient", "USER").param("user", "screen-reports")
                    .param("reportType", "ACTIVITY_PERIOD").param("report", report).param("period", "DAY"))
                    .andExpect(content().string("Не указано cron выражение"));
            // The test endpoint sends once at once; schedule DAY needs no cron.
            // waitForIncomingEmail(10_000, 1) waits up to 10 seconds for one message.
            mvc.perform(post("/wnam/schedulertasks/test").session(s).param("schedule", "DAY").param("recipient", "USER").param("user", "screen-reports")
                    .param("reportType", "ACTIVITY_PERIOD").param("report", report).param("period", "DAY")).andExpect(status().isOk());
            assertTrue(mail.waitForIncomingEmail(10_000, 1), "the report sent now");

            // "* * * * * *" has six fields, the first for seconds, so the task is due every
            // second; the 60-second wait below leaves time for the scheduler to run it.
            mvc.perform(post("/wnam/schedulertasks").session(s).param("schedule", "CRON").param("cron", "* * * * * *").param("recipient", "USER")
                    .param("user", "screen-reports").param("reportType", "ACTIVITY_PERIOD").param("report", report).param("period", "DAY"))
                    .andExpect(status().isOk());
            // Picked by user and by a non-null cron, which tells the CRON task apart from other
            // tasks of this user.
            SchedulerTask task = tasks.findAll().stream().filter(t -> "screen-reports".equals(t.getUser()) && t.getCron() != null).findFirst().get();
            mvc.perform(get("/wnam/schedulertasks/page").session(s)).andExpect(content().string(containsString(task.getId())));
            // A count of 2 means a scheduled mail arrived after the one sent by the test call.
            assertTrue(mail.waitForIncomingEmail(60_000, 2), "the report sent on the schedule");
            MimeMessage[] received = mail.getReceivedMessages();
            // received[1] is the second message, sent on the schedule; its first recipient must be
            // the user's address.
            assertEquals("screen@127.0.0.1", received[1].getAllRecipients()[0].toString());
            mvc.perform(delete("/wnam/schedulertasks/" + task.getId()).session(s)).andExpect(status().isOk());
            assertNull(tasks.find(task.getId()));
        } finally {
            // Stopped in finally so the server's port is released even when an assertion fails.
            mail.stop();
        }
    }

    /**
     * A fresh WEEK task's period must start on a Monday, end on a Sunday and contain the current
     * moment, under ru_RU as the default locale.
     */
    @Test
    void weeklyTaskReportsTheWeekFromMondayToSundayWhateverTheLocale() {
        Locale saved = Locale.getDefault();
        // Calendar.getInstance() below follows the default locale's week rules; the original
        // locale is restored in finally so other tests keep it.
        Locale.setDefault(new Locale("ru", "RU"));
        try {
            SchedulerTask task = new SchedulerTask();
            task.setSchedule(SchedulerTask.ScheduleType.WEEK);
            Period p = task.getDates();
            Calendar b = Calendar.getInstance();
            b.setTime(p.getStartDate());
            Calendar c = Calendar.getInstance();
            c.setTime(p.getEndDate());
            // the WEEK task fires on Sunday at 23:59, so the week it reports runs Monday to Sunday
            assertEquals(Calendar.MONDAY, b.get(Calendar.DAY_OF_WEEK));
            assertEquals(Calendar.SUNDAY, c.get(Calendar.DAY_OF_WEEK));
            Date now = new Date();
            // The period must also contain now, so it is the current week and not a past one.
            assertTrue(!p.getStartDate().after(now) && !p.getEndDate().before(now), p.getStartDate() + " .. " + p.getEndDate());
        } finally {
            Locale.setDefault(saved);
        }
    }
}
