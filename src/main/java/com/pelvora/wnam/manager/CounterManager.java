/*
 * Counts events per type, site and minute in the Hazelcast map counter_5m_map and later folds them
 * into five-minute Counter documents. Increments go through CounterEntryProcessor on the key's
 * owner, so concurrent adds to one minute combine there. A scheduled SaveTask calls
 * saveAndResetCounters, which adds each finished minute into its bucket's Counter, read and
 * written through the counter_map cache, and then deletes the minute entry. Reports query Counter
 * documents from MongoDB and sum them in memory by type and window. init must run before any count
 * call, because it creates cache5m and schedules the save task.
 */
package com.pelvora.wnam.manager;

import com.hazelcast.config.MapConfig;
import com.hazelcast.core.IMap;
import com.hazelcast.core.PartitionAware;
import com.hazelcast.map.EntryBackupProcessor;
import com.hazelcast.map.EntryProcessor;
import com.hazelcast.spring.context.SpringAware;
import com.pelvora.wnam.documents.Counter;
import com.pelvora.wnam.documents.CounterType;
import com.pelvora.wnam.reports.CounterByType;
import com.pelvora.wnam.reports.CounterInfo;
import com.pelvora.wnam.repository.BaseRepository;
import com.pelvora.wnam.repository.CountersRepository;
import com.pelvora.wnam.services.ScheduledService;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Sort;
import org.springframework.data.mongodb.core.MongoOperations;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.stereotype.Service;

/**
 * Cached manager for Counter documents; createCache supplies counter_map, which is backed by
 * CounterCacheStore over the repository.
 */
@Service
public class CounterManager extends HzCachedManager<Counter> {

    /**
     * Used as the hostId of every minute key built here, and CounterKey returns hostId as its
     * partition key, so all minute entries share one Hazelcast partition.
     */
    private static final String partitionId = "counter5m";
    /**
     * Minute and five-minute lengths in milliseconds; keys store time as whole epoch minutes, and
     * a bucket spans five of them.
     */
    private static final long MINUTE = 1000 * 60;
    private static final long FIVE_MINUTE = 1000 * 60 * 5;
    /**
     * Passed to scheduleTask as the save task's second timing argument.
     */
    private static final int SAVE_TIMEOUT = 60;
    private final Logger log = LoggerFactory.getLogger(getClass());

    @Autowired
    private CountersRepository repository;
    @Autowired
    private MongoOperations mongoTemplate;
    @Autowired
    private ScheduledService scheduledService;
    /**
     * Running count for each (type, site, minute, hostId), created in init; entries live until
     * saved or until the map's time-to-live ends.
     */
    private IMap<CounterKey, Integer> cache5m;

    @Override
    void init() {
        super.init();
        // The config is set before getMap so it applies to the map. An unsaved minute entry is
        // dropped after 300 seconds, and it has one asynchronous backup and no synchronous backup.
        config.getMapConfig("counter_5m_map").setAsyncBackupCount(1).setBackupCount(0)
                .setTimeToLiveSeconds(300);
        cache5m = hazelcastInstance.getMap("counter_5m_map");
        scheduledService.scheduleTask("counter_save_task", new SaveTask(), 10, SAVE_TIMEOUT);
    }

    @Override
    protected Map<String, Counter> createCache() {
        // The counter_map config is registered before getMap; otherwise the map would be created
        // without the store and time-to-live.
        configureMap(config);
        return hazelcastInstance.getMap("counter_map");
    }

    @Override
    public long flushCache() {
        // Minute counts are cleared as well, so no unsaved minute reaches a Counter after the
        // flush.
        cache5m.clear();
        return super.flushCache();
    }

    private void configureMap(com.hazelcast.config.Config config) {
        // Entries expire after 300 seconds; misses are loaded and writes are stored through
        // CounterCacheStore, so the cache and the repository stay in step.
        MapConfig mapConf = new MapConfig("counter_map").setTimeToLiveSeconds(300);
        mapConf.getMapStoreConfig().setEnabled(true).setImplementation(new CounterCacheStore(repository));
        mapConf.setBackupCount(0);
        mapConf.setAsyncBackupCount(1);
        config.addMapConfig(mapConf);
    }

    @Override
    protected void put(Counter t) {
        ((IMap<String, Counter>) getCache()).set(t.getId(), t);
    }

