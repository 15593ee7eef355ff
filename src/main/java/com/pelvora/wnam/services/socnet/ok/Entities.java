/*
 * Holds the users list found in the entities part of a discussions reply, with a toString that
 * shows up when that reply is logged.
 */
package com.pelvora.wnam.services.socnet.ok;

import java.util.List;

public class Entities {

    private List<OkUser> users;

    public List<OkUser> getUsers() {
        return users;
    }

    public void setUsers(List<OkUser> users) {
        this.users = users;
    }

    @Override
    public String toString() {
        return "Entities{" +
                "users=" + users +
                '}';
    }
}
