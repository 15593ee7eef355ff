/*
 * Tracks sightings of mobile device MACs in MongoDB as one document per id from MobileDevice.genId
 * of MAC and status, and reports on them. add records a sighting, findLike pages through a
 * case-insensitive MAC search, and getStatusCount and getUniqueDevices run aggregations over the
 * mobileDevices collection. Aggregation rows are read through the private StatusCountMac so that
 * its distinct MAC set can be turned into a device count.
 */
package com.pelvora.wnam.manager;

import com.pelvora.wnam.documents.MobileDevice;
import com.pelvora.wnam.documents.NotificationType;
import com.pelvora.wnam.reports.StatusCount;
import com.pelvora.wnam.repository.MobileDeviceRepository;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageImpl;
import org.springframework.data.domain.Pageable;
import org.springframework.data.mongodb.core.MongoOperations;
import org.springframework.data.mongodb.core.aggregation.Aggregation;
import org.springframework.data.mongodb.core.aggregation.AggregationOperation;
import org.springframework.data.mongodb.core.aggregation.AggregationResults;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.stereotype.Service;

@Service
public class MobileDeviceManager extends BaseManager<MobileDevice> {
    @Autowired
    private MobileDeviceRepository repository;
    @Autowired
    private MongoOperations mongoTemplate;

    @Override
    public MobileDeviceRepository getRepository() {
        return repository;
    }

    /**
     * A repeat sighting of the same MAC and status increments the count and sets lastTime, and
     * changes the site only when one is given; otherwise a new document is built. Either way the
     * saved document is returned.
     */
    public MobileDevice add(String mac, String site, NotificationType status) {
        MobileDevice md = repository.findById(MobileDevice.genId(mac, status)).orElse(null);
        if (md != null) {
            md.incCount();
            md.setLastTime(System.currentTimeMillis());
            if (site != null) md.setSite(site);
        } else {
            md = new MobileDevice(mac, site, status);
        }
        return repository.save(md);
    }

    /**
     * value is applied as a regex, not a literal. The total is counted on the unpaged query before
     * the page is applied, so the page reports the full match count.
     */
    public Page<MobileDevice> findLike(String value, Pageable pageable) {
        Query query = new Query(new Criteria("mac").regex(value, "i"));
        long total = mongoTemplate.count(query, MobileDevice.class);
        List<MobileDevice> list = mongoTemplate.find(query.with(pageable), MobileDevice.class);
        return new PageImpl<>(list, pageable, total);
    }

    /**
     * Selects devices whose first-to-last time span overlaps the window, in milliseconds. A site
     * of 0 means every site, narrowed to sites when that list is non-null; any other value must
     * match exactly.
     */
    public List<StatusCount> getStatusCount(Date startTime, Date endTime, String site, Collection<String> sites) {
        Criteria query = new Criteria();
        query.and("firstTime").lte(endTime.getTime());
        query.and("lastTime").gte(startTime.getTime());
        if ("0".equals(site)) {
            if (sites != null) query.and("site").in(sites);
        } else {
            query.and("site").is(site);
        }

        List<AggregationOperation> ao = new ArrayList<>();
        ao.add(
                Aggregation.match(query)
        );
        // Per status, counts are summed and distinct MACs gathered, so two documents with counts 3
        // and 2 for MACs aa and bb become count 5 with 2 devices.
        ao.add(
                Aggregation.group("status").first("status").as("status")
                        .addToSet("mac").as("macs")
                        .sum("count").as("count")
        );
        AggregationResults<StatusCountMac> list = mongoTemplate.aggregate(Aggregation.newAggregation(ao), "mobileDevices", StatusCountMac.class);
        List<StatusCount> result = new ArrayList<>();
        for (StatusCountMac s : list.getMappedResults()) {
            result.add(new StatusCount(s.getStatus(), s.getCount(), s.getMacs().size()));
        }
        // Rows are ordered by each status's getOrder value, not by the aggregation's output order.
        result.sort(Comparator.comparingInt(o -> o.getStatus().getOrder()));
        return result;
    }

    /**
     * Counts distinct MACs with lastTime at or after startDate, matched by the status enum's name.
     * Only the number of grouped rows is used, not their content.
     */
    public int getUniqueDevices(long startDate, NotificationType type) {
        Criteria query = new Criteria("lastTime").gte(startDate).and("status").is(type.name());
        List<AggregationOperation> ao = new ArrayList<>();
        ao.add(
                Aggregation.match(query)
        );
        ao.add(
                Aggregation.group("mac")
        );
        AggregationResults<String> list = mongoTemplate.aggregate(Aggregation.newAggregation(ao), "mobileDevices", String.class);
        return list.getMappedResults().size();
    }

    /**
     * Adds the macs set that receives the addToSet output of getStatusCount.
     */
    private static class StatusCountMac extends StatusCount {
        private Set<String> macs = new HashSet<>();

        public Set<String> getMacs() {
            return macs;
        }
    }
}
