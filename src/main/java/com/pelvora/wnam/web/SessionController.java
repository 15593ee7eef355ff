/*
 * Serves the session pages: the page view, paged and filtered session data, one-session details,
 * and actions that delete sessions, stop or block them, and put customers on lists. getDocuments
 * debounces changes to the search text with state kept in the HTTP session. That state is a
 * counter of search requests, the last search text, and a list of one-slot queues through which
 * the request that runs the query passes its result to the requests it replaced. get starts a new
 * queue list on every page load. Site owners are limited to the sites of their client ids, and
 * users with hideMacTel see MACs and phones masked.
 */
package com.pelvora.wnam.web;

import com.pelvora.wnam.Customer;
import com.pelvora.wnam.Session;
import com.pelvora.wnam.Site;
import com.pelvora.wnam.WebInterfaceUser;
import com.pelvora.wnam.documents.Audit;
import com.pelvora.wnam.documents.CustomerLogEvent;
import com.pelvora.wnam.documents.NamedDocument;
import com.pelvora.wnam.documents.ProfileStatus;
import com.pelvora.wnam.exceptions.WnamException;
import com.pelvora.wnam.manager.AuditManager;
import com.pelvora.wnam.manager.BClientManager;
import com.pelvora.wnam.manager.CustomerManager;
import com.pelvora.wnam.manager.SiteManager;
import com.pelvora.wnam.manager.sessions.SessionManager;
import com.pelvora.wnam.utils.DateUtils;
import com.pelvora.wnam.utils.Utils;
import com.pelvora.wnam.web.wrappers.SessionWrapper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import javax.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.stereotype.Controller;
import org.springframework.ui.ModelMap;
import org.springframework.util.StringUtils;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping({"/wnam/sessions", "/lk/sessions"})
public class SessionController extends BaseController {
    // Session keys for the search counter, the list of waiting result queues and the last search
    // text. They are shared by all requests in one HTTP session.
    private static final String SESSION_SEARCH_TIME = "sessionSearchTime";
    private static final String SESSION_LAST_DATA = "sessionLastData";
    private static final String SESSION_SEARCH_FIELD = "sessionSearchField";

    @Autowired
    private SessionManager sessionManager;
    @Autowired
    private SiteManager siteManager;
    @Autowired
    private CustomerManager customerManager;
    @Autowired
    private BClientManager bClientManager;
    @Autowired
    private AuditManager auditManager;
    // Column names returned by getFields for this table.
    private static final String[] FIELDS = new String[]{"mac", "ip", "startTime", "endTime", "received", "sent"};

    // Renders the page. It resets the waiter queue list, creates the search counter if there is
    // none, and adds the sites sorted by address. Sites without an address sort before sites that
    // have one.
    @RequestMapping(method = RequestMethod.GET)
    public String get(ModelMap model, @RequestParam(required = false) String mac, HttpServletRequest request) throws WnamException {
        WebInterfaceUser user = getWebInterfaceUser();

        request.getSession().setAttribute(SESSION_LAST_DATA, new CopyOnWriteArrayList());
        AtomicLong searchTime = (AtomicLong) request.getSession().getAttribute(SESSION_SEARCH_TIME);
        if (searchTime == null) {
            searchTime = new AtomicLong();
            request.getSession().setAttribute(SESSION_SEARCH_TIME, searchTime);
        }

        // The MAC filter has HTML symbols removed before lookup. A matching customer is added to
        // the model as "customer".
        if (mac != null) {
            mac = Utils.removeHtmlSymbols(mac);
            Customer customer = customerManager.findByMac(mac);
            if (customer != null) {
                model.addAttribute("customer", customer);
            }
        }
        model.addAttribute("mac", mac);
        model.addAttribute("sites", siteManager.findAllFiltered((site, site2) -> {
            if (site.getAddress() != null && site2.getAddress() != null) {
                return site.getAddress().compareTo(site2.getAddress());
            } else if (site.getAddress() != null) {
                return 1;
            } else if (site2.getAddress() != null) {
                return -1;
            } else {
                return 0;
            }
        }, user, user.getRole().isSiteOwner() ? bClientManager.getClientsId(user.getBclient()) : null));
        return getPageName();
    }

