/*
 * Keeps a record of network sessions in MongoDB and answers the portal's questions about them:
 * paged and filtered listings, lookups by MAC or IP, traffic and time totals per customer or MAC,
 * and removals. Times are compared as epoch milliseconds, and in the queries here an endTime of 0
 * marks a session that is still open. Paged queries count the matches first and then fetch one
 * page with the same Query object. On startup and shutdown open sessions are closed, but only when
 * this node is the sole Hazelcast member. A scheduled Hazelcast-aware task calls back into this
 * manager to delete stale sessions whose IP is 0.0.0.0.
 */
package com.pelvora.wnam.manager.sessions;

import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.spring.context.SpringAware;
import com.mongodb.client.DistinctIterable;
import com.pelvora.wnam.AccessServer;
import com.pelvora.wnam.Customer;
import com.pelvora.wnam.Session;
import com.pelvora.wnam.documents.ProfileStatus;
import com.pelvora.wnam.exceptions.DependException;
import com.pelvora.wnam.manager.AccessServerManager;
import com.pelvora.wnam.manager.BaseManager;
import com.pelvora.wnam.manager.CustomerManager;
import com.pelvora.wnam.reports.CustomerWrapper;
import com.pelvora.wnam.repository.SessionRepository;
import com.pelvora.wnam.services.ScheduledService;
import com.pelvora.wnam.services.vendors.VendorService;
import com.pelvora.wnam.utils.DateUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageImpl;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.data.mongodb.core.MongoOperations;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.CriteriaDefinition;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;

/**
 * Spring singleton built on BaseManager, whose update and remove calls this class relies on when
 * closing and deleting sessions.
 */
@Service
public class SessionManager extends BaseManager<Session> {

    @Autowired
    private SessionRepository repository;
    @Autowired
    private MongoOperations mongoTemplate;
    @Autowired
    private CustomerManager customerManager;
    @Autowired
    private AccessServerManager accessServerManager;
    @Autowired
    private VendorService vendorService;

    /**
     * Used only to read the cluster size when deciding whether startup or shutdown may close
     * sessions.
     */
    @Qualifier("hazelcastInstance")
    @Autowired
    private HazelcastInstance hazelcastInstance;

    @Autowired
    private ScheduledService scheduledService;

    /**
     * Closes leftover open sessions before registering the phantom cleanup task, so the task never
     * sees sessions from the previous run still open; the task is registered under a fixed name
     * with the values 30 and 60 passed to ScheduledService.
     */
    @PostConstruct
    public void init() {
        closeSessions();
        scheduledService.scheduleTask("session_check_phantom_task", new CheckOldPhantomTask(), 30L, 60L);
    }

    /**
     * On shutdown, open sessions are stamped with the current time, again only when this is the
     * last cluster member.
     */
    @PreDestroy
    public void done() {
        closeSessions();
    }

    @Override
    public SessionRepository getRepository() {
        return repository;
    }


    public Page<Session> findByMac(String mac, Pageable page) {
        return getRepository().findByMac(mac, page);
    }

    /**
     * value is applied as a case-insensitive regex pattern, exactly as given, to either mac or ip;
     * a null filtered_sites means no site restriction, while an empty one matches nothing because
     * $in with an empty list matches no document. startTime and endTime are taken from params
     * without conversion, so they must have the stored field type.
     */
    @SuppressWarnings("unchecked")
    public Page<Session> findLike(Map<String, Object> params, String value, Pageable pageable, Collection<String> filtered_sites) {
        Query query = new Query();
        if (!StringUtils.isEmpty(value)) {
            query.addCriteria(
                    new Criteria().orOperator(
                            new Criteria("mac").regex(value, "i"),
                            new Criteria("ip").regex(value, "i")
                    )
            );
        }
        if (filtered_sites != null) {
            query.addCriteria(new Criteria("siteId").in(filtered_sites));
        }

        if (params.get("startTime") != null) {
            query.addCriteria(new Criteria("startTime").gte(params.get("startTime")));
        }
        if (params.get("endTime") != null) {
            query.addCriteria(new Criteria("endTime").lte(params.get("endTime")));
        }

        // The count must run before query.with(pageable) adds skip, limit and sort to the same
        // Query, so that total covers every match and not just one page.
        long total = mongoTemplate.count(query, Session.class);
        List<Session> list = mongoTemplate.find(query.with(pageable), Session.class);
        // PageImpl is built raw, which is why the cast is unchecked.
        return (Page<Session>) new PageImpl(list, pageable, total);
    }

