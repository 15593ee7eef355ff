/*
 * Lets the signed-in interface user read their own stored record and change their password, email
 * and unit. The session principal from SecurityUtils is the source of identity. After a save, its
 * reset flag, email and unit are brought into line with the stored record so the current session
 * sees the change.
 */
package com.pelvora.wnam.web;

import com.pelvora.wnam.WebInterfaceUser;
import com.pelvora.wnam.exceptions.WnamException;
import com.pelvora.wnam.manager.SettingsManager;
import com.pelvora.wnam.manager.WebInterfaceUserManager;
import com.pelvora.wnam.services.security.SecurityUtils;
import com.pelvora.wnam.utils.Utils;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.util.StringUtils;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping("/wnam/selfdata")
public class SelfDataController extends BaseController {
    @Autowired
    private WebInterfaceUserManager manager;
    @Autowired
    private SettingsManager settingsManager;

    /**
     * Returns a fresh copy of the current user from storage, or null when no one is signed in.
     */
    @RequestMapping(method = RequestMethod.GET)
    @ResponseBody
    public WebInterfaceUser get() {
        WebInterfaceUser user = SecurityUtils.principal();
        if (user != null) {
            WebInterfaceUser wu = manager.find(user.getId());
            return wu;
        } else {
            return null;
        }
    }

    /**
     * Acts only when the submitted username equals the principal's. Any other request returns
     * without changes or an error.
     */
    @RequestMapping(method = RequestMethod.POST)
    @ResponseBody
    public void update(WebInterfaceUser updateUser, @RequestParam("password2") String password2) throws Exception {
        WebInterfaceUser user = SecurityUtils.principal();
        if (user != null && user.getUsername().equals(updateUser.getUsername())) {
            WebInterfaceUser newuser = manager.find(user.getId());
            if (newuser == null) {
                throw new WnamException("Пользователь не найден");
            }
            String password1 = updateUser.getPassword();
            // Builds the stored password form from the stored username, a colon and the first
            // password. It is used both for the "same as old" check and as the new value.
            String pass = Utils.printMD5(newuser.getUsername() + ":" + password1);
            // A user flagged for a password reset must send both fields, and the new value must
            // differ from the stored one.
            if (newuser.isResetPass()) {
                if (StringUtils.isEmpty(password1) || StringUtils.isEmpty(password2)) {
                    throw new WnamException("Новый пароль не задан");
                }
                if (pass.equals(newuser.getPassword())) {
                    throw new WnamException("Новый пароль совпадает со старым");
                }
            }
            // A password change starts when either field is non-empty. Both fields must then match
            // and pass the configured password rules before the stored value is replaced and the
            // reset flag is cleared.
            if (!StringUtils.isEmpty(password1) || !StringUtils.isEmpty(password2)) {
                if ((updateUser.getPassword() != null && !updateUser.getPassword().equals(password2)) || !password2.equals(updateUser.getPassword())) {
                    throw new WnamException("Пароли не совпадают");
                }
                validatePassword(updateUser.getPassword(), settingsManager.find().getPasswordRules());
                newuser.setPassword(pass);
                newuser.setResetPass(false);
                user.setResetPass(false);
            }
            // Email and unit are copied on every accepted request, even when the password is left
            // unchanged.
            newuser.setEmail(updateUser.getEmail());
            newuser.setUnit(updateUser.getUnit());
            manager.update(newuser);
            user.setEmail(newuser.getEmail());
            user.setUnit(newuser.getUnit());
        }
    }

}
