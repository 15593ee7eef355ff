/*
 * Serves the user administration page and its AJAX endpoints under two path prefixes. These
 * endpoints list, create, update and delete web-interface users, assign client managers to
 * business clients, send login-link or test e-mails, and store per-user logo and CSS uploads.
 * Writes go through WebInterfaceUserManager, and create, update and delete each record an audit
 * event naming the acting principal. Role checks compare enum ordinals: a smaller ordinal means a
 * stronger role, and a caller may only act on users whose role ordinal is at least its own.
 * Passwords that pass the configured password rules are stored as the MD5 hex of a name, a colon
 * and the plain password.
 */
package com.pelvora.wnam.web;

import com.pelvora.wnam.WebInterfaceUser;
import com.pelvora.wnam.WebInterfaceUser.Role;
import com.pelvora.wnam.documents.NamedDocument;
import com.pelvora.wnam.exceptions.WnamException;
import com.pelvora.wnam.manager.AppParameterManager;
import com.pelvora.wnam.manager.AuditManager;
import com.pelvora.wnam.manager.BClientManager;
import com.pelvora.wnam.manager.SettingsManager;
import com.pelvora.wnam.manager.WebInterfaceUserManager;
import com.pelvora.wnam.manager.licenses.LicenseManager;
import com.pelvora.wnam.services.EmailService;
import com.pelvora.wnam.services.security.SecurityUtils;
import com.pelvora.wnam.utils.DateUtils;
import com.pelvora.wnam.utils.Utils;
import com.pelvora.wnam.web.dto.SelectedObject;
import com.pelvora.wnam.web.wrappers.UserWrapper;

import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;
import javax.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.ui.ModelMap;
import org.springframework.util.StringUtils;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.multipart.MultipartFile;

@Controller
@RequestMapping(path = {"/wnam/users", "/lk/users"})
public class WebInterfaceUserController extends BaseController {

    @Autowired
    private WebInterfaceUserManager manager;

    @Autowired
    private LicenseManager licenseManager;

    @Autowired
    private SettingsManager settingsManager;

    @Autowired
    private EmailService emailService;

    @Autowired
    private BClientManager bClientManager;

    @Autowired
    private AppParameterManager environment;

    @Autowired
    private AuditManager auditManager;

    // Read once at startup from the bclients application property. Any value other than a
    // case-insensitive "true", including an absent property, leaves it false.
    private boolean bclients;

    @PostConstruct
    public void init() {
        bclients = Boolean.parseBoolean(environment.getProperty("bclients", "false"));
    }

    @RequestMapping(method = RequestMethod.GET)
    public String get(ModelMap model) {
        // Feature flags for the view: advertising depends on the "adv" license, site-owner
        // features are always on, and business-client features follow the startup property.
        model.addAttribute("feat_adv", licenseManager.isEnabled("adv"));
        model.addAttribute("feat_siteowner", true);
        model.addAttribute("feat_bclients", bclients);
        return getPageName();
    }

    /**
     * Get list of Web-interface users, optionally filtered by business client
     */
    @RequestMapping(method = RequestMethod.POST, value = "/page")
    public @ResponseBody AjaxData<UserWrapper> getDocuments(HttpServletRequest request) {
        // Without an authenticated principal, the reply is an AjaxData built by the no-argument
        // constructor rather than a list of users.
        WebInterfaceUser user = SecurityUtils.principal();
        if (user != null) {
            String bclient = request.getParameter("bclient");
            Collection<WebInterfaceUser> users;
            // There are three cases. With no bclient parameter, every user is listed. A present
            // but empty parameter returns an empty list without any lookup. Otherwise the business
            // client's ids are resolved and only users of those clients are returned.
            if (bclient != null) {
                if (bclient.isEmpty()) return new AjaxData<>(Collections.emptyList());
                users = manager.findByClients(bClientManager.getClientsId(bclient));
            } else {
                users = manager.findAll();
            }

            List<UserWrapper> wrappers = new ArrayList<>();
            for (WebInterfaceUser u : users)
                wrappers.add(new UserWrapper(u));

            return new AjaxData<>(wrappers);
        } else {
            return new AjaxData<>();
        }
    }

