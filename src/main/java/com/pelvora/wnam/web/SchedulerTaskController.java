/*
 * Manages scheduled report tasks: it renders the page, lists tasks as table data, saves or deletes
 * tasks, and runs a task once on demand. Save and test first pass validateTask. Save writes the
 * task through SchedulerTaskManager and then registers it with SchedulerTaskService. Delete
 * removes the task from storage first and then from the scheduler service.
 */
package com.pelvora.wnam.web;

import com.pelvora.wnam.WebInterfaceUser;
import com.pelvora.wnam.documents.SchedulerTask;
import com.pelvora.wnam.exceptions.WnamException;
import com.pelvora.wnam.manager.PageContainerManager;
import com.pelvora.wnam.manager.SchedulerTaskManager;
import com.pelvora.wnam.manager.WebInterfaceUserManager;
import com.pelvora.wnam.reports.SchedulerTaskWrapper;
import com.pelvora.wnam.services.reports.SchedulerTaskService;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.ui.ModelMap;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping("/wnam/schedulertasks")
public class SchedulerTaskController extends BaseController {
    @Autowired
    private SchedulerTaskManager manager;
    @Autowired
    private WebInterfaceUserManager userManager;
    @Autowired
    private SchedulerTaskService scheduleService;
    @Autowired
    private PageContainerManager pageContainerManager;

    /**
     * Renders the "schedulertasks" view and adds every interface user to the model under "users".
     */
    @RequestMapping(method = RequestMethod.GET)
    public String get(ModelMap model) {
        model.addAttribute("users", userManager.findAll());
        return "schedulertasks";
    }

    /**
     * Wraps every stored task for the table, using the request's language. The recipient login is
     * looked up only for USER tasks that name a user. If that user no longer exists, the name is
     * an empty string. Tasks for other recipient types get null.
     */
    @RequestMapping(method = RequestMethod.GET, value = "/page")
    @ResponseBody
    public AjaxData<SchedulerTaskWrapper> getDocuments(final HttpServletRequest request) {
        String lang = getLanguage(request);
        Collection<SchedulerTask> taskList = manager.findAll();
        List<SchedulerTaskWrapper> tasksWrapper = new ArrayList<>();
        for (SchedulerTask task : taskList) {
            String userName = null;
            if (task.getRecipient() == SchedulerTask.RecipientType.USER && task.getUser() != null) {
                WebInterfaceUser user = userManager.find(task.getUser());
                userName = user != null ? user.getLogin() : "";
            }
            tasksWrapper.add(new SchedulerTaskWrapper(task, userName, lang));
        }
        return new AjaxData<>(tasksWrapper);
    }

    /**
     * Creates a task when the id is null or empty, and updates it otherwise. Registering with the
     * scheduler happens in both branches, after the write.
     */
    @RequestMapping(method = RequestMethod.POST)
    @ResponseBody
    public void update(SchedulerTask task) throws WnamException {
        validateTask(task);
        if (task.getId() != null && !task.getId().isEmpty()) {
            SchedulerTask old = manager.find(task.getId());
            // An update needs an existing record, so an unknown id is rejected and never stored as
            // a new task.
            if (old == null) {
                throw new WnamException("Задача не найдена");
            }
            manager.update(task);
        } else {
            // Turns an empty-string id into null, so the manager treats the task as new.
            task.setId(null);
            manager.create(task);
        }
        scheduleService.addTask(task);
    }

    /**
     * Checks the task and sends its reports at once through the scheduler service. Nothing is
     * saved.
     */
    @RequestMapping(value = "/test", method = RequestMethod.POST)
    @ResponseBody
    public void test(SchedulerTask task) throws WnamException {
        validateTask(task);
        scheduleService.sendReports(task);
    }

    /**
     * Deletes by id from storage and then from the scheduler.
     */
    @RequestMapping(method = RequestMethod.DELETE, value = "/{id}")
    @ResponseBody
    public void delete(@PathVariable String id) throws WnamException {
        manager.remove(id);
        scheduleService.deleteTask(id);
    }

    @RequestMapping(method = RequestMethod.GET, value = "/{id}")
    @ResponseBody
    public SchedulerTask getTask(@PathVariable String id) {
        return manager.find(id);
    }

    /**
     * Throws on the first failed check, in this order: schedule, cron text (only for CRON),
     * recipient, user (only for USER), report type, report. For example, a CRON task whose cron is
     * whitespace fails at the second check.
     */
    private void validateTask(SchedulerTask task) throws WnamException {
        if (task.getSchedule() == null) {
            throw new WnamException("Не указано расписание");
        }
        if (task.getSchedule() == SchedulerTask.ScheduleType.CRON) {
            if (task.getCron() == null || task.getCron().trim().isEmpty()) {
                throw new WnamException("Не указано cron выражение");
            }
        }
        if (task.getRecipient() == null) {
            throw new WnamException("Не указан получатель");
        }
        if (task.getRecipient() == SchedulerTask.RecipientType.USER) {
            if (task.getUser() == null || task.getUser().isEmpty()) {
                throw new WnamException("Не указан пользователь");
            }
        }
        if (task.getReportType() == null) {
            throw new WnamException("Не указан тип отчета");
        }
        if (task.getReport() == null || task.getReport().isEmpty()) {
            throw new WnamException("Не указан отчет");
        }
    }
}
