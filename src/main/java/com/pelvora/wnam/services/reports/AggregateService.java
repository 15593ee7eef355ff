/*
 * Rolls raw session and SMS records up into one history record per site per day, and runs that
 * roll-up daily on one cluster member at a time. init schedules AggregateTask through
 * ScheduledService, and that task calls back into run. run takes a Hazelcast map lock, works out
 * from the stored mark which days are missing, recomputes them with aggregateSessions, replaces
 * the stored records after the mark and moves the mark forward. aggregateSessions splits the range
 * into day periods with getTimePeriods and, for each day, merges four MongoDB aggregations by site
 * id.
 */
package com.pelvora.wnam.services.reports;

import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.core.IMap;
import com.hazelcast.spring.context.SpringAware;
import com.pelvora.wnam.documents.SessionsHistory;
import com.pelvora.wnam.manager.SessionsHistoryManager;
import com.pelvora.wnam.manager.sessions.SessionManager;
import com.pelvora.wnam.reports.TimePeriod;
import com.pelvora.wnam.services.ScheduledService;
import com.pelvora.wnam.utils.DateUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.data.mongodb.core.MongoOperations;
import org.springframework.data.mongodb.core.aggregation.Aggregation;
import org.springframework.data.mongodb.core.aggregation.AggregationOperation;
import org.springframework.data.mongodb.core.aggregation.AggregationResults;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.stereotype.Service;

@Service 
public class AggregateService implements Runnable {

    /**
     * One day in milliseconds; it serves both as the aggregation bucket and as the step for the
     * stored mark.
     */
    static final long DAY_MS = 24l*60l*60l*1000l;
    /**
     * Limits how far back a run reaches: at most 6*365 days before now are aggregated.
     */
    private static final long MAX_YEARS = 6;
    private final Logger log = LoggerFactory.getLogger(getClass());    
    @Autowired
    private SessionManager sessionManager;  
    @Autowired
    private SessionsHistoryManager sessionsHistoryManager;  
    @Autowired
    private ScheduledService scheduledService;    
    @Autowired
    private MongoOperations mongoTemplate;
    @Qualifier ("hazelcastInstance")
    @Autowired
    private HazelcastInstance hazelcastInstance;
    /**
     * Cluster-wide map used only for its per-key locks; SchedulerTaskService obtains the same map
     * by the same name.
     */
    private IMap<String,Integer> lockMap;
    
    @PostConstruct
    void init() { 
        lockMap = hazelcastInstance.getMap("lock_map");
        // The first run is one hour after the time DateUtils.trimDate gives for now; if that
        // moment has already passed, one day is added so the first run falls at that point on the
        // next day.
        long startTime =  DateUtils.trimDate(System.currentTimeMillis()) + 60*60*1000l;        
        long initialDelay = startTime - System.currentTimeMillis();        
        if (initialDelay < 0) {
            initialDelay += DAY_MS;
        }
        log.debug("Add task {}, initialDelay: {}, period: {}", "aggregate_sessions_task", initialDelay/1000, 24*60*60);
        // Delay and period are passed in seconds: initialDelay is divided by 1000, and the period
        // is 86400.
        scheduledService.scheduleTask("aggregate_sessions_task", new AggregateTask(), initialDelay/1000, 24*60*60);
        // Setting aggregate_sessions_task to any value, as a system property or environment
        // variable, also starts one immediate run on a daemon thread.
        if (System.getProperty("aggregate_sessions_task") != null || System.getenv("aggregate_sessions_task") != null) {        
            final Thread t = new Thread(this);
            t.setDaemon(true);
            t.start();
        }
    }