    @RequestMapping(method = RequestMethod.GET, value = "/select")
    public @ResponseBody AjaxData<SelectedObject> selectUsers(HttpServletRequest request) {
        // Any bclient parameter, even an empty one, enables the reply. Its value does not filter
        // anything: every CLIENTMANAGER is returned with id, username and current business client.
        String bclient = request.getParameter("bclient");
        if (bclient != null) {
            return new AjaxData<>(manager.findByRole(WebInterfaceUser.Role.CLIENTMANAGER)
                    .stream().map(s -> new SelectedObject(s.getId(), s.getUsername(), s.getBclient()))
                    .collect(Collectors.toList()));
        } else {
            return new AjaxData<>();
        }
    }

    @RequestMapping(method = RequestMethod.POST, value = "/select")
    public @ResponseBody void selectedSites(@RequestBody List<SelectedObject> sites) {
        // Each posted entry reassigns the user with that id to the entry's business client, one
        // update per entry. An empty list changes nothing.
        for (SelectedObject ss : sites)
            manager.updateBClient(ss.getId(), ss.getBclient());
    }

    /**
     * Add new Web-interface user.
     */
    @RequestMapping(method = RequestMethod.POST, value = "/create")
    public @ResponseBody void create(WebInterfaceUser createUser, @RequestParam("password2") String password2) throws WnamException {
        // The principal is read first so the audit event can name the creator.
        WebInterfaceUser principal = getWebInterfaceUser();
        WebInterfaceUser olduser = manager.find(createUser.getLogin());
        // The role check runs before the duplicate-login check, so a caller without rights gets
        // the role error even for an existing login.
        checkRoleAndCompany(createUser);
        if (olduser != null) {
            throw new WnamException("Такой пользователь уже существует");
        } else {
            // Both password fields must be non-empty and equal before the password rules are
            // applied.
            if (createUser.getPassword() == null || createUser.getPassword().isEmpty() || password2 == null || password2.isEmpty())
                throw new WnamException("Введите пароль");
                if (!createUser.getPassword().equals(password2)) {
                    throw new WnamException("Пароли не совпадают");
                }
                validatePassword(createUser.getPassword(), settingsManager.find().getPasswordRules());
                // Only the hash is stored. For login "ann" and password "x1", the stored value is
                // the MD5 hex of "ann:x1".
                createUser.setPassword(Utils.printMD5(createUser.getLogin() + ":" + createUser.getPassword()));
                createUser.setCreateDate(System.currentTimeMillis());
                // update also persists a new user. The creation time is in epoch milliseconds.
                manager.update(createUser);
                auditManager.createEvent(principal, createUser);
        }
    }

