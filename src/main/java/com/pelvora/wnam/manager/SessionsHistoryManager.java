/*
 * Stores daily session history records and builds traffic reports from them with MongoDB
 * aggregations. A settings document with id sessionsHistoryID holds the last processed date, which
 * getExistsHistoryPeriod uses to clip report ranges. getTimeTraffic splits a range into buckets
 * with getTrafficPeriods and sums sent, received, sessions and unique customers per bucket, while
 * getSiteTraffic sums them per site and appends a total row.
 */
package com.pelvora.wnam.manager;

import com.pelvora.wnam.Site;
import com.pelvora.wnam.documents.SessionsHistory;
import com.pelvora.wnam.documents.SessionsHistorySettings;
import com.pelvora.wnam.reports.TimePeriod;
import com.pelvora.wnam.reports.TimeTrafficInfo;
import com.pelvora.wnam.repository.SessionsHistoryRepository;
import com.pelvora.wnam.utils.DateUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.MongoOperations;
import org.springframework.data.mongodb.core.aggregation.Aggregation;
import org.springframework.data.mongodb.core.aggregation.AggregationOperation;
import org.springframework.data.mongodb.core.aggregation.AggregationResults;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.stereotype.Service;

@Service
public class SessionsHistoryManager extends BaseManager<SessionsHistory> {

    @Autowired
    private SessionsHistoryRepository repository;

    @Autowired
    private MongoOperations mongoOperations;

    @Autowired
    private SiteManager siteManager;

    @Override
    public SessionsHistoryRepository getRepository() {
        return repository;
    }

    public void deleteAfterDate(long time) {
        repository.deleteByTimeAfter(time);
    }

    public List<SessionsHistory> findByDay(long day) {
        return repository.findByTime(day);
    }

    /**
     * Zero means no date has been recorded yet, and getExistsHistoryPeriod treats it as no history
     * at all.
     */
    public long getLastDate() {
		SessionsHistorySettings settings = getSessionsHistorySettings();
		if (settings == null) {
			return 0;
		} else {
			return settings.getTime();
		}
    }

    public void updateLastDate(long time) {
    	SessionsHistorySettings settings = getSessionsHistorySettings();
        // Creates the settings document on first use when none is found; later calls overwrite its
        // time.
        if (settings == null) {
        	settings = new SessionsHistorySettings();
        }
        settings.setTime(time);
        mongoOperations.save(settings);
    }

	private SessionsHistorySettings getSessionsHistorySettings() {
		return mongoOperations.findOne(new Query(Criteria.where("_id").is("sessionsHistoryID")), SessionsHistorySettings.class);
	}

    public void update(List<SessionsHistory> sessionsHistories) {
        repository.saveAll(sessionsHistories);
    }
    public TimePeriod getExistsHistoryPeriod(long startTime, long endTime) {
    	startTime = DateUtils.trimDate(startTime);
    	endTime = DateUtils.trimDate(endTime);
    	long lastDate = getLastDate();
    	// No recorded date, or history that ends before the requested start, means there is
    	// nothing to report.
    	if( (lastDate==0) || (lastDate<startTime) ) return null;
    	// The end is pushed one day past the last recorded date and capped at endTime; e.g.
    	// lastDate = start + 2 days gives start to start + 3 days when endTime is later.
    	lastDate += 86400000L;
    	if(lastDate>endTime) lastDate = endTime;
    	return new TimePeriod(startTime, lastDate);
    }
    public List<TimeTrafficInfo> getTimeTraffic(long startTime, long endTime, Collection<String> filteredSites, long interval) {
    	
    	List<TimeTrafficInfo> result = getTrafficPeriods(startTime, endTime, interval);
    	
    	for(TimeTrafficInfo tti : result) {
    		Criteria query;
    		if(filteredSites == null) {
	            // Each bucket covers the half-open range [btime, time), so a record on a boundary
	            // counts only once.
	            query = new Criteria().andOperator(
	            		new Criteria("time").gte(tti.getBtime()),
	            		new Criteria("time").lt(tti.getTime())
	            );    		} else {
	            query = new Criteria().andOperator(
	            		new Criteria("time").gte(tti.getBtime()),
	            		new Criteria("time").lt(tti.getTime()),
	            		new Criteria("siteId").in(filteredSites)
	            );    			
    		}
    		List<AggregationOperation> ao = new ArrayList<>();
            ao.add(Aggregation.match(query));
            // Grouping on the constant "0" folds every matched record into a single sum document.
            ao.add(Aggregation.group("0").sum("sent").as("sent").sum("received").as("received").sum("sessions").as("sessions").sum("uniqCustomers").as("uniqCustomers"));

            AggregationResults<SessionsHistory> list = mongoOperations.aggregate(Aggregation.newAggregation(ao),
                    "sessionsHistory", SessionsHistory.class);
    		SessionsHistory agg = list.getUniqueMappedResult();
    		// No matching records yields no result, and the bucket's counters stay as constructed.
    		if(agg != null) {
    			tti.setReceived(agg.getReceived());
    			tti.setSent(agg.getSent());
    			tti.setSessions(agg.getSessions());
    			tti.setUniqCustomers(agg.getUniqCustomers());
    		}
    	}
    	
    	return result;
    }
    
