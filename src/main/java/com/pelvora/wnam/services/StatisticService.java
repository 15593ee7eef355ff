/*
 * Gathers dashboard statistics and runs the periodic housekeeping jobs behind them. init reads the
 * session limits, binds cluster-wide Hazelcast counters and the active-customer map, and schedules
 * five Runnable tasks. Each task calls back into one public method here: flushing stale sessions,
 * applying or lifting customer blocks, probing RADIUS latency, checking that access servers
 * respond, or refilling site SMS quotas. getStatistic and the other report methods then read the
 * managers, the shared counters, the active-customer map and the radius_delay value the probe task
 * last stored. Every scheduled method returns at once while scheduledService.isDenyRunTasks() is
 * true.
 */
package com.pelvora.wnam.services;

import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.Appender;
import ch.qos.logback.core.FileAppender;

import com.hazelcast.config.Config;
import com.hazelcast.config.EvictionPolicy;
import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.core.PartitionAware;
import com.hazelcast.crdt.pncounter.PNCounter;
import com.hazelcast.spring.context.SpringAware;
import com.pelvora.wnam.AccessServer;
import com.pelvora.wnam.Customer;
import com.pelvora.wnam.Session;
import com.pelvora.wnam.Site;
import com.pelvora.wnam.WebInterfaceUser;
import com.pelvora.wnam.documents.AuthParams;
import com.pelvora.wnam.documents.BaseDocument;
import com.pelvora.wnam.documents.CustomerLogEvent;
import com.pelvora.wnam.documents.LimitParams;
import com.pelvora.wnam.documents.RedirectParams;
import com.pelvora.wnam.exceptions.DependException;
import com.pelvora.wnam.manager.AccessServerManager;
import com.pelvora.wnam.manager.AdvHistoryManager;
import com.pelvora.wnam.manager.AppParameterManager;
import com.pelvora.wnam.manager.BClientManager;
import com.pelvora.wnam.manager.CounterManager;
import com.pelvora.wnam.manager.CustomerManager;
import com.pelvora.wnam.manager.PageContainerManager;
import com.pelvora.wnam.manager.SettingsManager;
import com.pelvora.wnam.manager.SiteManager;
import com.pelvora.wnam.manager.WirelessAccessPointManager;
import com.pelvora.wnam.manager.licenses.LicenseManager;
import com.pelvora.wnam.manager.sessions.SessionManager;
import com.pelvora.wnam.manager.sessions.SessionReportManager;
import com.pelvora.wnam.reports.SiteOwnerStatisticInfo;
import com.pelvora.wnam.reports.StatisticInfo;
import com.pelvora.wnam.reports.TimeTrafficInfo;
import com.pelvora.wnam.reports.TrafficInfo;
import com.pelvora.wnam.services.security.SecurityUtils;
import com.pelvora.wnam.services.system.SystemInfo;
import com.pelvora.wnam.services.system.SystemService;
import com.pelvora.wnam.utils.DateUtils;
import com.pelvora.wnam.utils.Utils;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;

import org.bson.Document;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Bean;
import org.springframework.context.support.PropertySourcesPlaceholderConfigurer;
import org.springframework.data.mongodb.core.MongoOperations;
import org.springframework.stereotype.Service;
import org.tinyradius.packet.AccessRequest;
import org.tinyradius.packet.RadiusPacket;
import org.tinyradius.util.RadiusClient;
import org.tinyradius.util.RadiusException;

@Service
public class StatisticService {
    /**
     * Negative sentinels stored in radius_delay; a measured delay is elapsed seconds and so never
     * negative, which keeps the four cases apart in getStatistic.
     */
    private static final double RD_MISCONFIG = -3.0d;
    private static final double RD_TIMEOUT = -2.0d;
    private static final double RD_NOTUSED = -1.0d;
    /**
     * Seconds; used both as the time-to-live of active-customer entries and as the default
     * session_max_interim.
     */
    private static final int ACTIVE_TIMEOUT = 1800;

    private final Logger log = LoggerFactory.getLogger(this.getClass());

    @Autowired
    private AccessServerManager accessServerManager;
    @Autowired
    private SiteManager siteManager;
    @Autowired
    private CustomerManager customerManager;
    @Autowired
    private SessionManager sessionManager;
    @Autowired
    private SessionReportManager sessionReportManager;
    @Autowired
    private AdvHistoryManager advHistoryManager;
    @Autowired
    private LicenseManager licenseManager;
    @Autowired
    private WirelessAccessPointManager wapManager;
    @Autowired
    private SettingsManager settingsManager;
    @Autowired
    private PageContainerManager pageContainerManager;
    @Autowired
    private CounterManager counterManager;
    @Autowired
    private BClientManager clientManager;


    /**
     * Epoch millis set in init; getStatistic subtracts it from the current time to report this
     * node's uptime.
     */
    private long start_time;