    /**
     * Same count-then-page order as findLike, with only the optional site filter.
     */
    @SuppressWarnings("unchecked")
    public Page<Session> find(Pageable pageable, Collection<String> filtered_sites) {
        Query query;
        if (filtered_sites == null) {
            query = new Query();
        } else {
            query = new Query(new Criteria("siteId").in(filtered_sites));
        }

        long total = mongoTemplate.count(query, Session.class);
        List<Session> list = mongoTemplate.find(query.with(pageable), Session.class);
        return (Page<Session>) new PageImpl(list, pageable, total);
    }

    /**
     * Exact mac match limited to the given sites, returned in full without paging or sorting.
     */
    public List<Session> findByMacAndSites(String mac, Collection<String> oldAreas) {
        Query query = new Query(
                new Criteria().andOperator(
                        new Criteria("mac").is(mac),
                        new Criteria("siteId").in(oldAreas)
                )
        );
        return mongoTemplate.find(query, Session.class);
    }

    @SuppressWarnings("unchecked")
    public Page<Session> findByMacAndIpLike(String mac, String ip, Pageable pageable) {
        Query query = new Query(
                new Criteria().andOperator(
                        new Criteria("mac").is(mac),
                        new Criteria("ip").regex(ip, "i")
                )
        );

        long total = mongoTemplate.count(query, Session.class);
        List<Session> list = mongoTemplate.find(query.with(pageable), Session.class);
        return (Page<Session>) new PageImpl(list, pageable, total);
    }

    public Collection<Session> findActive() {
        return getRepository().findActive();
    }

    /**
     * Keeps sessions on this IP that are open or ended within the last 150000 ms (2.5 minutes);
     * with now = 1,000,000 the cutoff is 850,000. The newest start wins, and null means none
     * qualified.
     */
    public Session findRecentByIp(String ip) {
        long endTime = System.currentTimeMillis() - 150000;
        List<Session> list = mongoTemplate.find(
                new Query(
                        new Criteria().andOperator(
                                new Criteria("ip").is(ip),
                                new Criteria().orOperator(
                                        new Criteria("endTime").is(0L),
                                        new Criteria("endTime").gte(endTime)
                                )
                        )
                ).with(Sort.by(Sort.Direction.DESC, "startTime")), Session.class);
        if (list.size() > 0) {
            return list.get(0);
        }
        return null;
    }

    /**
     * Only open sessions are matched and no sort is applied, so with several open sessions on one
     * IP the one returned follows the database's natural order.
     */
    public Session findActiveRecentByIp(String ip) {
        List<Session> list = mongoTemplate.find(
                new Query(
                    new Criteria().andOperator(
                            new Criteria("ip").is(ip),
                            new Criteria("endTime").is(0L)
                    )
                ), Session.class);
        if (list.size() > 0) {
            return list.get(0);
        }
        return null;
    }

    /**
     * A session matches if its start or its end lies inside [date1, date2], both inclusive; one
     * that started before date1 and ended after date2, or is still open with endTime 0 after
     * starting before date1, fits neither branch.
     */
    public List<Session> findActive(Date date1, Date date2) {
        Criteria criteria = new Criteria()
                .orOperator(
                        new Criteria().andOperator(
                                new Criteria("startTime").gte(date1.getTime()),
                                new Criteria("startTime").lte(date2.getTime())
                        ),
                        new Criteria().andOperator(
                                new Criteria("endTime").gte(date1.getTime()),
                                new Criteria("endTime").lte(date2.getTime())
                        )
                );
        return mongoTemplate.find(new Query(criteria).with(Sort.by(Sort.Direction.DESC, "startTime")), Session.class);
    }