    /**
     * Update user info in DB
     */
    @RequestMapping(method = RequestMethod.POST, value = "/update")
    public @ResponseBody void update(WebInterfaceUser updateUser, @RequestParam(value = "password2", required = false) String password2) throws WnamException {
        WebInterfaceUser principal = getWebInterfaceUser();
        if (updateUser == null) return;
        WebInterfaceUser newuser = manager.find(updateUser.getId());
        if (newuser != null) {
            // This snapshot is taken before any field changes so the audit event can compare the
            // old and new state.
            NamedDocument oldUser = newuser.clone();

            // A form without a role keeps the stored role, so the checks below always see a real
            // value.
            if (updateUser.getRole() == null)
                updateUser.setRole(newuser.getRole());

            // There are two rank checks: the requested role through checkRoleAndCompany and the
            // stored role here. With a principal of ordinal 2, a user stored with ordinal 1 is
            // refused even if the request asks for ordinal 3.
            checkRoleAndCompany(updateUser);
            if (principal == null || principal.getRole().ordinal() > newuser.getRole().ordinal())
                throw new WnamException("Недопустимая роль");

            // The password changes only if either field is non-empty. Leaving both blank keeps the
            // stored hash.
            if ((updateUser.getPassword() != null && !updateUser.getPassword().isEmpty()) || (password2 != null && !password2.isEmpty())) {
                if ((updateUser.getPassword() != null && !updateUser.getPassword().equals(password2)) || (!password2.equals(updateUser.getPassword()))) {
                    throw new WnamException("Пароли не совпадают");
                } else {
                    validatePassword(updateUser.getPassword(), settingsManager.find().getPasswordRules());
                    newuser.setPassword(Utils.printMD5(updateUser.getUsername() + ":" + updateUser.getPassword()));
                }
            }

            // Only an ADMIN may change the stored role and the reset-password flag. For other
            // callers, the requested role only drives the checks and the role-specific branches
            // below.
            if (principal.getRole() == Role.ADMIN) {
                newuser.setRole(updateUser.getRole());
                newuser.setResetPass(updateUser.isResetPass());
            }
            // These fields are copied for every role.
            newuser.setEmail(updateUser.getEmail());
            newuser.setHideAsSite(updateUser.isHideAsSite());
            newuser.setHideMacTel(updateUser.isHideMacTel());
            newuser.setExtId(updateUser.getExtId());
            newuser.setEnabled(updateUser.isEnabled());
            newuser.setUnit(updateUser.getUnit());

            // Role-specific fields follow the requested role, not the stored one. Fields outside a
            // role's branch keep their stored values, except agent id and allowed areas, which are
            // cleared.
            if (updateUser.getRole() == Role.SITEOWNER || updateUser.getRole() == Role.CLIENTMANAGER) {
                newuser.setCompanyName(updateUser.getCompanyName());
                newuser.setTemplatePermission(updateUser.getTemplatePermission());
                newuser.setTemplatesLimit(updateUser.getTemplatesLimit());
                newuser.setTemplatesModeration(updateUser.getTemplatesModeration());
                newuser.setTemplatesDeepLimit(updateUser.getTemplatesDeepLimit());
                newuser.setEditAdvCompany(updateUser.isEditAdvCompany());
                newuser.setManageAdvCompany(updateUser.isManageAdvCompany());
                newuser.setManageQuiz(updateUser.isManageQuiz());
                newuser.setOnlyVouchers(updateUser.isOnlyVouchers());
                newuser.setManageSsid(updateUser.isManageSsid());
                newuser.setCustomerReport(updateUser.isCustomerReport());
                newuser.setDisableEditUserAgreement(updateUser.isDisableEditUserAgreement());
                newuser.setDataUploadPermission(updateUser.getDataUploadPermission());
                newuser.setDisableEditCustomer(updateUser.isDisableEditCustomer());
                newuser.setDisableVouchers(updateUser.isDisableVouchers());
            }

            if (updateUser.getRole() == Role.ADVERTISER) {
                newuser.setCompanyName(updateUser.getCompanyName());
                newuser.setTemplatePermission(updateUser.getTemplatePermission());
                newuser.setAgentId(updateUser.getAgentId());
                newuser.setAdvINN(updateUser.getAdvINN());
                newuser.setAdvContractId(updateUser.getAdvContractId());
                newuser.setEditAdvCompany(updateUser.isEditAdvCompany());
                newuser.setManageAdvCompany(updateUser.isManageAdvCompany());
            } else {
                newuser.setAgentId(null);
            }

            if (updateUser.getRole() == Role.ADVAGENT) {
                /* Advertiser agents can have limitations on template permissions */
                newuser.setTemplatePermission(updateUser.getTemplatePermission());
            }

            // Only these four roles keep an allowed-areas list. Every other role has it set to
            // null.
            if (updateUser.getRole() == Role.ADVERTISER || updateUser.getRole() == Role.ADVAGENT
                    || updateUser.getRole() == Role.VIEWER || updateUser.getRole() == Role.SITEOWNER) {
                newuser.setAllowedAreas(updateUser.getAllowedAreas());
            } else {
                newuser.setAllowedAreas(null);
            }

            // When users edit themselves, the principal object gets the new unit and e-mail, so
            // later reads of that object see them.
            if (newuser.getLogin().equals(principal.getLogin())) {
                principal.setUnit(newuser.getUnit());
                principal.setEmail(newuser.getEmail());
            }
            // The user is saved before auditing. The audit receives the pre-change clone and the
            // updated user.
            manager.update(newuser);
            auditManager.updateEvent(principal, oldUser, newuser);
        } else {
            throw new WnamException("Пользователь " + updateUser.getId() + " не найден");
        }
    }