    @Autowired
    private AppParameterManager environment;

    /**
     * Starts as RD_TIMEOUT, so the dashboard shows the timeout message until checkRadiusDelay has
     * run once.
     */
    private double radius_delay = RD_TIMEOUT;

    @Autowired
    private MongoOperations mongoTemplate;

    @Autowired
    private Config config;
    @Qualifier("hazelcastInstance")
    @Autowired
    private HazelcastInstance hazelcastInstance;
    @Autowired
    private ScheduledService scheduledService;
    @Autowired
    private SystemService systemService;
    @Autowired
    private ClusterService clusterService;

    /**
     * Seconds from session start after which flushStaleSessions ends a session; 0, the default,
     * turns the whole flush off.
     */
    private int session_max_lifetime;
    /**
     * Seconds since a session's last update after which it counts as stale; only checked when
     * session_max_lifetime is not 0.
     */
    private int session_max_interim;
    private boolean session_stop_expired;

    /**
     * Hazelcast PN counters are looked up by name, so every cluster member sharing a name reads
     * and changes the same value.
     */
    private PNCounter smsSend;
    private PNCounter smsVerified;
    private PNCounter callSend;
    private PNCounter callVerified;
    private PNCounter processedRecords;
    private PNCounter processedCmds;
    private PNCounter processedFlows;
    private PNCounter activeServers;
    /**
     * Counts 30-second ticks of CheckAsResponseTask between access-server checks; shared across
     * the cluster like the other counters.
     */
    private PNCounter checkAsResponseCounter;


    /**
     * Distributed map from customer key to site id; entries expire ACTIVE_TIMEOUT seconds after
     * their last put, so its size approximates customers seen within the last half hour.
     */
    private Map<CustomerKey, String> activeCustomers;

    private String hostname;


    @PostConstruct
    public void init() {
        // Runs before any other setup so the log file location is written out once at start.
        findLogPath();
        log.debug("StatisticService start");
        start_time = System.currentTimeMillis();
        // Property values arrive as strings; the defaults give a lifetime of 0 (flushing off), an
        // interim of 1800 and no RADIUS stop for expired sessions.
        session_max_lifetime = Utils.parseInt(environment.getProperty("session_max_lifetime", "0"));
        session_max_interim = Utils.parseInt(environment.getProperty("session_max_interim", "" + ACTIVE_TIMEOUT));
        session_stop_expired = Boolean.parseBoolean(environment.getProperty("session_stop_expired", "false"));
        log.debug("Session maximum life time is " + session_max_lifetime + " seconds");
        // Must run before anything touches activeCustomers, since this is where the map field is
        // first assigned.
        createCache();

        smsSend = hazelcastInstance.getPNCounter("sms_send_counter");
        smsVerified = hazelcastInstance.getPNCounter("sms_verified_counter");
        callSend = hazelcastInstance.getPNCounter("call_send_counter");
        callVerified = hazelcastInstance.getPNCounter("call_verified_counter");
        processedRecords = hazelcastInstance.getPNCounter("wnam_api_service_processes_records");
        processedCmds = hazelcastInstance.getPNCounter("processed_cmds_counter");
        processedFlows = hazelcastInstance.getPNCounter("processed_flows_counter");
        activeServers = hazelcastInstance.getPNCounter("active_servers_counter");
        checkAsResponseCounter = hazelcastInstance.getPNCounter("check_as_response_counter");

        // Start delays are staggered (10, 12, 14 and 60) so the tasks do not all begin together;
        // the server check repeats every 30, the others every 60.
        scheduledService.scheduleTask("flush_stale_sessions_task", new FlushStaleSessionsTask(), 10, 60);
        scheduledService.scheduleTask("fix_customer_block_task", new FixCustomerBlockTask(), 12, 60);
        scheduledService.scheduleTask("check_radius_delay_task", new CheckRadiusDelayTask(), 14, 60);
        scheduledService.scheduleTask("check_as_response_task", new CheckAsResponseTask(), 60, 30);

        // Builds the next local midnight: tomorrow's date with hour, minute, second and
        // millisecond zeroed.
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DAY_OF_YEAR, 1);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        // Milliseconds from now until that midnight; dividing by 1000 below makes the first refill
        // land near midnight, then repeat every 86400. For example at 23:00 this is 3600000 and
        // the delay becomes 3600.
        long startTime = calendar.getTimeInMillis() - System.currentTimeMillis();
        scheduledService.scheduleTask("refill_site_sms_limit_task", new RefillSiteSmsLimitTask(), startTime / 1000, 3600L * 24);