    @Override
    public void run() {                   
        if (scheduledService.isDenyRunTasks()) {
            return;
        } 
        log.debug("Start to aggregate sessions...");
        // tryLock does not wait: if another member or thread holds the lock, this run is skipped
        // rather than queued. The finally below releases the lock on every path, including the
        // early returns.
        if (!lockMap.tryLock("aggregate_sessions_task_lock")) {
            log.debug("Aggregate task is already running");
            return;
        }
        try {
            // lastDate is the stored mark, and aggregation starts one day after it.
            long lastDate = sessionsHistoryManager.getLastDate();
            if (lastDate == 0) {
                lastDate = sessionManager.findFirstDate();
                if (lastDate == 0) {
                    log.debug("Sessions is not found");
                    return;
                }
                // Placing the mark one day before the first session makes the first aggregated day
                // begin at that session's date.
                lastDate = lastDate - DAY_MS;
            } 
            final long endTime = System.currentTimeMillis();
            final long yesterday = endTime-DAY_MS;
            // Less than a full day since the mark means there is nothing new to aggregate. Past
            // this check, endTime - lastDate exceeds DAY_MS, so the mark arithmetic below stays
            // non-negative.
            if (lastDate >= yesterday) {
                return;
            }         
            // Example: a mark ten years old is moved to exactly 6*365 days before now.
            if (endTime-lastDate > MAX_YEARS*365*DAY_MS) {
                lastDate = endTime-MAX_YEARS*365*DAY_MS;
            }
            try {
                List<SessionsHistory> sessionsHistories = aggregateSessions(lastDate+DAY_MS, endTime);           
                // Aggregation runs first, so if it throws nothing is deleted. Records after the
                // mark, including the partial day from the previous run, are removed before the
                // fresh ones are stored, so no day is stored twice.
                sessionsHistoryManager.deleteAfterDate(lastDate);
                log.debug("Append {} session history items", sessionsHistories.size());
                sessionsHistoryManager.update(sessionsHistories);            
                // The mark is one day before the start of the last period. The partial final day
                // therefore falls after the mark and is deleted and recomputed on the next run.
                final long nextDate = lastDate + ((endTime - 1 - lastDate - DAY_MS) / DAY_MS) * DAY_MS;
                sessionsHistoryManager.updateLastDate(nextDate);
                log.debug("Aggregate sessions for {}", new Date(yesterday));
            } catch (Exception e) {
                // Any failure in aggregation or storage is logged, and when it comes before
                // updateLastDate the mark is left unchanged, so the same range is retried on the
                // next run.
                log.error(e.toString());
            }
        } finally {
            lockMap.unlock("aggregate_sessions_task_lock");       
            log.debug("Finish to aggregate sessions");
        }
    }
  