    // Removes all sessions for the cleaned MAC and writes one DELETE audit event. A null MAC does
    // nothing.
    @RequestMapping(method = RequestMethod.POST, value = "/delete")
    @ResponseBody
    public void delete(@RequestParam String mac) throws WnamException {
        WebInterfaceUser principal = getWebInterfaceUser();

        if (mac != null) {
            mac = Utils.removeHtmlSymbols(mac);
            sessionManager.deleteByMac(mac);
            auditManager.addEvent(Audit.EventType.DELETE, principal, Session.class.getSimpleName());
        }
    }


    @RequestMapping(method = RequestMethod.GET, value = "/page")
    @ResponseBody
    public AjaxData<Session> getDocuments(final HttpServletRequest request) throws WnamException {
        WebInterfaceUser principal = getWebInterfaceUser();

        // "search[value]" is the table's global search text. It is compared with the text stored
        // from the previous request in this session.
        String globalSearchField = request.getParameter("search[value]");
        String searchField = (String) request.getSession().getAttribute(SESSION_SEARCH_FIELD);
        List<BlockingQueue> queueList = (List<BlockingQueue>) request.getSession().getAttribute(SESSION_LAST_DATA);
        if (queueList == null) {
            queueList = new CopyOnWriteArrayList<>();
            request.getSession().setAttribute(SESSION_LAST_DATA, queueList);
        }

        // when the search text changes, wait a moment; if a newer search arrives meanwhile, take its result instead of querying
        if ((searchField != null && !searchField.equals(globalSearchField)) ||
                (searchField == null && !StringUtils.isEmpty(globalSearchField))) {
            request.getSession().setAttribute(SESSION_SEARCH_FIELD, globalSearchField);
            AtomicLong searchTime = (AtomicLong) request.getSession().getAttribute(SESSION_SEARCH_TIME);
            if (searchTime == null) {
                searchTime = new AtomicLong();
                request.getSession().setAttribute(SESSION_SEARCH_TIME, searchTime);
            }
            // Example: request A for "ab" sets the counter to 1 and sleeps. Request B for "abc"
            // sets it to 2. A wakes, sees 1≠2 and waits on a queue. B sees 2==2, queries, and
            // feeds A's queue, so both return B's result.
            long requestTime = searchTime.incrementAndGet();
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            if (requestTime != searchTime.get()) {
                // A one-slot queue, registered so the querying request can hand over its result.
                // After 60 seconds or an interrupt, an empty result is returned, and the queue is
                // always removed afterwards.
                ArrayBlockingQueue<AjaxData<Session>> queue = new ArrayBlockingQueue<>(1);
                queueList.add(queue);
                try {
                    AjaxData<Session> result = queue.poll(60L, TimeUnit.SECONDS);
                    if (result == null) {
                        result = new AjaxData(Collections.emptyList());
                    }
                    return result;
                } catch (InterruptedException e) {
                    return new AjaxData(Collections.emptyList());
                } finally {
                    queueList.remove(queue);
                }
            }
        }

        // Reached when the search text is unchanged or this request is the latest one. The result
        // is then pushed into each registered queue, after clearing it so the slot is free.
        AjaxData<Session> lastData = getSessionAjaxData(request, principal, globalSearchField);

        if (queueList != null) {
            for (BlockingQueue q : queueList) {
                q.clear();
                q.offer(lastData);
            }
        }
        return lastData;
    }