        try {
            // If reading the host name fails it stays empty, and getStatistic reports the empty
            // string.
            hostname = Utils.execReadToString("hostname");
        } catch (IOException e) {
            hostname = "";
            e.printStackTrace();
        }
    }

    /**
     * Static so Spring can build this placeholder post-processor early, without first creating
     * StatisticService and its injected fields.
     */
    @Bean
    public static PropertySourcesPlaceholderConfigurer propertySourcesPlaceholderConfigurer() {
        return new PropertySourcesPlaceholderConfigurer();
    }

    private void createCache() {
        // Zero synchronous backups and one asynchronous backup, LRU eviction and a TTL of
        // ACTIVE_TIMEOUT seconds for the active-customer map.
        config.getMapConfig("active_customers_map").setBackupCount(0).setAsyncBackupCount(1).setEvictionPolicy(EvictionPolicy.LRU).setTimeToLiveSeconds(ACTIVE_TIMEOUT);
        activeCustomers = hazelcastInstance.getMap("active_customers_map");
    }

    /**
     * Returns an empty list when nobody is logged in. Admins pass null as the site filter, while
     * other users pass only the sites siteManager allows for them and their active clients.
     */
    public Collection<TrafficInfo> getTraffic(long startDate, long endDate, int period) {
        WebInterfaceUser principal = SecurityUtils.principal();
        if (principal == null)
            return new ArrayList<>();


        Collection<String> sites;
        if (principal.isAdmin())
            sites = null;
        else
            sites = siteManager.filterByUser(SecurityUtils.principal(), clientManager.getClientsId(clientManager.getActiveClientId()));

        return sessionReportManager.getTrafficInfo(startDate, endDate, period, sites);
    }

    /**
     * Builds one StatisticInfo snapshot from database counts, shared counters, the last RADIUS
     * probe, MongoDB server status, cluster membership, the licence and host metrics.
     */
    public StatisticInfo getStatistic() {
        StatisticInfo statistic = new StatisticInfo();
        statistic.setServerCount(accessServerManager.getCount());
        // Six buckets per progress bar: 0 reached within 5 minutes, 1 within an hour, 2 within a
        // day, 3 longer ago, 4 never recorded, 5 disabled.
        int[] apc = new int[6];
        int[] aco = new int[6];
        Map<String, Integer> reachableMap = accessServerManager.getLastReachableMin();
        for (AccessServer as : accessServerManager.findAll()) {
            int lu;
            if (!as.isEnabled())
                lu = 5;
            else {
                // A server with no entry in the reachability map defaults to -1 and lands in
                // bucket 4.
                int lastReachableMin = reachableMap.getOrDefault(as.getId(), -1);
                if (lastReachableMin == -1)
                    lu = 4;
                else if (lastReachableMin <= 5) // <= 5 min
                    lu = 0;
                else if (lastReachableMin <= 60) // <= 1 hr
                    lu = 1;
                else if (lastReachableMin <= 1440) // <= 1 day
                    lu = 2;
                else
                    lu = 3;
            }
            aco[lu]++;
        }
        // co_s is the total number of servers, used as the divisor for the percentages.
        int co_s = 0;
        for (int i = 0; i <= 5; i++) {
            co_s += aco[i];
        }
        for (int i = 0; i <= 5; i++) {
            // Rounded per bucket, so the percentages need not add up to 100: counts {2,1,0,0,0,0}
            // give {67,33,0,0,0,0}. With no servers 0/0 is NaN, and Math.round(NaN) is 0, so every
            // bucket shows 0.
            apc[i] = (int) Math.round(100.0 * aco[i] / co_s);
        }
        statistic.setAccessServerProgressBar(new StatisticInfo.ProgressBar(apc, aco));
        statistic.setActiveAccessPoints(wapManager.getActiveAp());
        // Only the cluster counter is used here; the U figure is fixed at 0 and the text is the
        // count followed by " T".
        int activeSrv = (int) activeServers.get();
        statistic.setActiveServicesT(activeSrv);
        statistic.setActiveServicesU(0);
        statistic.setActiveServices(activeSrv + " T");
        statistic.setSiteCount(siteManager.getCount());
        int[] pc = new int[6];
        int[] co = new int[6];
        // Sites use the same six buckets as access servers, keyed by site id and based on the
        // last-used minute.
        Map<String, Integer> lastUsed = siteManager.getLastUsedMin();
        for (Site site : siteManager.findAll()) {
            int lu;
            if (!site.isEnabled())
                lu = 5;
            else {
                int lastUsedMin = lastUsed.getOrDefault(site.getId(), -1);
                if (lastUsedMin == -1)
                    lu = 4;
                else if (lastUsedMin <= 5) // <= 5 min
                    lu = 0;
                else if (lastUsedMin <= 60) // <= 1 hr
                    lu = 1;
                else if (lastUsedMin <= 1440) // <= 1 day
                    lu = 2;
                else
                    lu = 3;
            }
            co[lu]++;
        }
        co_s = 0;
        for (int i = 0; i <= 5; i++) {
            co_s += co[i];
        }
        for (int i = 0; i <= 5; i++) {
            pc[i] = (int) Math.round(100.0 * co[i] / co_s);
        }
        statistic.setSiteProgressBar(new StatisticInfo.ProgressBar(pc, co));
        statistic.setCustomerCount(customerManager.getCount());
        statistic.setSessionCount(sessionManager.getCount());
        // Size of the TTL-bound map, so customers not refreshed within ACTIVE_TIMEOUT seconds have
        // already dropped out.
        statistic.setActiveCustomerCount(activeCustomers.size());

        statistic.setFlowsProcessedCount(processedRecords.get());
        statistic.setFlowsNFProcessedCount(processedFlows.get());
        statistic.setCmdsProcessedCount(processedCmds.get());
        // Uptime in whole seconds since init, then formatted by formatTime.
        statistic.setUptimeRaw((System.currentTimeMillis() - start_time) / 1000);
        statistic.setUptime(formatTime(statistic.getUptimeRaw()));

        statistic.setAdLogins(advHistoryManager.getAdvShow());
        statistic.setAdClicks(advHistoryManager.getAdvClick());

        long sms_send = smsSend.get();
        long sms_verified = smsVerified.get();
        // Shown as "sent/verified", for example 12/9, with the two numbers also stored separately.
        statistic.setSmsCount(sms_send + "/" + sms_verified);
        statistic.setSmsCountS(sms_send);
        statistic.setSmsCountV(sms_verified);

        long call_send = callSend.get();
        long call_verified = callVerified.get();
        statistic.setCallCount(call_send + "/" + call_verified);
        statistic.setCallCountS(call_send);
        statistic.setCallCountV(call_verified);

        statistic.setPageForModerationCount(pageContainerManager.countForModeration());

        statistic.setVersion(licenseManager.getWnamVersion());

        statistic.setHostname(hostname);

        // The sentinels are compared exactly because they are assigned as constants. A measured
        // delay is graded good below 0.3 seconds, a problem below 1 second and bad otherwise, with
        // three decimals.
        if (radius_delay == RD_TIMEOUT)
            statistic.setRadiusResponse("таймаут или ошибка взаимодействия");
        else if (radius_delay == RD_MISCONFIG)
            statistic.setRadiusResponse("пароль radius не совпадает");
        else if (radius_delay == RD_NOTUSED)
            statistic.setRadiusResponse("сервис не требуется");
        else if (radius_delay < 0.3)
            statistic.setRadiusResponse(String.format("%.3f", radius_delay) + " с., [хорошо]");
        else if (radius_delay < 1)
            statistic.setRadiusResponse(String.format("%.3f", radius_delay) + " с., [проблема]");
        else
            statistic.setRadiusResponse(String.format("%.3f", radius_delay) + " с., [плохо]");
        statistic.setRadiusResponseRaw(radius_delay);

        // serverStatus with repl: 1 also returns replica-set details; uptime comes back as a
        // Double and is cut to whole seconds.
        Document cr = mongoTemplate.executeCommand("{ serverStatus: 1 , repl: 1 }");
        statistic.setMongoUptimeRaw(((Double) cr.get("uptime")).longValue());
        statistic.setMongoUptime(formatTime(statistic.getMongoUptimeRaw()));

        Document oc = (Document) cr.get("opcounters");
        // Adds the insert, query, delete and update counters into one total, accepting each as
        // either Integer or Long.
        long j = getIntOrLongCounter(oc, "insert") + getIntOrLongCounter(oc, "query") + getIntOrLongCounter(oc, "delete") + getIntOrLongCounter(oc, "update");
        statistic.setMongoOpsCounters(String.valueOf(j));

        statistic.setServersInCluster(hazelcastInstance.getCluster().getMembers().size());

        // Replica details need a valid licence with the cluster feature. The member count is the
        // size of the slaves document when there is one, or 0 when only replicationProgress is
        // present; otherwise it is left unset.
        if (licenseManager.isValid() && licenseManager.isEnabled("cluster") && cr.get("repl") != null) {
            Document re = (Document) cr.get("repl");
            statistic.setMongoPrimaryName((String) re.get("primary"));
            if (re.get("slaves") != null) {
                Document re_m = (Document) re.get("slaves");
                statistic.setMongoRSetMembers(re_m.size());
            } else if (re.get("replicationProgress") != null) {
                statistic.setMongoRSetMembers(0);
            }
        }
        // The cluster role is reported only with the cluster feature and when Utils.isData accepts
        // the CLUSTER_ROLE system property.
        if (licenseManager.isEnabled("cluster") && Utils.isData(System.getProperty("CLUSTER_ROLE"))) {
            statistic.setClusterRole(clusterService.getCurrentClusterRole());
        }
        statistic.setDaysToExpiration(licenseManager.getLicenseDaysToExpiration());

        // A failure while reading host RAM, CPU or disk figures is logged at debug level and
        // leaves those fields unset, so the rest of the snapshot is still returned.
        try {
            SystemInfo systemInfo = systemService.getSystemInfo();
            statistic.setRam(systemInfo.getRam());
            statistic.setCpu(systemInfo.getCpu());
            statistic.setHdd(systemInfo.getHdd());
        } catch (Throwable e) {
            log.debug(e.getMessage());
        }

        return statistic;
    }

    /**
     * Document.getInteger casts the stored value; when the server returned a Long the cast throws
     * ClassCastException and the value is read again as Long.
     */
    private long getIntOrLongCounter(Document d, String key) {
        long ret;
        try {
            ret = d.getInteger(key);
        } catch (ClassCastException x) {
            ret = d.getLong(key);
        }
        return ret;
    }

    /**
     * This only logs the file of the first FileAppender on the "com.pelvora.wnam" logger. It
     * returns after that, and does nothing if there is none.
     */
    private void findLogPath() {
        // The cast assumes Logback is the SLF4J binding, which the imports here rely on.
        LoggerContext context = (LoggerContext) LoggerFactory.getILoggerFactory();
        for (ch.qos.logback.classic.Logger logger : context.getLoggerList()) {
            if (logger.getName().equals("com.pelvora.wnam")) {
                for (Iterator<Appender<ILoggingEvent>> index = logger.iteratorForAppenders(); index.hasNext(); ) {
                    Appender<ILoggingEvent> appender = index.next();
                    if (appender instanceof FileAppender) {
                        FileAppender<?> fileAppender = (FileAppender<?>) appender;
                        File logFile = new File(fileAppender.getFile());
                        log.debug("Log file: {}", logFile.getAbsolutePath());
                        return;
                    }
                }
            }
        }
    }

    /**
     * Only the CUSTOMER type is recorded; putting again for the same id replaces the site and
     * restarts the entry's TTL.
     */
    public void updateActive(String id, String site, active type) {
        if (type == active.CUSTOMER)
            activeCustomers.put(new CustomerKey(id), site);
    }

    /**
     * Keys are compared by their serialized form in the Hazelcast map, so a new CustomerKey with
     * the same id removes the stored entry.
     */
    public void removeActive(String id, active type) {
        if (type == active.CUSTOMER)
            activeCustomers.remove(new CustomerKey(id));
    }


    /**
     * Every known site starts at 0, then each active customer adds one to its site. A site id
     * missing from findAll still appears, starting at 1; for example sites A and B with customers
     * on A, A and C give {A:2, B:0, C:1}.
     */
    public Map<String, Integer> getActiveBySite() {
        Map<String, Integer> map = new HashMap<>();
        for (Site site : siteManager.findAll()) {
            map.put(site.getId(), 0);
        }
        for (String ssite : activeCustomers.values()) {
            map.compute(ssite, (k, v) -> v == null ? 1 : v + 1);
        }
        return map;
    }

    public void flushStaleSessions() {
        if (scheduledService.isDenyRunTasks()) {
            return;
        }
        // A lifetime of 0 disables this task completely, including the interim check below.
        if (session_max_lifetime == 0)
            return;
        long now = System.currentTimeMillis();
        for (Session sess : sessionManager.findActive()) {
            // Stale when the session is older than the lifetime or has had no update for longer
            // than the interim; seconds are turned into millis with long arithmetic. For example
            // with lifetime 3600, a session that started 3601000 ms ago is flushed.
            if (session_max_lifetime > 0 && now - sess.getStartTime() > session_max_lifetime * 1000L
                    || session_max_interim > 0 && now - sess.getLastTime() > session_max_interim * 1000L) {
                int i = -1;
                // A session with an IP is closed by setting its end time and may be stopped in
                // RADIUS; a session without an IP is deleted instead, and a DependException from
                // that delete is ignored.
                if (Utils.isData(sess.getIp())) {
                    sess.setEndTime(now);
                    sessionManager.update(sess);
                    if (session_stop_expired)
                        i = sessionManager.stopSession("-", sess, false);
                } else {
                    try {
                        sessionManager.remove(sess);
                    } catch (DependException ignored) {
                    }
                }
                // Sessions are keyed by MAC here, matching the id given to updateActive for
                // customers.
                activeCustomers.remove(new CustomerKey(sess.getMac()));
                // Duration in seconds from session start to now, used only in the log line; i
                // stays -1 unless stopSession ran.
                int d = (int) ((now - sess.getStartTime()) / 1000);
                String duration = Utils.convertSecondToHHMMString(d);
                log.debug("flush expired session ID=" + sess.getId() + ", MAC=" + sess.getMac() + ", stopped=" + i + ", duration=" + duration);
            }
        }
    }

    /**
     * Runs two passes over blocked customers and then one over expiring activations, saving each
     * changed customer at once.
     */
    public void fixCustomerBlock() {
        if (scheduledService.isDenyRunTasks()) {
            return;
        }
        long now = System.currentTimeMillis();
        List<Customer> l = customerManager.findBlocked();
        for (Customer cust : l) {
            // Lifts a timed block once its end time has passed; until values of -1 and 0 are never
            // treated as end times.
            if (cust.getBlock().getUntil() != -1 && cust.getBlock().getUntil() != 0 && cust.getBlock().getUntil() < now) {
                log.debug("unblock blocked customer: " + cust.getLogin() + ", b_until: " + cust.getBlock().getUntil() + ", b_who:" + cust.getBlock().getWho());
                cust.getBlock().setUntil(0);
                cust.getBlock().setWho("");
                customerManager.update(cust);
            }
            // A scheduled block whose start time has passed takes effect: the start is cleared,
            // until becomes -1 so the first pass will not lift it, and the block is marked as set
            // by the system with the current time.
            if (cust.getBlock().getWhen() != 0 && cust.getBlock().getWhen() < now) {
                log.debug("block unblocked customer: " + cust.getLogin() + ", b_when: " + cust.getBlock().getWhen() + ", b_who:" + cust.getBlock().getWho());
                cust.getBlock().setWhen(0);
                cust.getBlock().setUntil(-1);
                cust.getBlock().setWho("{system} " + DateUtils.dtf(now));
                customerManager.update(cust);
            }
        }
        l = customerManager.findExpiring();
        for (Customer cust : l) {
            // Once the validation expiry time has passed it is set to 1 instead of 0, and a RESET
            // entry is added to the customer log.
            if (cust.getValidationExpiresDate() != 0 && now > cust.getValidationExpiresDate()) {
                log.debug("expire activation MAC=" + cust.getMac() + ", customer: " + cust.getPhone());
                cust.setValidationExpiresDate(1L);
                cust.addLogEntry(CustomerLogEvent.CustomerLogEventType.RESET, null, "expire activation");
                customerManager.update(cust);
            }
        }
    }

    public void checkRadiusDelay() {
        if (scheduledService.isDenyRunTasks()) {
            return;
        }

        // The literal "disabled" skips the probe and records RD_NOTUSED; any other value,
        // including a missing one, is used as the RADIUS host.
        String radius_host = environment.getProperty("radius_host");
        if ("disabled".equals(radius_host)) {
            radius_delay = RD_NOTUSED;
            return;
        }
        long start = System.currentTimeMillis();
        RadiusClient rc = new RadiusClient(radius_host, environment.getProperty("radiusd_secret"));
        // A PAP Access-Request with a fixed test user name, password and NAS attributes; only the
        // round-trip time or the kind of reply matters.
        AccessRequest ar = new AccessRequest("00:00:00:00:00:00", "password");
        ar.setAuthProtocol(AccessRequest.AUTH_PAP);
        ar.addAttribute("NAS-Identifier", "wnam_tester");
        ar.addAttribute("NAS-IP-Address", "1.1.1.1");
        ar.addAttribute("Service-Type", "Login-User");
        // One retry with a 2000 ms socket timeout bounds how long one probe can block the
        // scheduler thread.
        rc.setRetryCount(1);
        try {
            rc.setSocketTimeout(2000);
            RadiusPacket response = rc.authenticate(ar);
            // An Access-Reject is recorded as RD_MISCONFIG, read on the dashboard as a secret
            // mismatch. Any other reply records the elapsed seconds, e.g. 150 ms becomes 0.15.
            if ("Access-Reject".equals(response.getPacketTypeName())) {
                radius_delay = RD_MISCONFIG;
            } else {
                radius_delay = (System.currentTimeMillis() - start) / 1000.0d;
            }
        } catch (RadiusException | IOException x) {
            // Network or protocol errors record RD_TIMEOUT; the client is closed in every case.
            radius_delay = RD_TIMEOUT;
        } finally {
            rc.close();
        }
    }

    /**
     * Runs once a day near midnight and resets the monthly SMS quota of each site whose configured
     * refill day is today.
     */
    public void refillSiteBatchSmsLimit() {
        if (scheduledService.isDenyRunTasks()) {
            return;
        }

        log.info("Start refillSiteBatchSmsLimit...");
        Calendar today = Calendar.getInstance();
        int day = today.get(Calendar.DAY_OF_MONTH);
        List<Site> to_update = new LinkedList<>();
        for (Site s : siteManager.findAll()) {
            LimitParams lp = s.getLimitParams();
            // Needs a positive batch limit and a refill day. A refill day beyond the month's
            // length fires on the month's last day; for example day 31 in a 30-day month fires on
            // the 30th.
            if (lp != null && lp.getSmsSiteBatchLimit() != null && lp.getSmsSiteBatchLimit() > 0 && lp.getSmsSiteBatchDay() != null && (day == lp.getSmsSiteBatchDay() || day == today.getActualMaximum(Calendar.DAY_OF_MONTH) && lp.getSmsSiteBatchDay() > today.getActualMaximum(Calendar.DAY_OF_MONTH))) {
                // Sites already at their full limit with both notice flags clear are skipped, so
                // only sites that really change are written.
                if (s.getSmsSiteBatchLimitLeft() != lp.getSmsSiteBatchLimit() || s.isSmsSiteBatchLimitNotified100Percent() || s.isSmsSiteBatchLimitNotified80Percent()) {
                    s.setSmsSiteBatchLimitLeft(lp.getSmsSiteBatchLimit());
                    s.setSmsSiteBatchLimitNotified100Percent(false);
                    s.setSmsSiteBatchLimitNotified80Percent(false);
                    to_update.add(s);
                }
            }
        }
        // Updates are collected first and written after the loop ends.
        for (Site s : to_update) {
            siteManager.update(s);
        }
        log.debug("refillSiteBatchSmsLimit updated " + to_update.size() + " sites");
    }

    public void checkAsResponse() {
        if (scheduledService.isDenyRunTasks()) {
            return;
        }
        // An interval of 0 or 1 turns checking off. Otherwise the interval is in seconds and
        // checks happen every interval/30 ticks.
        int aci = settingsManager.find().getAsCheckInterval();
        if (aci == 0 || aci == 1)
            return;
        // the task runs every 30 seconds; check servers once per configured interval
        long k = checkAsResponseCounter.incrementAndGet();
        // With an interval of 300, k must reach 10, so servers are checked about every 300
        // seconds. Below 30, aci/30 is 0 and every tick checks. Subtracting k rather than setting
        // 0 brings the shared counter back to zero from the value this node saw.
        if (k >= aci / 30) {
            checkAsResponseCounter.subtractAndGet(k);
            for (AccessServer as : accessServerManager.findAll()) {
                // Only enabled servers that answer get their last-reachable time updated; silent
                // ones keep the old time and move to older buckets in getStatistic.
                if (as.isEnabled() && checkAsReachable(as))
                    accessServerManager.updateLastReachable(as.getId());
            }
        }
    }

    /**
     * realIp takes precedence over ip. A "host:port" realIp probes only that port; otherwise ports
     * 22, 23 and 80 are tried in turn, plus 8728 for type "Mikrotik", stopping at the first that
     * connects.
     */
    private boolean checkAsReachable(AccessServer as) {
        int port = 0;
        String ip;
        if (as.getRealIp() != null) {
            int j = as.getRealIp().indexOf(':');
            if (j != -1) {
                ip = as.getRealIp().substring(0, j);
                port = Utils.parseInt(as.getRealIp().substring(j + 1));
            } else
                ip = as.getRealIp();
        } else
            ip = as.getIp();

        boolean ret;
        if (port != 0) {
            ret = checkTcpPortReachable(ip, port, 1000);
        } else {
            // Each probe waits up to 1000 ms, so an unreachable server can take up to four
            // seconds.
            ret = checkTcpPortReachable(ip, 22, 1000);
            if (!ret)
                ret = checkTcpPortReachable(ip, 23, 1000);
            if (!ret)
                ret = checkTcpPortReachable(ip, 80, 1000);
            if (!ret && "Mikrotik".equals(as.getType()))
                ret = checkTcpPortReachable(ip, 8728, 1000);
        }
        return ret;
    }

    /**
     * Reachable means a TCP connect to ip:port finished within timeout milliseconds. The connected
     * state is read in finally, before close, and any error while closing is ignored.
     */
    private boolean checkTcpPortReachable(String ip, int port, int timeout) {
        boolean ret = false;
        Socket s = null;
        try {
            s = new Socket();
            s.setReuseAddress(true);
            SocketAddress sa = new InetSocketAddress(ip, port);
            s.connect(sa, timeout);
        } catch (IOException e) {
            // port not reachable
        } finally {
            if (s != null) {
                if (s.isConnected())
                    ret = true;
                try {
                    s.close();
                } catch (Exception e) {
                }
            }
        }
        return ret;
    }

    /**
     * Turns seconds into days, hours, minutes and seconds, leaving out leading zero parts. For
     * example 90061 gives "1 д. 1 ч. 1 м. 1 с.". Hours show whenever days do, minutes only when
     * minutes or hours are nonzero, so 86405 gives "1 д. 0 ч. 5 с.".
     */
    private String formatTime(long time) {
        String hd = "", hs = "", hm = "";
        int d = (int) Math.floor(time / 86400);
        int h = (int) Math.floor((time % 86400) / 3600);
        int m = (int) Math.floor((time % 3600) / 60);
        int s = (int) (time % 60);
        if (d > 0)
            hd = d + " д. ";
        if (h > 0 || d > 0)
            hs = h + " ч. ";
        if (m > 0 || h > 0)
            hm = m + " м. ";
        return hd + hs + hm + s + " с.";
    }

    /**
     * Site owners see the sites of their own client ids, and other users see their filtered sites;
     * traffic is read for the last hour only.
     */
    public SiteOwnerStatisticInfo getSiteOwnerStatistic(WebInterfaceUser user) {
        SiteOwnerStatisticInfo statistic = new SiteOwnerStatisticInfo();

        Collection<Site> sc;
        if (user.getRole().isSiteOwner())
            sc = siteManager.findAllFiltered(user, clientManager.getClientsId(user.getBclient()));
        else
            sc = siteManager.findAllFiltered(user);
        statistic.setSites(sc.size());

        Date d2 = new Date();
        Date d1 = new Date();
        d1.setTime(System.currentTimeMillis() - 3600000L);
        Collection<TimeTrafficInfo> tti = sessionReportManager.getSiteTraffic(d1, d2, sc.stream().map(BaseDocument::getId).collect(Collectors.toList()));

        int j = 0;
        for (TimeTrafficInfo ti : tti) {
            for (Site s : sc) {
                // Each traffic row's period is matched against a site's address; a site counts as
                // active only when both received and sent are positive, and the inner loop stops
                // at the first address match.
                if (s.getAddress().equals(ti.getPeriod())) {
                    if (ti.getReceived() > 0 && ti.getSent() > 0)
                        j++;
                    break;
                }
            }
        }
        statistic.setActive_sites(j);

        for (Site s : sc) {
            if (s == null) continue;
            AuthParams ap = siteManager.getAuthParams(s);
            if (ap != null && Utils.isData(ap.getFormName()))
                statistic.setSms_form(ap.getFormName());
            RedirectParams rp = siteManager.getRedirectParams(s);
            if (rp != null && Utils.isData(rp.getFormName()))
                statistic.setRedirect_form(rp.getFormName());

            // The loop ends once both form names are known. Until then a later site with a form
            // name replaces the value taken from an earlier one.
            if (statistic.getSms_form() != null && statistic.getRedirect_form() != null)
                break;
        }

        return statistic;
    }

    public enum active {
        CUSTOMER
    }

    @SpringAware
    static class FlushStaleSessionsTask implements Runnable, Serializable {
        private static final long serialVersionUID = -8135050233755128608L;
        private transient StatisticService statisticService;

        @Autowired
        public void setStatisticService(StatisticService statisticService) {
            this.statisticService = statisticService;
        }

        @Override
        public void run() {
            statisticService.flushStaleSessions();
        }
    }

    @SpringAware
    static class FixCustomerBlockTask implements Runnable, Serializable {
        private static final long serialVersionUID = -5050318883617478815L;
        private transient StatisticService statisticService;

        @Autowired
        public void setStatisticService(StatisticService statisticService) {
            this.statisticService = statisticService;
        }

        @Override
        public void run() {
            statisticService.fixCustomerBlock();
        }
    }

    @SpringAware
    static class CheckRadiusDelayTask implements Runnable, Serializable {
        private static final long serialVersionUID = -5050318883617478816L;
        private transient StatisticService statisticService;

        @Autowired
        public void setStatisticService(StatisticService statisticService) {
            this.statisticService = statisticService;
        }

        @Override
        public void run() {
            statisticService.checkRadiusDelay();
        }
    }

    @SpringAware
    static class CheckAsResponseTask implements Runnable, Serializable {
        private static final long serialVersionUID = -5050318883617478817L;
        private transient StatisticService statisticService;

        @Autowired
        public void setStatisticService(StatisticService statisticService) {
            this.statisticService = statisticService;
        }

        @Override
        public void run() {
            statisticService.checkAsResponse();
        }
    }

    @SpringAware
    static class RefillSiteSmsLimitTask implements Runnable, Serializable {
        private static final long serialVersionUID = -5050318883617478818L;
        private transient StatisticService statisticService;

        @Autowired
        public void setStatisticService(StatisticService statisticService) {
            this.statisticService = statisticService;
        }

        @Override
        public void run() {
            statisticService.refillSiteBatchSmsLimit();
        }
    }

    /**
     * Every key returns the same partition key, so all active-customer entries sit in one
     * Hazelcast partition.
     */
    private static class CustomerKey implements Serializable, PartitionAware<String> {
        private static final String partitionKey = "active_customers";
        private final String key;

        public CustomerKey(String key) {
            this.key = key;
        }

        public String getKey() {
            return key;
        }

        @Override
        public String getPartitionKey() {
            return CustomerKey.partitionKey;
        }

        @Override
        public String toString() {
            return key;
        }
    }
}
