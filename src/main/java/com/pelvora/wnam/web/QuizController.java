/*
 * Backs the quiz admin screens, the public quiz form and the answer reports. It lists, edits,
 * saves and deletes quizzes, serves a quiz form built from a stored page template, stores
 * submitted answers, and builds an on-screen report and a CSV export. Users with the SITEOWNER
 * role reach only quizzes whose owner equals their login, and only when they have the
 * quiz-management flag, which checkOwner enforces; other roles see every quiz. render turns
 * question blocks into an escaped JSON string, used by both the editor page and the form's
 * $(quizData) placeholder.
 */
package com.pelvora.wnam.web;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.pelvora.wnam.Customer;
import com.pelvora.wnam.Site;
import com.pelvora.wnam.WebInterfaceUser;
import com.pelvora.wnam.documents.Page;
import com.pelvora.wnam.documents.PageContainer;
import com.pelvora.wnam.documents.quiz.Answer;
import com.pelvora.wnam.documents.quiz.QuestionBlock;
import com.pelvora.wnam.documents.quiz.Quiz;
import com.pelvora.wnam.documents.quiz.QuizAnswers;
import com.pelvora.wnam.exceptions.NotFoundException;
import com.pelvora.wnam.exceptions.WnamException;
import com.pelvora.wnam.manager.CustomerManager;
import com.pelvora.wnam.manager.PageContainerManager;
import com.pelvora.wnam.manager.PageManager;
import com.pelvora.wnam.manager.QuizAnswersManager;
import com.pelvora.wnam.manager.QuizManager;
import com.pelvora.wnam.manager.WebInterfaceUserManager;
import com.pelvora.wnam.reports.QuizReport;
import com.pelvora.wnam.utils.DateUtils;
import com.pelvora.wnam.web.reports.BaseReportController;

import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;

import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringEscapeUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Controller;
import org.springframework.ui.ModelMap;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * Mapped under two prefixes, so each handler answers both as /wnam/... and as /lk/....
 */
@Controller
@RequestMapping({"/wnam", "/lk"})
public class QuizController extends BaseReportController {

    // The page container and page managers together turn a quiz's form name into stored template
    // bytes in view.
    @Autowired
    private PageContainerManager pageContainerManager;
    @Autowired
    private PageManager pageManager;
    @Autowired
    private QuizManager quizManager;
    @Autowired
    private QuizAnswersManager answersManager;
    @Autowired
    private CustomerManager customerManager;
    @Autowired
    private WebInterfaceUserManager userManager;

    // Site owners without the quiz-management flag get an empty list rather than an error. Other
    // roles also get the list of site owners for the filter, and a null or empty owner parameter
    // lists every quiz.
    @RequestMapping(method = RequestMethod.GET, value = "/quiz")
    public String get(ModelMap model, @RequestParam(required = false) String owner) throws WnamException {
        WebInterfaceUser user = getWebInterfaceUser();
        Collection<Quiz> quizList = new LinkedList<>();
        if (user.getRole() == WebInterfaceUser.Role.SITEOWNER) {
            if (user.isManageQuiz()) {
                quizList = quizManager.findByOwner(user.getLogin());
            }
        } else {
            if (owner != null && !owner.isEmpty()) {
                quizList = quizManager.findByOwner(owner);
            } else {
                quizList = quizManager.findAll();
            }
            model.addAttribute("owners", userManager.findByRole(WebInterfaceUser.Role.SITEOWNER));
        }
        model.addAttribute("quizList", quizList);
        model.addAttribute("owner", owner);
        return "quiz";
    }

    @RequestMapping(method = RequestMethod.GET, value = "/edit_quiz")
    public String edit(ModelMap model, @RequestParam String id) throws WnamException {
        WebInterfaceUser user = getWebInterfaceUser();
        Quiz quiz;

        // The id "0" asks for a blank new quiz. A site owner needs the quiz-management flag and
        // becomes its owner, so the checkOwner call below passes.
        if ("0".equals(id)) {
            quiz = new Quiz();
            if (user.getRole() == WebInterfaceUser.Role.SITEOWNER) {
                if (!user.isManageQuiz()) {
                    throw new WnamException("Недостаточно прав для работы с опросами");
                }
                quiz.setOwner(user.getLogin());
            }
        } else {
            quiz = quizManager.find(id);
        }
        if (quiz == null) {
            throw new NotFoundException("Опрос не найден");
        }
        checkOwner(user, quiz);
        // The name is HTML-escaped on the object before it goes into the model, so markup in a
        // quiz name shows as text on the editor page.
        quiz.setName(StringEscapeUtils.escapeHtml4(quiz.getName()));
        model.addAttribute("quiz", quiz);

        String questionBlocks = render(quiz.getQuestionBlocks());
        model.addAttribute("questionBlocks", questionBlocks);
        return "edit_quiz";
    }