    // Builds one table page from the request parameters "mac", "site", "activeSessions" and
    // "createTime", and the paging.
    private AjaxData<Session> getSessionAjaxData(HttpServletRequest request, WebInterfaceUser principal, String globalSearchField) {
        String mac = request.getParameter("mac");

        Collection<String> sites = null;
        String site = request.getParameter("site");
        if (!StringUtils.isEmpty(site)) {
            sites = Collections.singletonList(site);
        }
        // For site owners, a requested site outside their owned set is replaced by the whole set.
        // Example: owned {s1,s2} and site=s3 gives {s1,s2}. With no site requested, the owned set
        // is used.
        if (principal.getRole().isSiteOwner()) {
            Collection<String> owned = siteManager.filterByUser(principal, bClientManager.getClientsId(principal.getBclient()));
            if (sites == null || (owned != null && !owned.contains(site))) {
                sites = owned;
            }
        }

        Map<String, Object> params = new HashMap<>();

        Boolean activeSessions = Boolean.parseBoolean(request.getParameter("activeSessions"));
        if (activeSessions) {
            // An endTime of 0 selects sessions that are still open.
            params.put("endTime", 0);
        }

        // createTime is in minutes. 1440 means since local midnight today, and any other positive
        // value is a rolling window. For example, 60 gives startTime = now − 3,600,000 ms. Zero or
        // a negative value adds no filter.
        String createTime = request.getParameter("createTime");
        if (createTime != null && !createTime.isEmpty()) {
            int time = Integer.parseInt(createTime);
            if (time > 0) {
                if (time == 1440) {
                    Calendar c = Calendar.getInstance();
                    c.set(Calendar.MILLISECOND, 0);
                    c.set(Calendar.SECOND, 0);
                    c.set(Calendar.MINUTE, 0);
                    c.set(Calendar.HOUR_OF_DAY, 0);
                    params.put("startTime", c.getTime().getTime());
                } else {
                    params.put("startTime", System.currentTimeMillis() - 60000L * time);
                }
            }
        }

        Pageable page = getPageable(request);
        Page<Session> docList = loadPage(params, mac, globalSearchField, page, sites);
        List<Session> sl = new ArrayList<>();
        for (Session s : docList.getContent()) {
            // Masks the last three MAC octets. For example, aa:bb:cc:dd:ee:ff becomes
            // aa:bb:cc:XX:XX:XX.
            if (principal.isHideMacTel()) {
                s.setMac(s.getMac().substring(0, 9) + "XX:XX:XX");
            }
            sl.add(s);
        }
        // The total count comes from the page query, not from the size of this list.
        return new AjaxData<>(sl, docList.getTotalElements());
    }

    @Override
    protected String[] getFields() {
        return FIELDS;
    }

    protected String getPageName() {
        return "sessions";
    }

    // A MAC plus search text searches by MAC and IP pattern. A MAC alone uses the generic search
    // when sites are restricted, and a plain MAC lookup otherwise. Without a MAC, search text or
    // any time or active filter uses the generic search. Otherwise the sessions are paged by site.
    private Page<Session> loadPage(Map<String, Object> params, String mac, final String globalSearchField, final Pageable page, Collection<String> sites) {
        if (mac != null && !mac.isEmpty()) {
            if (globalSearchField != null && !globalSearchField.isEmpty()) {
                return sessionManager.findByMacAndIpLike(mac, globalSearchField, page);
            } else {
                if (sites != null) {
                    params.put("mac", mac);
                    return sessionManager.findLike(params, globalSearchField, page, sites);
                } else {
                    return sessionManager.findByMac(mac, page);
                }
            }
        } else if ((globalSearchField != null && !globalSearchField.isEmpty()) || !params.isEmpty()) {
            return sessionManager.findLike(params, globalSearchField, page, sites);
        } else {
            return sessionManager.find(page, sites);
        }
    }

    // Returns an empty wrapper for an unknown id. Otherwise it adds the session, its site when the
    // site id is not "", and its customer, masked for hideMacTel users.
    @RequestMapping(method = RequestMethod.GET, value = "/get")
    @ResponseBody
    public SessionWrapper find(@RequestParam(value = "id") String id) throws WnamException {
        WebInterfaceUser principal = getWebInterfaceUser();
        SessionWrapper sessionWrapper = new SessionWrapper();
        Session s = sessionManager.find(id);
        if (s == null) {
            return sessionWrapper;
        }

        if (principal.isHideMacTel()) {
            s.setMac(s.getMac().substring(0, 9) + "XX:XX:XX");
        }
        sessionWrapper.setSession(s);
        if (!"".equals(s.getSiteId())) {

            Site site = siteManager.find(s.getSiteId());
            sessionWrapper.setSite(site);
        }
        if (s.getCustomerId() != null) {
            Customer c = customerManager.find(s.getCustomerId());

            if (principal.isHideMacTel()) {
                c.setMac(c.getMac().substring(0, 9) + "XX:XX:XX");
                if (Utils.isMac(c.getLogin())) {
                    c.setLogin(c.getLogin().substring(0, 9) + "XX:XX:XX");
                }
                if (c.getPhone() != null && c.getPhone().length() >= 9) {
                    // Keeps the first four and the trailing characters of the phone. For example,
                    // 79001234567 becomes 7900*****67.
                    c.setPhone(c.getPhone().substring(0, 4) + "*****" + c.getPhone().substring(9, c.getPhone().length()));
                }
            }
            sessionWrapper.setCustomer(c);

        }
        return sessionWrapper;
    }