    public List<TimeTrafficInfo> getSiteTraffic(long startTime, long endTime, Collection<String> filteredSites) {
		Criteria query;
		if (filteredSites == null) {
			query = new Criteria().andOperator(new Criteria("time").gte(startTime), new Criteria("time").lt(endTime));
		} else {
			query = new Criteria().andOperator(new Criteria("time").gte(startTime), new Criteria("time").lt(endTime),
					new Criteria("siteId").in(filteredSites));
		}
		List<AggregationOperation> ao = new ArrayList<>();
		ao.add(Aggregation.match(query));
		// One row per siteId; first("siteId") copies the id into period so it can be resolved to
		// an address below.
		ao.add(Aggregation.group("siteId").sum("sent").as("sent").sum("received").as("received").sum("sessions")
				.as("sessions").sum("uniqCustomers").as("uniqCustomers").first("siteId").as("period"));

		AggregationResults<TimeTrafficInfo> list = mongoOperations.aggregate(Aggregation.newAggregation(ao),
				"sessionsHistory", TimeTrafficInfo.class);

		TimeTrafficInfo summ = new TimeTrafficInfo(0L, "- Все площадки -");

		List<TimeTrafficInfo> result = new ArrayList<>(list.getMappedResults());
		// Rows are ordered by site id, before the ids are replaced by addresses.
		result.sort(Comparator.comparing(TimeTrafficInfo::getPeriod));
		
		for (TimeTrafficInfo t : result) {
			Site site = siteManager.find(t.getPeriod());
			// Unknown sites keep their id as label; disabled sites get a marker appended.
			if (site != null)
				t.setPeriod(site.getAddress() + (site.isEnabled() ? "" : " [&otimes;]"));

			// Every per-site row is added into the summary, which is appended last as the total
			// row.
			summ.add(t);
		}
		result.add(summ);

		return result;
	}
    private List<TimeTrafficInfo> getTrafficPeriods(long startTime, long endTime, long interval) {
    	
    	List<TimeTrafficInfo> result = new ArrayList<>();
    	SimpleDateFormat format = DateUtils.getDateFormat();
    	
    	// Buckets run from the trimmed start and the last is clipped to endTime; e.g. a one-day
    	// interval from trimmed start T to T + 2.5 days yields two full buckets and one half-day
    	// bucket.
    	long time = DateUtils.trimDate(startTime);
    	while (endTime > time) {
    		long nextinterval = getInterval(interval, time);
			long etime = time + nextinterval;
    		if(etime>endTime) etime = endTime;
    		result.add(new TimeTrafficInfo(time, etime, format.format(new Date(time))+" - "+format.format(new Date(etime))));
    		time += nextinterval;
    	}
    	
    	return result;
    }
    
    // a month interval is stretched to the actual length of the month containing the given time
    private long getInterval(long interval, long time) {

		// For a time in a 30-day month, 30 * 86400000 returns the interval unchanged; in a 28-day
		// February it becomes 2419200000. Calendar uses the default time zone.
		if (interval == 2592000000L) {
			Calendar c = Calendar.getInstance();
			c.setTimeInMillis(time);
			long days = c.getActualMaximum(Calendar.DAY_OF_MONTH);
			return days * 86400000L;
		}
    	
		return interval;
	}

}