    @RequestMapping(method = RequestMethod.POST, value = "/delete")
    public @ResponseBody void delete(@RequestParam("login") String login) throws Exception {
        // A missing login fails with a plain Exception. A target ranked above the caller, meaning
        // a smaller ordinal, fails with WnamException before anything is removed.
        WebInterfaceUser principal = getWebInterfaceUser();
        WebInterfaceUser deletedUser = manager.find(login);
        if (deletedUser == null) {
            throw new Exception("Пользователь " + login + " не найден");
        }
        if (principal.getRole().ordinal() > deletedUser.getRole().ordinal())
            throw new WnamException("Недопустимая роль");

        // The user is removed first, then the audit event is recorded with the removed object.
        manager.remove(deletedUser);
        auditManager.deleteEvent(principal, deletedUser);
    }

    @RequestMapping(method = RequestMethod.POST, value = "/email")
    public @ResponseBody void email(HttpServletRequest request, @RequestParam String login, @RequestParam String isLoginRef) throws Exception {
        WebInterfaceUser user = manager.find(login);
        if (user == null) {
            throw new Exception("Пользователь не найден");
        }

        // The address only has to be non-empty and contain "@". Nothing more is validated.
        if (user.getEmail() == null || user.getEmail().length() == 0 || !user.getEmail().contains("@")) {
            throw new Exception("Пользователь не найден, или не задан его E-mail");
        }

        // isLoginRef is parsed case-insensitively. Any text other than "true" sends the test
        // message instead of a login link.
        boolean ilr = Boolean.parseBoolean(isLoginRef);

        if (ilr) {
            // A fresh random UUID becomes the reset key and is saved on the user before the mail
            // goes out. This lets the link's key parameter be matched against the stored value.
            String key = UUID.randomUUID().toString();
            user.setResetPasswordUrl(key);
            manager.update(user);

            // The configured e-mail base reference is used when set. When it is null or empty, the
            // base is derived from the current request.
            String wnam_ref = emailService.getEmailWnamRef();
            if (wnam_ref == null || wnam_ref.length() == 0) {
                wnam_ref = Utils.getWebServerBaseRef(request);
            }

            emailService.sendEmail(user.getEmail(), "Ссылка для входа WNAM", "<body><html>" +
                    "Ваша ссылка для входа в личный кабинет WNAM и установки пароля: " + wnam_ref + "/wnam/resetpassword?login=" + login + "&key=" + key + " <br/>\n" +
                    "Время отправки: " + DateUtils.getDateTimeFormat().format(System.currentTimeMillis()) + "<br/>\n" +
                    "</body></html>");
        } else {
            // The test message reports the product version, the send time, the scheme and host
            // this request arrived on, and the login.
            emailService.sendEmail(user.getEmail(), "Тестовое сообщение от WNAM", "<body><html>" +
                    "Тестовое сообщение от системы WNAM версии " + licenseManager.getWnamVersion() + "<br/>\n" +
                    "Время отправки: " + DateUtils.getDateTimeFormat().format(System.currentTimeMillis()) + "<br/>\n" +
                    "Установлена на сервере: " + request.getScheme() + "://" + request.getServerName() + "<br/>\n" +
                    "Пользователь: " + user.getLogin() + "<br/>\n" +
                    "</body></html>");
        }
    }
    