    /**
     * Removes every session of the MAC, open or closed.
     */
    public void deleteByMac(String mac) {
        mongoTemplate.remove(new Query(
                new Criteria("mac").is(mac)
        ), Session.class);
    }

    /**
     * Needs startTime >= date1 and endTime <= date2; since 0 is below any date, open sessions that
     * started after date1 are removed too.
     */
    public void deleteFromPeriod(Date date1, Date date2) {
        mongoTemplate.remove(new Query(
                new Criteria("startTime").gte(date1.getTime()).and("endTime").lte(date2.getTime())
        ), Session.class);
    }

    /**
     * Adds up traffic and counts sessions over all of the customer's sessions with no time bound,
     * writing the totals into the given wrapper, which is also returned.
     */
    public CustomerWrapper fillByCustomer(CustomerWrapper cw) {
        Customer cust = cw.getCustomer();
        List<Session> list = mongoTemplate.find(
                new Query(new Criteria("customerId").is(cust.getId())), Session.class);
        long received = 0;
        long sent = 0;
        int sessions = 0;
        for (Session sess : list) {
            received += sess.getReceived();
            sent += sess.getSent();
            sessions++;
        }
        cw.setReceived(received);
        cw.setSent(sent);
        cw.setSessions(sessions);
        return cw;
    }

    /**
     * Guarded by cluster size so that a node leaving or joining a larger cluster does not end
     * sessions other members still serve; each open session gets the current time as endTime and
     * is saved one by one.
     */
    private void closeSessions() {
        if (hazelcastInstance.getCluster().getMembers().size() == 1) {
            for (Session session : getRepository().findActive()) {
                session.setEndTime(System.currentTimeMillis());
                update(session);
            }
        }
    }

    public List<Session> findRecent(String mac, long now, int back) {
        long startTime = now - back * 1000L;

        CriteriaDefinition cd;
        if (mac == null) {
            cd = new Criteria().andOperator(
                    new Criteria("ip").is("0.0.0.0"),
                    new Criteria().andOperator(
                            new Criteria("startTime").lte(now),
                            new Criteria("startTime").gte(startTime)
                    )
            );
        } else {
            cd = new Criteria().andOperator(
                    new Criteria("mac").is(mac),
                    new Criteria("ip").is("0.0.0.0"),
                    new Criteria().andOperator(
                            new Criteria("startTime").lte(now),
                            new Criteria("startTime").gte(startTime)
                    )
            );
        }

        return mongoTemplate.find(new Query(cd), Session.class);
    }

    /**
     * Same window as findRecent but with no IP or MAC filter, so it returns every session started
     * in the window.
     */
    private List<Session> findRecentPhantom(long now, int back) {
        long startTime = now - back * 1000L;

        CriteriaDefinition cd = new Criteria().andOperator(
            new Criteria("startTime").lte(now),
            new Criteria("startTime").gte(startTime)
        );

        return mongoTemplate.find(new Query(cd), Session.class);
    }

    /**
     * findOne returns a single open session even when the MAC has several.
     */
    public Session findActiveByMac(String mac) {
        CriteriaDefinition cd = new Criteria().andOperator(
                new Criteria("mac").is(mac),
                new Criteria("endTime").is(0)
        );

        return mongoTemplate.findOne(new Query(cd), Session.class);
    }

    /**
     * The result is whatever the vendor-specific closer for the access server's type returns, or 0
     * when s is null or no access server is registered at the session's server IP. Blocking runs
     * even when no server was found: the customer's block status, created if absent, gets until =
     * -1 and a "user, formatted time" who string.
     */
    public int stopSession(final String user, final Session s, final boolean isBlock) {
        int i = 0;
        if (s != null) {
            AccessServer as = accessServerManager.findByIp(s.getServer());
            if (as != null) {
                i = vendorService.getSessionCloseable(as.getType()).stopSession(as, s);
            }

            if (isBlock) {
                Customer cust = customerManager.find(s.getCustomerId());
                if (cust != null) {
                    ProfileStatus ps = cust.getBlock();
                    if (ps == null) {
                        ps = new ProfileStatus();
                    }
                    ps.setUntil(-1L);
                    ps.setWho (user + ", " + DateUtils.dtf(System.currentTimeMillis()));
                    cust.setBlock(ps);
                    customerManager.update(cust);
                }
            }
        }
        return i;
    }

