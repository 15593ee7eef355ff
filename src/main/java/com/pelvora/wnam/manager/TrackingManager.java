/*
 * Builds two reports from Wi-Fi tracking records stored in MongoDB: one grouped by access-point
 * MAC and one grouped into time periods. Both read records whose timestamp lies between the start
 * and end dates inclusive. PROBE records count as probe MACs and all other types as associated
 * MACs. Both results are sorted by probe count, highest first.
 */
package com.pelvora.wnam.manager;

import com.pelvora.wnam.WirelessAccessPoint;
import com.pelvora.wnam.documents.Tracking;
import com.pelvora.wnam.reports.TrackingMacInfo;
import com.pelvora.wnam.reports.TrackingTimeInfo;
import com.pelvora.wnam.repository.BaseRepository;
import com.pelvora.wnam.repository.TrackingRepository;
import com.pelvora.wnam.utils.DateUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Sort;
import org.springframework.data.mongodb.core.MongoOperations;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.stereotype.Service;

@Service
public class TrackingManager extends BaseManager<Tracking>
{
    @Autowired
    private WirelessAccessPointManager wapManager;
    @Autowired
    private TrackingRepository repository;
    @Autowired
    private MongoOperations mongoTemplate;
    
    @Override
    public BaseRepository<Tracking> getRepository() {
        return repository;
    }
    
    /**
     * Groups records by access-point MAC, then attaches the access point's name where one is
     * stored and not empty.
     */
    public List<TrackingMacInfo> getReportByMac(Date startDate, Date endDate) {
        Criteria criteria = new Criteria().andOperator(
                new Criteria("timestamp").gte(startDate.getTime()),
                new Criteria("timestamp").lte(endDate.getTime()));

        Map<String, TrackingMacInfo> map = new HashMap<>();
        
        List<Tracking> trackings = mongoTemplate.find(new Query(criteria), Tracking.class);
        for (Tracking t : trackings) {
            TrackingMacInfo info = map.get(t.getApmac());
            if (info == null) {
                info = new TrackingMacInfo(t.getApmac());
                map.put(t.getApmac(), info);
            }
            
            if (t.getType() == Tracking.Type.PROBE) {
                info.addProbeMac(t.getMac());
            } else {
                info.addAssociatedMac(t.getMac());
            }
        }

        List<TrackingMacInfo> trackingList = new ArrayList<>(map.values());
        trackingList.sort((o1,o2)->o2.getProbeCount() - o1.getProbeCount());
        for (TrackingMacInfo mi : trackingList) {
            // The access point is looked up by the upper-cased MAC, whatever case the tracking
            // record used.
            WirelessAccessPoint wap = wapManager.findByMac(mi.getApmac().toUpperCase());
            if (wap != null && wap.getName() != null && wap.getName().length() > 0) 
                mi.setApname(wap.getName());
        }
        
        return trackingList;
    }
    
    /**
     * Needs startDate before endDate: otherwise getPeriods returns no periods and get(0) throws.
     */
    public List<TrackingTimeInfo> getReportByTime(Date startDate, Date endDate, long interval) {
        List<TrackingTimeInfo> trackingList = getPeriods(startDate, endDate, interval);
        int index = 0;
        TrackingTimeInfo info = trackingList.get(0);
        
        Criteria criteria = new Criteria().andOperator(
                new Criteria("timestamp").gte(startDate.getTime()),
                new Criteria("timestamp").lte(endDate.getTime()));

        // Records are sorted by timestamp so the period cursor below only has to move forward.
        List<Tracking> trackings = mongoTemplate.find(new Query(criteria).with(Sort.by("timestamp")), Tracking.class);
        for (Tracking t : trackings) {
            // A record past the current period's end moves the cursor to the first later period
            // that ends at or after it. If none does, info is left on the last period and the
            // record is counted there.
            if (info.getEtime() < t.getTimestamp()) {
                for (int i = index+1; i < trackingList.size(); i++) {
                    info = trackingList.get(i);
                    if (info.getEtime() >= t.getTimestamp()) {
                        index = i;
                        break;
                    }
                }
            }
            
            if (t.getType() == Tracking.Type.PROBE) {
                info.addProbeMac(t.getMac());
            } else {
                info.addAssociatedMac(t.getMac());
            }
        }
        
        // The returned periods are ordered by probe count, not by time.
        trackingList.sort((o1,o2)->o2.getProbeCount() - o1.getProbeCount());
        
        return trackingList;
    }
    
    /**
     * Splits start..end into fixed periods, each ending one second before the next starts; the
     * last one may run past endTime.
     */
    private List<TrackingTimeInfo> getPeriods(Date startTime, Date endTime, long interval) {
        List<TrackingTimeInfo> result = new ArrayList<>();
        // Any interval under one minute is replaced by one that DateUtils derives from the span in
        // whole hours plus one, e.g. a 48-hour span gives 49.
        if (interval < 60000) {
            // calculate interval
            long allPeriod = (endTime.getTime() - startTime.getTime())/1000/3600 + 1;
            interval = DateUtils.calcPeriod(allPeriod);
        }
        SimpleDateFormat format1, format2;
        // Periods of a day or longer are labelled by date on both ends; shorter ones show date and
        // time at the start and only time at the end.
        if (interval >= 86400000L) {
            format1 = DateUtils.getDateFormat();
            format2 = format1;
        } else {
            format1 = DateUtils.getDateTimeFormat();
            format2 = DateUtils.getTimeFormat();
        }
        // E.g. 00:00 to 10:00 with a 4-hour interval gives 00:00-03:59:59, 04:00-07:59:59 and
        // 08:00-11:59:59.
        for (long time = startTime.getTime(); endTime.getTime() > time; time += interval) {
            result.add(new TrackingTimeInfo(time, time + interval - 1000, 
                    format1.format(new Date(time)) + " - " + format2.format(new Date(time + interval - 1000))));
        }
        return result;
    }
    
}