    // Validation runs before any lookup or permission check. The name, form name and completion
    // form name must be non-blank after trimming, and at least one question block is required; the
    // first failure throws.
    @RequestMapping(method = RequestMethod.POST, value = "/quiz/update", headers = "Accept=application/json")
    @ResponseBody
    public void update(@RequestBody Quiz quiz) throws Exception {
        WebInterfaceUser user = getWebInterfaceUser();
        if (quiz.getName() == null || quiz.getName().trim().isEmpty()) {
            throw new WnamException("Не указано имя опроса");
        }
        if (quiz.getFormName() == null || quiz.getFormName().trim().isEmpty()) {
            throw new WnamException("Не указана форма опроса");
        }
        if (quiz.getCompleteFormName() == null || quiz.getCompleteFormName().trim().isEmpty()) {
            throw new WnamException("Не указана форма завершения опроса");
        }
        if (quiz.getQuestionBlocks().isEmpty()) {
            throw new WnamException("Не задано ни одного вопроса");
        }

        // A null or empty id means a new quiz; the empty string is cleared to null so create gets
        // the same value in both cases.
        if (quiz.getId() == null || quiz.getId().isEmpty()) {
            quiz.setId(null);
            if (user.getRole() == WebInterfaceUser.Role.SITEOWNER) {
                if (!user.isManageQuiz()) {
                    throw new WnamException("Недостаточно прав для работы с опросами");
                }
                quiz.setOwner(user.getLogin());
            }
            quizManager.create(quiz);
        } else {
            Quiz old = quizManager.find(quiz.getId());
            if (old == null) {
                throw new WnamException("Опрос не найден");
            }
            checkOwner(user, old);
            // The permission check above used the stored record, and the stored owner now
            // overwrites any owner sent in the body, so an update cannot move a quiz to another
            // owner.
            quiz.setOwner(old.getOwner());
            quizManager.update(quiz);
        }
    }

    @RequestMapping(method = RequestMethod.POST, value = "quiz/delete")
    @ResponseBody
    public void delete(@RequestParam("id") String id) throws Exception {
        WebInterfaceUser user = getWebInterfaceUser();
        Quiz quiz = quizManager.find(id);
        if (quiz == null) {
            throw new NotFoundException("Опрос не найден");
        }
        checkOwner(user, quiz);
        quizManager.remove(quiz);
    }

    // No user is read here. The quiz's form name is looked up as a page container id, and that
    // container's main page is used as a UTF-8 template.
    @RequestMapping(method = RequestMethod.GET, value = "/view_quiz")
    public ResponseEntity<byte[]> view(@RequestParam("id") String quizId) throws WnamException {
        Quiz quiz = quizManager.find(quizId);
        if (quiz == null) {
            throw new NotFoundException("Опрос не найден");
        }

        Properties replacement = new Properties();
        // Each key is replaced wherever it occurs by plain text replacement. The name is
        // HTML-escaped, and the quiz data is the escaped JSON from render.
        replacement.setProperty("$(quizId)", quiz.getId());
        replacement.setProperty("$(quizName)", StringEscapeUtils.escapeHtml4(quiz.getName()));
        replacement.setProperty("$(quizData)", render(quiz.getQuestionBlocks()));

        PageContainer pageContainer = pageContainerManager.find(quiz.getFormName());
        HttpHeaders responseHeaders = new HttpHeaders();
        if (pageContainer != null) {
            Page page = pageManager.find(pageContainer.getId(), pageContainer.getPageName());
            if (page != null) {
                responseHeaders.setContentType(MediaType.parseMediaType(page.getContentType()));
                byte[] data = page.getContent();
                // After the keys are filled in, a base tag is added after each literal "<head>".
                // For container id abc it is view_quiz/abc/, so a relative link style.css on
                // /wnam/view_quiz resolves to /wnam/view_quiz/abc/style.css, which the other view
                // mapping serves. A head tag with attributes or in other letter case is not
                // matched.
                String template = new String(data, StandardCharsets.UTF_8);
                // replace keys
                for (String k : replacement.stringPropertyNames()) {
                    template = template.replace(k, replacement.getProperty(k));
                }
                // inject base tag
                template = template.replace("<head>", "<head>\n<base href='view_quiz/" + pageContainer.getId() + "/' >");
                data = template.getBytes(StandardCharsets.UTF_8);
                return new ResponseEntity<byte[]>(data, responseHeaders, HttpStatus.OK);
            }
        }
        // A missing container or page gives 400 with no body and no content type.
        return new ResponseEntity<>(null, responseHeaders, HttpStatus.BAD_REQUEST);
    }