    @RequestMapping(method = RequestMethod.GET, value = "/advagents")
    public @ResponseBody Collection<String> getAdvAgents() {
        // Only logins are returned, in the order the manager yields the agents.
        Collection<String> agents = new ArrayList<>();
        for (WebInterfaceUser user : manager.getAdvAgents()) {
            agents.add(user.getLogin());
        }
        return agents;
    }

    // This is the view name returned by get. It is protected so subclasses can override it.
    protected String getPageName() {
        return "users";
    }

    // Shared by create and update. The caller must be authenticated and rank at or above the
    // target role, and advertiser roles also need the adv license.
    private void checkRoleAndCompany(WebInterfaceUser user) throws WnamException {
        WebInterfaceUser principal = SecurityUtils.principal();
        if (principal == null || principal.getRole().ordinal() > user.getRole().ordinal())
            throw new WnamException("Недопустимая роль");
        if (!licenseManager.isEnabled("adv") && (user.getRole() == Role.ADVAGENT || user.getRole() == Role.ADVERTISER))
            throw new WnamException("Роли \"Рекламодатель\" и \"Рекламный агент\" доступны только при приобретении соответствующей лицензии");
    }

    @RequestMapping(method = RequestMethod.GET, value = "/logo")
    public @ResponseBody byte[] getLogo(@RequestParam String login) {
        WebInterfaceUser user = manager.find(login);
        // Logos are stored as Base64 text and returned as raw bytes. A user without a logo, or an
        // unknown login, gets a fixed built-in Base64 fallback.
        if (user != null && !StringUtils.isEmpty(user.getLogo())) {
            return Base64.getDecoder().decode(user.getLogo());
        } else {
            return Base64.getDecoder().decode("iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg==");
        }
    }

    @RequestMapping(method = RequestMethod.DELETE, value = "/logo")
    public @ResponseBody void deleteLogo(@RequestParam String login) {
        WebInterfaceUser user = manager.find(login);
        // Writes only when a logo is set. Unknown logins are ignored.
        if (user != null && user.getLogo() != null) {
            user.setLogo(null);
            manager.update(user);
        }
    }

    @RequestMapping(method = RequestMethod.POST, value = "/logo")
    public @ResponseBody void updateLogo(@RequestParam String login, @RequestParam("file") MultipartFile file) throws WnamException {
        // A missing or zero-byte upload is rejected. Otherwise the bytes are Base64-encoded and
        // stored as text.
        if (file != null && file.getSize() != 0) {
            WebInterfaceUser user = manager.find(login);
            log.debug(file.getContentType());
            try {
                String logo = new String(Base64.getEncoder().encode(file.getBytes()));
                user.setLogo(logo);
                log.debug(logo);
                manager.update(user);

            } catch (Exception x) {
                // Read or save failures are logged and swallowed, so the request still completes
                // without an error.
                log.error(x.getMessage(), x);
            }
        } else {
            throw new WnamException("Некорректный файл");
        }
    }

    @RequestMapping(method = RequestMethod.DELETE, value = "/css")
    public @ResponseBody void deleteCss(@RequestParam String login) {
        WebInterfaceUser user = manager.find(login);
        // Clears and saves only when CSS is set. Unknown logins are ignored.
        if (user != null && user.getCss() != null) {
            user.setCss(null);
            manager.update(user);
        }
    }

    @RequestMapping(method = RequestMethod.POST, value = "/css")
    public @ResponseBody String updateCss(@RequestParam String login, @RequestParam("file") MultipartFile file) throws WnamException {
        if (file != null && file.getSize() != 0) {
            WebInterfaceUser user = manager.find(login);
            log.debug(file.getContentType());
            // The caller gets this initial empty text back if reading or saving fails. The file
            // bytes are decoded with the platform default charset.
            String css = "";
            try {
                css = new String(file.getBytes());
                user.setCss(css);
                manager.update(user);

            } catch (Exception x) {
                // Failures are logged only, so the caller still receives a normal reply.
                log.error(x.getMessage(), x);
            }
            return css;
        } else {
            throw new WnamException("Некорректный файл");
        }
    }
}
