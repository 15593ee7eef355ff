/*
 * Serves the page and JSON endpoints through which a logged-in agent lists, creates, edits and
 * deletes the advertiser accounts assigned to it. Listing scans every ADVERTISER user and keeps
 * those whose agent id equals the caller's id, attaching each one's campaign count. Edits and
 * deletes pass checkOwner, which admits only advertisers belonging to the calling agent. Create
 * and update both end in checkRoleAndCompany, which forces the ADVERTISER role before saving
 * through WebInterfaceUserManager. Passwords are stored via Utils.printMD5 of the name and
 * password joined by a colon.
 */
package com.pelvora.wnam.web;

import com.pelvora.wnam.Site;
import com.pelvora.wnam.WebInterfaceUser;
import com.pelvora.wnam.exceptions.WnamException;
import com.pelvora.wnam.manager.AdvCompanyManager;
import com.pelvora.wnam.manager.SiteManager;
import com.pelvora.wnam.manager.WebInterfaceUserManager;
import com.pelvora.wnam.services.security.SecurityUtils;
import com.pelvora.wnam.utils.Utils;
import com.pelvora.wnam.web.wrappers.UserWrapper;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.annotation.Obsolete;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * Контролер для отображения списка зарегистрированных рекламодателей
 */
@Controller
@RequestMapping(value = "/wnam/advertisers")
@Obsolete
public class AdvertisersController extends BaseController {
    @Autowired
    private WebInterfaceUserManager manager;

    @Autowired
    private SiteManager siteManager;

    @Autowired
    private AdvCompanyManager advCompanyManager;

    /**
     * Страница для управления рекламодателями
     */
    @RequestMapping(method = RequestMethod.GET)
    public String get() throws RemoteException {
        WebInterfaceUser user = SecurityUtils.principal();
        // Anonymous callers are redirected to the login view, and everyone else gets the view
        // named by getPageName.
        if (user == null) {
            return "redirect:login";
        }
        return getPageName();
    }

    /**
     * Получаем список рекламодателей текущего агента
     */
    @RequestMapping(method = RequestMethod.POST, value = "/page")
    @ResponseBody
    public AjaxData<UserWrapper> getDocuments() throws RemoteException {
        WebInterfaceUser user = SecurityUtils.principal();
        if (user != null) {
            List<UserWrapper> list = new ArrayList<>();
            // Filtering happens here, not in the query: every advertiser is loaded, and only those
            // whose agentId equals the caller's id are kept.
            for (WebInterfaceUser u : manager.findByRole(WebInterfaceUser.Role.ADVERTISER)) {
                if (user.getId().equals(u.getAgentId())) {
                    UserWrapper wrapper = new UserWrapper(u);
                    wrapper.setCountAdvCompany(advCompanyManager.getCountByAdvertiser(u.getId()));
                    list.add(wrapper);
                }
            }
            return new AjaxData<>(list);
        }
        // A missing principal yields an empty result rather than an error.
        return new AjaxData<>();
    }

    /**
     * Создание рекламодателя
     */
    @RequestMapping(method = RequestMethod.POST, value = "/create")
    @ResponseBody
    public void create(WebInterfaceUser createUser, @RequestParam("password2") String password2) throws Exception {
        // The login is the key for the duplicate check, so an existing login stops creation before
        // any password check.
        WebInterfaceUser olduser = manager.find(createUser.getLogin());
        if (olduser != null) {
            throw new Exception("Такой пользователь уже существует");
        }
        // Both password fields must be non-empty and equal. For example, "abc" and "abd" fail with
        // the mismatch error.
        if (createUser.getPassword() == null || createUser.getPassword().isEmpty() || password2 == null
                || password2.isEmpty()) {
            throw new Exception("Введите пароль");
        }
        if (!createUser.getPassword().equals(password2)) {
            throw new Exception("Пароли не совпадают");
        }

        // The login is part of the hashed string, so the same password gives different stored
        // values for different logins.
        createUser.setPassword(Utils.printMD5(createUser.getLogin() + ":" + createUser.getPassword()));
        createUser.setCreateDate(System.currentTimeMillis());
        // Must run before saving: it sets the role and, when the caller is an agent and no agent
        // id was posted, links the new user to that agent.
        checkRoleAndCompany(createUser);
        manager.update(createUser);
    }