    /**
     * Counts sessions of the MAC started in the last back seconds, narrowed to one site when site
     * is not null.
     */
    public long countRecentBySite(String mac, long now, int back, String site) {
        long startTime = now - back * 1000L;

        CriteriaDefinition cd;

        if (site != null) {
            cd = new Criteria().andOperator(
                new Criteria("mac").is(mac),
                new Criteria("siteId").is(site),
                new Criteria().andOperator(
                    new Criteria("startTime").lte(now),
                    new Criteria("startTime").gte(startTime)
                )
            );
        } else {
            cd = new Criteria().andOperator(
                new Criteria("mac").is(mac),
                new Criteria().andOperator(
                    new Criteria("startTime").lte(now),
                    new Criteria("startTime").gte(startTime)
                )
            );
        }
        return mongoTemplate.count(new Query(cd), Session.class);
    }

    /**
     * Answers 1 or 0 through exists rather than counting. back = 0 drops the time limit; otherwise
     * endTime must be at or after now - back*1000, which open sessions with endTime 0 never reach.
     */
    public long countRecentEndBySite(String mac, long now, int back, String site) {
        CriteriaDefinition cd;

        if (back == 0) {
            if (site != null) {
                cd = new Criteria().andOperator(
                    new Criteria("mac").is(mac),
                    new Criteria("siteId").is(site)
                );
            } else {
                cd = new Criteria("mac").is(mac);
            }
        } else {
            long endTime = now - back * 1000L;

            if (site != null) {
                cd = new Criteria().andOperator(
                    new Criteria("mac").is(mac),
                    new Criteria("siteId").is(site),
                    new Criteria("endTime").gte(endTime)
                );
            } else {
                cd = new Criteria().andOperator(
                    new Criteria("mac").is(mac),
                    new Criteria("endTime").gte(endTime)
                );
            }
        }

        return mongoTemplate.exists(new Query(cd), Session.class) ? 1L : 0L;
    }

    /**
     * Totals sessions, traffic and duration in milliseconds for one MAC. Three back values pick
     * calendar windows instead of a rolling one: 86460 gives local midnight today, 86520 the first
     * day of this week, 86580 the first day of this month, using the default time zone and locale.
     */
    public CustomerInfo countRecent(String mac, int back, boolean isNotPaid) {
        long now = System.currentTimeMillis();
        long startTime = now - back * 1000L;

        Calendar today = Calendar.getInstance();
        today.set(Calendar.HOUR_OF_DAY, 0);
        today.set(Calendar.MINUTE, 0);
        today.set(Calendar.SECOND, 0);
        today.set(Calendar.MILLISECOND, 0);

        // special "back" values: since start of today, of this week, of this month
        if (back == 86400+60) {
            startTime = today.getTimeInMillis();
        } else if (back == 86400+120) {
            // Moves the date within the current week to the locale's first weekday, keeping the
            // midnight time set above.
            today.set(Calendar.DAY_OF_WEEK, today.getFirstDayOfWeek());
            startTime = today.getTimeInMillis();
        } else if (back == 86400+180) {
            today.set(Calendar.DAY_OF_MONTH, 1);
            startTime = today.getTimeInMillis();
        }

        CriteriaDefinition cd;

        // Unpaid mode keeps open sessions; the other mode requires endTime != 0 and so counts only
        // finished sessions.
        if (isNotPaid) {
            cd = new Criteria().andOperator(
                new Criteria("mac").is(mac),
                new Criteria("paid").is(false),
                new Criteria().andOperator(
                    new Criteria("startTime").lte(now),
                    new Criteria("startTime").gte(startTime)
                )
            );
        } else {
            cd = new Criteria().andOperator(
                new Criteria("mac").is(mac),
                new Criteria().andOperator(
                    new Criteria("startTime").lte(now),
                    new Criteria("startTime").gte(startTime),
                    new Criteria("endTime").ne(0)
                )
            );
        }

        CustomerInfo ci = new CustomerInfo();

        List<Session> list = mongoTemplate.find(new Query(cd), Session.class);
        for (Session s : list) {
            ci.setSessions(ci.getSessions() + 1);
            ci.setReceived(ci.getReceived() + s.getReceived());
            ci.setSent(ci.getSent() + s.getSent());
            // Open sessions count their time up to now: start 400,000 with now = 1,000,000 adds
            // 600,000; closed ones add end minus start.
            ci.setSum(ci.getSum() + (s.getEndTime() == 0 ? (now - s.getStartTime()) : (s.getEndTime() - s.getStartTime())));
        }

        return ci;
    }