    // The {file:.+} pattern keeps the dot and extension in the file name, which Spring would
    // otherwise treat as a suffix. The file is looked up inside the container and returned with
    // its stored content type, or 400 if either lookup fails.
    @RequestMapping(method = RequestMethod.GET, value = "/view_quiz/{containerId}/{file:.+}")
    public ResponseEntity<byte[]> view(@PathVariable String containerId, @PathVariable String file) {
        PageContainer pageContainer = pageContainerManager.find(containerId);
        if (pageContainer != null) {
            Page page = pageManager.find(pageContainer.getId(), file);
            if (page != null) {
                HttpHeaders responseHeaders = new HttpHeaders();
                responseHeaders.setContentType(MediaType.parseMediaType(page.getContentType()));
                return new ResponseEntity<byte[]>(page.getContent(), responseHeaders, HttpStatus.OK);
            }
        }
        return new ResponseEntity<>(HttpStatus.BAD_REQUEST);
    }

    // Answers are bound from form fields into QuizAnswers. The quiz id "test" is accepted and
    // discarded without validation or storage.
    @RequestMapping(method = RequestMethod.POST, value = "/answer_quiz", headers = "Accept=application/x-www-form-urlencoded;charset=UTF-8")
    @ResponseBody
    public void answer(QuizAnswers answer) throws NotFoundException {
        if ("test".equals(answer.getQuizId())) {
            return;
        }
        if (answer.getQuizId() == null || answer.getQuizId().isEmpty()) {
            throw new NotFoundException("Опрос не найден");
        }
        Quiz quiz = quizManager.find(answer.getQuizId());
        if (quiz == null) {
            throw new NotFoundException("Опрос не найден");
        }
        // The server clock in epoch milliseconds replaces any time sent with the form.
        answer.setTime(System.currentTimeMillis());
        answersManager.create(answer);
    }

    @RequestMapping(method = RequestMethod.GET, value = "/rep_quiz")
    public String quizReport(ModelMap model) throws WnamException {
        WebInterfaceUser user = getWebInterfaceUser();

        model.addAttribute("sites", getSites());
        // Site owners see only their own quiz names; passing null for other roles yields all of
        // them.
        List<Quiz> quizList = quizManager.findNames(user.getRole() == WebInterfaceUser.Role.SITEOWNER ? user.getLogin() : null);
        model.addAttribute("quizList", quizList);

        QuizReport report = new QuizReport();
        // Defaults for the first view are period value 12 and the first listed quiz preselected,
        // or no quiz when the list is empty.
        report.setPeriod(12);
        report.setQuizId(quizList.isEmpty() ? null : quizList.get(0).getId());
        model.addAttribute("report", report);
        model.addAttribute("bclient", getActiveClient());
        return "rep_quiz";
    }

    @RequestMapping(method = RequestMethod.POST, value = "/rep_quiz")
    public String quizReportData(ModelMap model, @ModelAttribute QuizReport report) throws WnamException {

        // A POST without a quiz id goes back to the GET page.
        if (report.getQuizId() == null) {
            return "redirect:rep_quiz";
        }

        WebInterfaceUser principal = getWebInterfaceUser();

        try {
            setReportPeriod(report);

            // Starts from the user's allowed areas, and a null site or "0" keeps all of them. A
            // specific site is refused for a site owner without the all-areas flag unless it is in
            // that list; otherwise it becomes the only site queried.
            Collection<String> sites = principal.getAllowedAreas();
            String site = report.getSite();
            if (site != null && !"0".equals(site)) {
                if (principal.getRole() == WebInterfaceUser.Role.SITEOWNER && !principal.isAllAreas() && (sites == null || !sites.contains(site))) {
                    throw new WnamException(WnamException.ACCESS_DENIED);
                }
                sites = Collections.singletonList(site);
            }

            Quiz quiz = quizManager.find(report.getQuizId());
            if (quiz != null) {
                checkOwner(principal, quiz);
            }

            model.addAttribute("data", answersManager.getQuizReport(quiz, report, sites));
        } catch (WnamException e) {
            model.addAttribute("error", e.getMessage());
            report.setType(null);
        }

        model.addAttribute("report", report);
        model.addAttribute("sites", getSites());
        model.addAttribute("quizList", quizManager.findNames(principal.getRole() == WebInterfaceUser.Role.SITEOWNER ? principal.getLogin() : null));
        model.addAttribute("bclient", getActiveClient());

        return "rep_quiz";
    }