    /**
     * Returns records for every day from startTime up to endTime, each stamped with its day's
     * start time.
     */
    private List<SessionsHistory> aggregateSessions(long startTime, long endTime) {
        final List<SessionsHistory> result = new ArrayList<>();
        final List<TimePeriod> periods = getTimePeriods(startTime, endTime, DAY_MS);
        for (TimePeriod tp: periods) {            
            log.debug("Aggregate sessions for day: {}", DateUtils.getDateFormat().format(new Date(tp.getStartTime())));
            // A session counts toward the day in which it ended, not the day it started.
            Criteria query = new Criteria().andOperator(
                    new Criteria("endTime").gte(tp.getStartTime()),
                    new Criteria("endTime").lt(tp.getEndTime())
                    );             
            List<AggregationOperation> ao = new ArrayList<>();
            ao.add(Aggregation.match(query));
            // Totals per site: summed sent and received traffic and the number of sessions.
            ao.add( Aggregation.group("siteId")
                        .sum("sent")
                            .as("sent")
                        .sum("received")
                            .as("received")
                        .count()
                            .as("sessions")
                        .first("siteId")
                            .as("siteId")
                    );
            AggregationResults<SessionsHistory> list = mongoTemplate.aggregate(Aggregation.newAggregation(ao), "sessions", SessionsHistory.class); 
            
            ao = new ArrayList<>();        
            ao.add(Aggregation.match(query));
            // Grouping by site and mac first and then counting the groups per site counts distinct
            // mac values per site rather than sessions.
            ao.add(Aggregation.group("siteId", "mac"));
            ao.add(Aggregation.group("siteId")
                                .count()
                                    .as("uniqCustomers")
                                .first("siteId")
                                    .as("siteId"));
            AggregationResults<SessionsHistory> customersList = mongoTemplate.aggregate(Aggregation.newAggregation(ao), "sessions", SessionsHistory.class);        
            Map<String, SessionsHistory> map = new HashMap<>();
            for (SessionsHistory cust: customersList.getMappedResults()) {
                map.put(cust.getSiteId(), cust);
            } 
            
            ao = new ArrayList<>();        
            // The same distinct-mac count, restricted to sessions flagged fresh, gives the new
            // customers per site.
            ao.add(Aggregation.match(query.and("fresh").is(true)));
            ao.add(Aggregation.group("siteId", "mac"));
            ao.add(Aggregation.group("siteId")
                                .count()
                                    .as("newCustomers")
                                .first("siteId")
                                    .as("siteId")
                                    );
            AggregationResults<SessionsHistory> newCustomersList = mongoTemplate.aggregate(Aggregation.newAggregation(ao), "sessions", SessionsHistory.class);
            Map<String, SessionsHistory> newMap = new HashMap<>();
            for (SessionsHistory cust: newCustomersList.getMappedResults()) {
                newMap.put(cust.getSiteId(), cust);
            }
            
            // SMS records use a time field and a site field, so a new day filter is built and site
            // is copied into siteId to match the other maps.
            query = new Criteria().andOperator(
                    new Criteria("time").gte(tp.getStartTime()),
                    new Criteria("time").lt(tp.getEndTime())
                    );
            ao = new ArrayList<>();        
            ao.add(Aggregation.match(query));
            ao.add(Aggregation.group("site")
                                .count()
                                    .as("smsCount")
                                .first("site")
                                    .as("siteId")
                                    );
            AggregationResults<SessionsHistory> smsList = mongoTemplate.aggregate(Aggregation.newAggregation(ao), "smsStat", SessionsHistory.class);
            Map<String, SessionsHistory> smsMap = new HashMap<>();
            for (SessionsHistory cust: smsList.getMappedResults()) {
                smsMap.put(cust.getSiteId(), cust);
            }
            
            // Only sites with at least one ended session that day produce a record; customer and
            // SMS counts for sites absent from the totals are dropped.
            for (SessionsHistory sessionsHistory: list.getMappedResults()) {
                // Clears the id, which after grouping holds the group key, before the record is
                // stored.
                sessionsHistory.setId(null);
                sessionsHistory.setTime(tp.getStartTime());
                SessionsHistory cust = map.get(sessionsHistory.getSiteId());
                if (cust != null) {
                    sessionsHistory.setUniqCustomers(cust.getUniqCustomers());
                }
                cust = newMap.get(sessionsHistory.getSiteId());
                if (cust != null) {
                    sessionsHistory.setNewCustomers(cust.getNewCustomers());
                }
                SessionsHistory smsCount = smsMap.get(sessionsHistory.getSiteId());
                if (smsCount != null) {
                    sessionsHistory.setSmsCount(smsCount.getSmsCount());
                }
                // Records whose empty() is true are not kept.
                if (!sessionsHistory.empty()) {
                    result.add(sessionsHistory);
                }
            }
        }         
        return result;
    }

    /**
     * Example: start S, end S + 2.5 days and a one-day interval give [S, S+1d), [S+1d, S+2d) and
     * [S+2d, S+3d), so the last period runs past endTime. A start at or after endTime gives an
     * empty list.
     */
    private List<TimePeriod> getTimePeriods(long startTime, long endTime, long interval) {
        List<TimePeriod> result = new ArrayList<>();
        for (long time=startTime;endTime>time; time+=interval) {
            long etime = time+interval;
            result.add(new TimePeriod(time, etime));
        }
        return result;
    }
    
    @SpringAware
    public static class AggregateTask implements Runnable, Serializable {
        private static final long serialVersionUID = -80482811357942654L;
        private transient AggregateService aggregateService;  
        @Override
        public void run() {
            aggregateService.run();
        }    
        
        @Autowired
        public void setAggregateService(AggregateService aggregateService) {
            this.aggregateService = aggregateService;
        }
    }
}
