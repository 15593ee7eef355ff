/*
 * Read-only row view of a WebInterfaceUser. Most getters pass the user's fields through, the
 * creation and last-login dates are formatted with DateUtils.dtf, and no getter exposes the
 * password. countAdvCompany is the only mutable value: it is not read from the user, so the caller
 * must set it after construction, and it reads 0 until then.
 */
package com.pelvora.wnam.web.wrappers;

import com.pelvora.wnam.WebInterfaceUser;
import com.pelvora.wnam.utils.DateUtils;

/**
 * A web interface user as a row of the users and advertisers tables, without the password.
 */
public class UserWrapper {

    private final WebInterfaceUser user;

    private int countAdvCompany;

    public UserWrapper(WebInterfaceUser user) {
        this.user = user;
    }

    public String getId() {
        return user.getId();
    }

    public String getLogin() {
        return user.getLogin();
    }

    public WebInterfaceUser.Role getRole() {
        return user.getRole();
    }

    public boolean isEnabled() {
        return user.isEnabled();
    }

    public String getEmail() {
        return user.getEmail();
    }

    public String getCompanyName() {
        return user.getCompanyName();
    }

    public String getAdvINN() {
        return user.getAdvINN();
    }

    public String getAdvContractId() {
        return user.getAdvContractId();
    }

    public String getAgentId() {
        return user.getAgentId();
    }

    public String getBclient() {
        return user.getBclient();
    }

    public String getLastIp() {
        return user.getLastIp();
    }

    public String getCreateDate() {
        return DateUtils.dtf(user.getCreateDate());
    }

    public String getLastLoginDate() {
        return DateUtils.dtf(user.getLastLoginDate());
    }

    public int getCountAdvCompany() {
        return countAdvCompany;
    }

    public void setCountAdvCompany(int countAdvCompany) {
        this.countAdvCompany = countAdvCompany;
    }
}