    // Unlike the POST report, a missing quiz here throws, and the site filter comes from
    // sitesByUser.
    @RequestMapping(method = RequestMethod.GET, value = "/rep_quiz/csv")
    public void downloadQuizAnswers(HttpServletResponse response, @ModelAttribute QuizReport report) throws Exception {
        WebInterfaceUser user = getWebInterfaceUser();
        Quiz quiz = quizManager.find(report.getQuizId());
        if (quiz == null) {
            throw new NotFoundException("Опрос не найден");
        }
        checkOwner(user, quiz);
        
        setReportPeriod(report);

        Site site = siteManager.find(report.getSite());

        // A null list means no restriction: site "0" keeps null for all sites, and any other site
        // becomes a one-element set. A non-null list must contain the requested site, which then
        // replaces the list's contents; otherwise access is denied.
        Collection<String> filtered_sites = sitesByUser();
        if (filtered_sites == null) {
            if (!"0".equals(report.getSite())) {
                filtered_sites = new LinkedHashSet<>(1);
                filtered_sites.add(report.getSite());
            }
        } else if (!"0".equals(report.getSite())) {
            if (filtered_sites.contains(report.getSite())) {
                filtered_sites.clear();
                filtered_sites.add(report.getSite());
            } else {
                throw new WnamException(WnamException.ACCESS_DENIED);
            }
        }
        List<QuizAnswers> quizAnswers = answersManager.findByTime(report.getQuizId(),
                                                                  report.getStartDate().getTime(),
                                                                  report.getEndDate().getTime(),
                                                                  filtered_sites);
        // The first line holds the period bounds, the site address (or "Все" when no site was
        // found) and the quiz name, followed by a line of column headings; all fields are
        // separated by semicolons.
        StringBuilder sb = new StringBuilder();
        sb.append("Период;").append(report.getStartPeriod()).append(";").append(report.getEndPeriod())
                .append(";Площадка;").append(site == null ? "Все" : site.getAddress()).append(";Опрос;").append(quiz.getName()).append('\n');
        sb.append("Дата, время;").append("MAC-адрес;").append("IP-адрес;").append("Телефон;")
                .append("Вопрос;").append("Ответ\n");
        // One row is written per answer text. A submission with two questions, the second having
        // three chosen answers, gives 1 + 3 = 4 rows.
        for (QuizAnswers qa : quizAnswers) {
            for (Answer a : qa.getAnswerList()) {
                for (String answerText : a.getAnswers()) {
                    sb.append(DateUtils.getDateTimeFormat().format(qa.getTime())).append(';');
                    // The customer is looked up by MAC for every row. If none is found, the MAC,
                    // IP and phone cells stay empty; the MAC printed is the customer's record
                    // value.
                    Customer customer = customerManager.findByMac(qa.getCustomerMac());
                    if (customer != null) {
                        sb.append(customer.getMac());
                    }
                    sb.append(';');
                    if (customer != null && customer.getIp() != null) {
                        sb.append(customer.getIp());
                    }
                    sb.append(';');
                    if (customer != null && customer.getPhone() != null) {
                        sb.append(customer.getPhone());
                    }
                    sb.append(';');
                    sb.append(a.getQuestion()).append(';').append(answerText);
                    sb.append('\n');
                }
            }
        }
        exportToCSV(sb, "rep_quiz_details.csv", response);
    }

    public static String render(List<QuestionBlock> questionBlocks) {
        ObjectMapper objectMapper = new ObjectMapper();
        try {
            String s = objectMapper.writeValueAsString(questionBlocks);
            s = StringEscapeUtils.escapeJava(s);
            return s;
        } catch (JsonProcessingException e) {
            throw new RuntimeException(e);
        }
    }

    // Users of other roles always pass. For a site owner, a quiz with a null owner fails, since
    // the login never equals null.
    private void checkOwner(WebInterfaceUser user, Quiz quiz) throws WnamException {
        // site owners may only work with their own quizzes and only with quiz rights
        if (user.getRole() == WebInterfaceUser.Role.SITEOWNER
                && (!user.getLogin().equals(quiz.getOwner()) || !user.isManageQuiz())) {
            throw new WnamException(WnamException.ACCESS_DENIED);
        }
    }
}