    @Override
    public CountersRepository getRepository() {
        return repository;
    }

    /**
     * An empty site is counted under "1"; a null site is passed on unchanged.
     */
    public void countEvent(CounterType type, String site) {
        if ("".equals(site))
            site = "1";
        countEventAdd(type, site, 1);
    }

    /**
     * Replaces the current minute's count; later countEventAdd calls in the same minute add to
     * this value.
     */
    public void countEventSet(CounterType type, String site, int value) {
        CounterKey key = new CounterKey(type, site, (int)(System.currentTimeMillis() / MINUTE), partitionId);
        cache5m.put(key, value);
    }

    /**
     * submitToKey runs the increment asynchronously on the key's owner, and the returned future is
     * ignored, so the count may land just after this method returns.
     */
    public void countEventAdd(CounterType type, String site, int value) {
        CounterKey key = new CounterKey(type, site, (int)(System.currentTimeMillis() / MINUTE), partitionId);
        cache5m.submitToKey(key, new CounterEntryProcessor(value));
    }

    @SpringAware
    private static class SaveTask implements Runnable, Serializable {
        private static final long serialVersionUID = 4127652705223954392L;

        private transient CounterManager counterManager;

        @Autowired
        public void setCounterManager(CounterManager counterManager) {
            this.counterManager = counterManager;
        }

        @Override
        public void run() {
            counterManager.saveAndResetCounters();
        }
    }

    /**
     * Folds finished minutes into five-minute Counter documents and removes them; runs from
     * SaveTask.
     */
    private void saveAndResetCounters() {
        // The run is skipped when ScheduledService reports that tasks are denied.
        if (scheduledService.isDenyRunTasks())
            return;
        int time = (int)(System.currentTimeMillis() / MINUTE);
        try {
            for (Map.Entry<CounterKey, Integer> entry : cache5m.entrySet()) {
                CounterKey key = entry.getKey();
                // Only minutes before the current one are saved, so the minute still receiving
                // adds is left for a later run.
                if (key.getTime() < time) {
                    Integer value = entry.getValue();
                    // Null or non-positive counts are not saved or removed; they stay until the
                    // map's time-to-live drops them.
                    if (value != null && value > 0) {
                        String counterKey = key.getCounterKey();
                        Counter counter = find(counterKey);
                        if (counter == null) {
                            // The bucket starts at the minute rounded down to a multiple of five.
                            // Example: minute 29000003 gives start 29000000 × 60000 ms and an end
                            // 300000 ms later.
                            long startTime = (key.getTime() / 5) * 5 * MINUTE;
                            long endTime = startTime + FIVE_MINUTE;
                            counter = new Counter(counterKey, key.getType(), key.getSite(), key.getHostId(),
                                    startTime, endTime);
                        }
                        // total accumulates every minute of the bucket, while max keeps the
                        // highest single-minute count.
                        counter.setTotal(counter.getTotal() + value);
                        counter.setMax(Math.max(counter.getMax(), value));
                        update(counter);
                        // The minute is removed only after update, so it is added to its Counter
                        // once; a failure before this leaves it for the next run.
                        cache5m.remove(key);
                    }
                }
            }
        } catch (Exception e) {
            // An exception ends this run's loop; entries not yet processed wait for the next run
            // or expire.
            log.error("", e);
        }
    }