    /**
     * Обновить рекламодателя
     */
    @RequestMapping(method = RequestMethod.POST, value = "/update")
    @ResponseBody
    public void update(WebInterfaceUser updateUser, @RequestParam(value = "password2", required = false) String password2) throws Exception {
        if (updateUser == null) {
            return;
        }

        WebInterfaceUser olduser = manager.find(updateUser.getId());
        if (olduser == null) {
            throw new Exception("Пользователь " + updateUser.getId() + " не найден");
        }
        // Ownership is checked on the stored record found by id, not on the posted fields.
        checkOwner(olduser);
        // A password change is attempted when either field is filled, and both must then match.
        // When both are blank, the stored password value is kept.
        if ((updateUser.getPassword() != null && !updateUser.getPassword().isEmpty()) ||
                ((password2 != null && !password2.isEmpty()))) {

            if (password2 == null || !password2.equals(updateUser.getPassword())) {
                throw new Exception("Пароли не совпадают");
            }

            olduser.setPassword(Utils.printMD5(updateUser.getUsername() + ":" + updateUser.getPassword()));
        }

        // Only these fields and the password are taken from the form, so all other stored fields
        // keep their values.
        olduser.setEmail(updateUser.getEmail());
        olduser.setAllowedAreas(updateUser.getAllowedAreas());
        olduser.setEditAdvCompany(updateUser.isEditAdvCompany());
        olduser.setManageAdvCompany(updateUser.isManageAdvCompany());

        olduser.setAdvINN(updateUser.getAdvINN());
        olduser.setAdvContractId(updateUser.getAdvContractId());
        olduser.setCompanyName(updateUser.getCompanyName());

        // Reapplied on every save, so the stored role is set to ADVERTISER again.
        checkRoleAndCompany(olduser);
        manager.update(olduser);
    }

    /**
     * Удалить рекламодателя
     */
    @RequestMapping(method = RequestMethod.POST, value = "/delete")
    @ResponseBody
    public void delete(@RequestParam("login") String login) throws Exception {
        // Looked up by login, whereas update looks up by id.
        WebInterfaceUser deletedUser = manager.find(login);
        if (deletedUser == null) {
            throw new Exception("Пользователь " + login + " не найден");
        }
        checkOwner(deletedUser);
        manager.remove(deletedUser);
    }

    /**
     * Получить список площадок
     */
    @RequestMapping(method = RequestMethod.GET, value = "/sites")
    @ResponseBody
    public AjaxData<Site> getSites() throws RemoteException {
        WebInterfaceUser user = SecurityUtils.principal();
        if (user != null) {
            List<Site> list = siteManager.findByUser(user);
            return new AjaxData<>(list);
        }
        return new AjaxData<>();
    }

    protected String getPageName() {
        return "advertisers";
    }

    /**
     * Passes only when a principal exists, the target is an ADVERTISER, and the target's agentId
     * equals the principal's id.
     */
    private void checkOwner(WebInterfaceUser user) throws Exception {
        WebInterfaceUser principal = SecurityUtils.principal();
        if (principal == null || user.getRole() != WebInterfaceUser.Role.ADVERTISER
                || !principal.getId().equals(user.getAgentId())) {
            throw new WnamException(WnamException.ACCESS_DENIED);
        }
    }

    private void checkRoleAndCompany(WebInterfaceUser newuser) throws Exception {
        // the user always gets the ADVERTISER role; an agent becomes its agent when none is set
        newuser.setRole(WebInterfaceUser.Role.ADVERTISER);
        WebInterfaceUser principal = SecurityUtils.principal();
        if (principal == null) {
            throw new WnamException(WnamException.ACCESS_DENIED);
        }
        // An existing agent id is kept. A blank one is filled only when the caller is an agent,
        // and otherwise it stays blank.
        if (newuser.getAgentId() == null || newuser.getAgentId().trim().isEmpty()) {
            if (principal.getRole() == WebInterfaceUser.Role.ADVAGENT) {
                newuser.setAgentId(principal.getId());
            }
        }
    }
}