    public Collection<String> getCustomerIdsPeriod(Date startDate, Date endDate, Collection<String> filtered_sites, boolean onlyFresh) {
        // fresh must be true, or either true or false when onlyFresh is false.
        Collection<Boolean> fc = new ArrayList<>();
        fc.add(true);
        if (!onlyFresh) {
            fc.add(false);
        }

        Criteria query;
        if (filtered_sites == null) {
            query = new Criteria().andOperator(
                new Criteria("startTime").gte(startDate.getTime()),
                new Criteria("fresh").in(fc),
                new Criteria().orOperator(
                    new Criteria("endTime").is(0L),
                    new Criteria("endTime").lte(endDate.getTime())
                )
            );
        } else {
            query = new Criteria().andOperator(
                new Criteria("startTime").gte(startDate.getTime()),
                new Criteria("fresh").in(fc),
                new Criteria("siteId").in(filtered_sites),
                new Criteria().orOperator(
                    new Criteria("endTime").is(0L),
                    new Criteria("endTime").lte(endDate.getTime())
                )
            );
        }
        // Runs distinct on the raw collection named sessions, bypassing Spring's mapping, so
        // criteria field names must match the stored names.
        DistinctIterable<String> it = mongoTemplate.getCollection("sessions")
                .distinct("customerId", query.getCriteriaObject(), String.class);
        List<String> list = new ArrayList<>();
        return it.into(list);
    }

    public void checkOldPhantomSessions() {
        if (scheduledService.isDenyRunTasks()) {
            return;
        }

        long now = System.currentTimeMillis();

        List<Session> sessionList = findRecent(null, now, 360);
        sessionList.addAll(findRecentPhantom(now, 360));
        for (Session sess : sessionList) {
            if (now - sess.getStartTime() > 180000) {
                if ("0.0.0.0".equals(sess.getIp())) {
                    try {
                        remove(sess.getId());
                        log.debug("delete phantom session ID="+sess.getId()+", MAC="+sess.getMac());
                    } catch (DependException e) {
                        // A failed removal is logged and the loop carries on with the remaining
                        // sessions.
                        log.error(e.toString());
                    }
                }
            }
        }
    }

    /**
     * Sorts by ascending endTime, so if any session is still open the result is 0, the same value
     * returned for an empty collection.
     */
    public long findFirstDate() {
        List<Session> sessions = mongoTemplate.find(new Query().limit(1).with(Sort.by("endTime")), Session.class);
        if (sessions.isEmpty()) {
            return 0;
        }
        return sessions.get(0).getEndTime();
    }

    @SpringAware
    static class CheckOldPhantomTask implements Runnable, Serializable {

        private static final long serialVersionUID = 4328466086242858593L;
        private transient SessionManager sessionManager;

        @Autowired
        public void setSessionManager(SessionManager sessionManager) {
            this.sessionManager = sessionManager;
        }

        @Override
        public void run() {
            // Delegates to the injected manager, which has to be set before the task runs on a
            // member.
            sessionManager.checkOldPhantomSessions();
        }
    }
}
