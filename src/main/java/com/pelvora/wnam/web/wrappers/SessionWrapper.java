/*
 * Mutable holder that groups a session with its site and customer, so a view reads all three from
 * one object. Each field starts null and is set on its own; nothing here ties the three together
 * or checks that they match.
 */
package com.pelvora.wnam.web.wrappers;

import com.pelvora.wnam.Customer;
import com.pelvora.wnam.Session;
import com.pelvora.wnam.Site;

/**
 * A session with its site and customer, as shown in the session details dialog.
 */
public class SessionWrapper {

    private Session session;

    private Site site;

    private Customer customer;

    public Session getSession() {
        return session;
    }

    public void setSession(Session session) {
        this.session = session;
    }

    public Site getSite() {
        return site;
    }

    public void setSite(Site site) {
        this.site = site;
    }

    public Customer getCustomer() {
        return customer;
    }

    public void setCustomer(Customer customer) {
        this.customer = customer;
    }
}