    @RequestMapping(method = RequestMethod.POST, value = "/stop")
    @ResponseBody
    public Session stop(@RequestParam String sessionId, @RequestParam String isBlock) throws WnamException {
        WebInterfaceUser principal = getWebInterfaceUser();
// мы передаем полное описание в селективе сессии, на сервере же важно только ид, которое разделено от описания пробелом
// надо отрезать
        if (sessionId != null && sessionId.contains(" ")) {
            sessionId = sessionId.substring(0, sessionId.indexOf(' '));
        }
        Session s = sessionManager.find(sessionId);
        if (s != null) {
            // isBlock "true" (ignoring case) blocks the customer. Any other value stops the
            // session under the principal's login. An unknown id returns null.
            boolean b = Boolean.parseBoolean(isBlock);

            if (b) {
                blockSession(principal, s);
            } else {
                sessionManager.stopSession(principal.getLogin(), s, false);
            }

        }
        return s;
    }

    // Blocks indefinitely (until -1) and records the user and the current time in "who". A clone
    // taken before the edit gives the audit its before and after states.
    private void blockSession(WebInterfaceUser user, Session s) {
        Customer cust = customerManager.find(s.getCustomerId());
        if (cust != null) {
            NamedDocument oldCust = cust.clone();
            ProfileStatus ps = cust.getBlock();
            if (ps == null) {
                ps = new ProfileStatus();
            }
            ps.setUntil(-1);
            ps.setWho(user + ", " + DateUtils.dtf(System.currentTimeMillis()));
            cust.setBlock(ps);
            customerManager.update(cust);
            auditManager.updateEvent(user, oldCust, cust);
        }
    }

    @RequestMapping(method = RequestMethod.POST, value = "/flush")
    @ResponseBody
    public int flush(@RequestParam String mac) throws WnamException {
        WebInterfaceUser principal = getWebInterfaceUser();
        Session s = sessionManager.findActiveByMac(mac);
        int i = 0;
        if (s != null) {
            i = sessionManager.stopSession(principal.getLogin(), s, false);
        }
        return i;
    }

    @RequestMapping(method = RequestMethod.POST, value = "/to_list")
    @ResponseBody
    public boolean to_listP(@RequestParam String mac, @RequestParam String list) throws WnamException {
        WebInterfaceUser principal = getWebInterfaceUser();
        Customer cust = customerManager.findByMac(mac);
        if (cust != null) {
            NamedDocument oldCust = cust.clone();
            if (principal.getRole() == WebInterfaceUser.Role.SITEOWNER) {
                cust.setOwner(principal.getUsername());
            }
            if ("WHITE".equals(list)) {
                cust.setSmsCode("WL");
            } else if ("BLACK".equals(list)) {
                ProfileStatus block = new ProfileStatus();
                block.setWho(principal.getLogin());
                block.setUntil(-1);
                cust.setSmsCode("BL");
                cust.setBlock(block);
            }
            if ("VIP".equals(list)) {
                cust.setNoad(true);
            }
            cust.addLogEntry(CustomerLogEvent.CustomerLogEventType.IMPORT, "", "Add to " + list + " list");
            customerManager.update(cust);
            auditManager.updateEvent(principal, oldCust, cust);
            return true;
        } else {
            return false;
        }
    }
}