    public List<CounterInfo> getReport(Date date, Collection<String> sites) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        // The Calendar is moved back and restored step by step, giving windows of five minutes,
        // one hour and one day that all end at date.
        long endTime = c.getTime().getTime();
        c.add(Calendar.MINUTE, -5);
        long startFivemin = c.getTimeInMillis();
        c.add(Calendar.MINUTE, 5);
        c.add(Calendar.HOUR_OF_DAY, -1);
        long startHour = c.getTimeInMillis();
        c.add(Calendar.HOUR_OF_DAY, 1);
        c.add(Calendar.DAY_OF_YEAR, -1);
        long startDay = c.getTimeInMillis();
        List<CounterInfo> ret = new ArrayList<>();
        Criteria criteria;
        // Counters are loaded once for the whole day window; the shorter windows are filtered from
        // the same list by getCounter.
        if (sites != null) {
            criteria = new Criteria()
                    .andOperator(new Criteria("startTime").gte(startDay), new Criteria("endTime").lte(endTime),
                            new Criteria("site").in(sites));
        } else {
            criteria = new Criteria()
                    .andOperator(new Criteria("startTime").gte(startDay), new Criteria("endTime").lte(endTime));
        }
        List<Counter> list = mongoTemplate
                .find(new Query(criteria).with(Sort.by("startTime")), Counter.class);
        // Only types that occur in the loaded list get a row.
        Set<CounterType> types = list.stream().map(Counter::getType).collect(Collectors.toSet());
        for (CounterType ct : types) {
            CounterInfo cinfo = new CounterInfo();
            cinfo.setType(ct);
            cinfo.setFivemin(getCounter(ct, startFivemin, endTime, list));
            cinfo.setHour(getCounter(ct, startHour, endTime, list));
            cinfo.setDay(getCounter(ct, startDay, endTime, list));
            // A type is left out when every window's total is zero or less, because getCounter
            // returns null then.
            if (cinfo.getFivemin() != null || cinfo.getHour() != null || cinfo.getDay() != null) {
                ret.add(cinfo);
            }
        }
        return ret;
    }

    /**
     * Covers the day that ends at date, for all types.
     */
    public Collection<CounterByType> getDayReport(Date date, Collection<String> sites) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        long endTime = c.getTime().getTime();
        c.add(Calendar.DAY_OF_MONTH, -1);
        long startTime = c.getTimeInMillis();
        return getCountersByTypes(startTime, endTime, null, sites);
    }

    /**
     * Returns one row per distinct start time in [startTime, endTime], then empty five-minute rows
     * up to endTime.
     */
    public Collection<CounterByType> getCountersByTypes(long startTime, long endTime,
                                                        Collection<CounterType> types, Collection<String> sites) {
        Criteria criteria =
                new Criteria().andOperator(new Criteria("startTime").gte(startTime), new Criteria("endTime").lte(endTime));
        // These add conditions to the same criteria that already holds the time range.
        if (types != null) {
            criteria.and("type").in(types);
        }
        if (sites != null) {
            criteria.and("site").in(sites);
        }
        // Tracks the start of the current row; with no counters, filling starts from startTime.
        long time = startTime;
        List<Counter> counters = mongoTemplate.find(new Query(criteria).with(Sort.by("startTime")), Counter.class);
        List<CounterByType> list = new ArrayList<>();
        if (!counters.isEmpty()) {
            Counter counter0 = counters.get(0);
            time = counter0.getStartTime();
            CounterByType counterByType = new CounterByType(counter0.getStartTime(), counter0.getEndTime());
            list.add(counterByType);
            for (Counter counter : counters) {
                // Grouping relies on the sort by startTime: a new row begins each time the start
                // time grows.
                if (counter.getStartTime() > time) {
                    counterByType = new CounterByType(counter.getStartTime(), counter.getEndTime());
                    list.add(counterByType);
                    time = counter.getStartTime();
                }
                // Values are summed into array slots indexed by the counter type's ordinal.
                counterByType.getValuesT()[counter.getType().ordinal()] += counter.getTotal();
                counterByType.getValuesM()[counter.getType().ordinal()] += counter.getMax();
                counterByType.getValuesA()[counter.getType().ordinal()] += counter.getAverage();
            }
        }
        // Empty rows continue from the last row's start. Example with no counters, startTime 0 and
        // endTime 15 minutes: rows [5,10] and [10,15] minutes are added.
        time += FIVE_MINUTE;
        while (time < endTime) {
            list.add(new CounterByType(time, time + FIVE_MINUTE));
            time += FIVE_MINUTE;
        }
        return list;
    }

    /**
     * Loads one type's counters in the period from MongoDB and sums them with getCounter.
     */
    public Counter getPeriodCounters(CounterType ct, long startTime, long endTime) {
        Criteria criteria =
                new Criteria().andOperator(new Criteria("startTime").gte(startTime), new Criteria("endTime").lte(endTime),
                        new Criteria("type").is(ct));
        List<Counter> list =
                mongoTemplate.find(new Query(criteria).with(Sort.by("startTime")), Counter.class);
        return getCounter(ct, startTime, endTime, list);
    }

    /**
     * Sums the counters of the type that lie within startTime..endTime; the period also sets the
     * average's divisor. Returns null when the summed total is not positive.
     */
    private Counter getCounter(CounterType ct, long startTime, long endTime, List<Counter> list) {
        int total = 0;
        int max = 0;
        for (Counter c : list) {
            if (c.getType() == ct && c.getStartTime() >= startTime && c.getEndTime() <= endTime) {
                // The result's max is the highest bucket max among matching counters, not a sum.
                max = Math.max(max, c.getMax());
                total += c.getTotal();
            }
        }
        Counter ret = null;
        if (total > 0) {
            ret = new Counter();
            // k scales the divisor. A day of 1440 minutes divided by 60 gives 24, so the average
            // is per hour. An hour of 60 minutes divided by 12 gives 5, so it is per five minutes.
            // Any other span gives a per-minute average.
            int k = 1;
            if (endTime - startTime == 3600 * 24 * 1000L)
                k = 60;
            else if (endTime - startTime == 3600 * 1000L)
                k = 12;
            ret.setStartTime(startTime);
            ret.setEndTime(endTime);
            ret.setType(ct);
            ret.setTotal(total);
            ret.setMax(max);
            // Example: total 240 over a day window gives 240 / (1440 / 60) = 10.
            ret.setAverage((float)total / ((endTime - startTime) / MINUTE / k));
        }
        return ret;
    }

    /**
     * Keys compare by type, site, hostId and minute; the minute is epoch milliseconds divided by
     * MINUTE.
     */
    private static class CounterKey implements Serializable, PartitionAware<String> {
        private static final long serialVersionUID = -4969741096974436962L;
        private final CounterType type;
        private final String site;
        private final String hostId;
        private final int time;

        CounterKey(CounterType type, String site, int time, String hostId) {
            this.type = type;
            this.site = site;
            this.time = time;
            this.hostId = hostId;
        }

        public CounterType getType() {
            return type;
        }

        public String getSite() {
            return site;
        }

        public String getHostId() {
            return hostId;
        }

        public int getTime() {
            return time;
        }

        String getCounterKey() {
            // The id joins the hash code of the key taken at the bucket's first minute with that
            // minute, i.e. the minute rounded down to a multiple of 5.
            int m = time / 5 * 5;

            return "id" + Math.abs(new CounterKey(type, site, m, hostId).hashCode()) + "_" + m;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            CounterKey that = (CounterKey) o;
            if (time != that.time) return false;
            if (type != that.type) return false;
            if (site != null ? !site.equals(that.site) : that.site != null) return false;
            return hostId != null ? hostId.equals(that.hostId) : that.hostId == null;
        }

        /**
         * getCounterKey uses this hash, so changing the formula changes the ids of stored Counter
         * documents.
         */
        @Override
        public int hashCode() {
            int result = type != null ? type.hashCode() : 0;
            result = 31 * result + (site != null ? site.hashCode() : 0);
            result = 31 * result + (hostId != null ? hostId.hashCode() : 0);
            result = 31 * result + time;
            return result;
        }

        /**
         * All keys built in this class use partitionId as hostId, so they map to one partition.
         */
        @Override
        public String getPartitionKey() {
            return hostId;
        }
    }

    /**
     * Adds a fixed amount to a minute count, treating a missing entry as zero.
     */
    private static class CounterEntryProcessor implements EntryProcessor<CounterKey, Integer>,
            EntryBackupProcessor<CounterKey, Integer> {
        private static final long serialVersionUID = -5754212052657020806L;
        private final int add;

        public CounterEntryProcessor(int add) {
            this.add = add;
        }

        /**
         * Returns null because countEventAdd does not read a result.
         */
        @Override
        public Object process(Map.Entry<CounterKey, Integer> entry) {
            Integer v = entry.getValue();
            if (v == null) {
                v = add;
            } else {
                v += add;
            }
            entry.setValue(v);
            return null;
        }

        /**
         * The backup replica applies the same increment.
         */
        @Override
        public void processBackup(Map.Entry<CounterKey, Integer> entry) {
            process(entry);
        }

        @Override
        public EntryBackupProcessor<CounterKey, Integer> getBackupProcessor() {
            // The backup replica applies the same increment.
            return this;
        }
    }

    private static class CounterCacheStore extends BaseCacheStore<Counter> {
        CounterCacheStore(BaseRepository<Counter> repository) {
            super(repository);
        }

        /**
         * A null key set tells Hazelcast to preload nothing; counters are loaded only on a miss.
         */
        @Override
        public synchronized Iterable<String> loadAllKeys() {
            return null;
        }
    }
}
