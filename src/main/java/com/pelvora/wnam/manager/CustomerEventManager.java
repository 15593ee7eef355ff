/*
 * Builds reports from the customerEvent collection in MongoDB. One report counts distinct MACs per
 * time interval for a notification type. Another gives a summary for the FIFA_531..FIFA_60001
 * types, filtered by operator phone ranges or by country prefix and by site. It adds traffic
 * totals from SessionReportManager and counts of phones by how many devices used them. A third
 * counts distinct devices since a date. create returns null and saves nothing.
 */
package com.pelvora.wnam.manager;

import com.pelvora.wnam.Session;
import com.pelvora.wnam.documents.CustomerEvent;
import com.pelvora.wnam.documents.NotificationType;
import com.pelvora.wnam.documents.PhoneNumbers;
import com.pelvora.wnam.manager.sessions.SessionReportManager;
import com.pelvora.wnam.reports.CustomerEventCount;
import com.pelvora.wnam.reports.fiffa.TotalEventInfo;
import com.pelvora.wnam.repository.CustomerEventRepository;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Sort;
import org.springframework.data.mongodb.core.MongoOperations;
import org.springframework.data.mongodb.core.aggregation.Aggregation;
import org.springframework.data.mongodb.core.aggregation.AggregationOperation;
import org.springframework.data.mongodb.core.aggregation.AggregationResults;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;

@Service
public class CustomerEventManager extends BaseManager<CustomerEvent> {
    @Autowired
    private MongoOperations mongoTemplate;
    @Autowired
    private CustomerEventRepository repository;
    @Autowired
    private PhoneNumbersManager phoneNumbersManager;
    @Autowired
    private SessionReportManager sessionManager;

    @Override
    public CustomerEventRepository getRepository() {
        return repository;
    }

    /**
     * Counts distinct MACs per interval. Slots end at startTime + interval, + 2·interval and so
     * on, while the previous end is at most endTime. Example: start 0, end 10, interval 5 gives
     * slots ending at 5, 10 and 15. interval must be positive, or time never advances.
     */
    public List<CustomerEventCount> getCustomerEventsCount(long startTime, long endTime,
                                                           NotificationType notificationType, int interval) {
        List<CustomerEventCount> result = new ArrayList<>();
        // The type is matched by its enum name; the range includes startTime and excludes endTime.
        Query query = new Query(new Criteria().andOperator(new Criteria("type").is(notificationType.name()),
                new Criteria("time").gte(startTime), new Criteria("time").lt(endTime)));
        List<CustomerEvent> list = mongoTemplate.find(query.with(Sort.by("time")), CustomerEvent.class);
        int n = 0;
        long time = startTime;
        Set<String> macs = new HashSet<>();
        while (endTime >= time) {
            // The MAC set is cleared per slot, so a device is counted again in each slot where it
            // has events.
            macs.clear();
            time += interval;
            CustomerEventCount info = new CustomerEventCount(time);
            result.add(info);
            // Scanning resumes at n and stops at the first event not before the slot's end, so
            // each event falls in exactly one slot.
            for (int i = n; i < list.size(); i++) {
                CustomerEvent event = list.get(i);
                if (info.getTime() > event.getTime()) {
                    macs.add(event.getMac());
                    n++;
                } else break;
            }
            info.setCount(macs.size());
        }
        return result;
    }

    /**
     * Counts distinct MACs per FIFA type in the range, then appends traffic and phone-device
     * counts, fills missing types with zero and sorts by type.
     */
    public List<TotalEventInfo> getCustomerEventsCount(long startTime, long endTime, String operatorId, String countryCode, Collection<String> sites) {
        List<TotalEventInfo> result = new ArrayList<>();
        List<Criteria> criteriaList = new ArrayList<>();
        criteriaList.add(new Criteria("time").gte(startTime));
        criteriaList.add(new Criteria("time").lt(endTime));
        // operatorId takes precedence; countryCode is used only when no operator is given.
        if (!StringUtils.isEmpty(operatorId)) {
            List<PhoneNumbers> phoneNumbers = phoneNumbersManager.findByOperator(operatorId);
            Criteria[] phoneCriterias = new Criteria[phoneNumbers.size()];
            int i = 0;
            for (PhoneNumbers p : phoneNumbers) {
                // Each range is code plus from up to code plus until, compared as strings.
                String from = p.getCode() + p.getFrom();
                String until = p.getCode() + p.getUntil();
                phoneCriterias[i++] = new Criteria().andOperator(new Criteria("phone").gte(from),
                        new Criteria("phone").lte(until));
            }
            // An operator with no ranges gets an empty in list, which matches no event.
            if (phoneCriterias.length == 0)
                criteriaList.add(new Criteria("phone").in(new ArrayList<String>()));
            else
                criteriaList.add(new Criteria().orOperator(phoneCriterias));
        } else if (!StringUtils.isEmpty(countryCode)) {
            String countryRegex = "^" + countryCode;
            List<String> codes = null;
            if (countryCode.length() < 3)
                codes = phoneNumbersManager.findCountryCodes(countryCode);
            // A country code keeps phones starting with it. For codes under three characters,
            // phones starting with any code from findCountryCodes are then excluded.
            criteriaList.add(new Criteria("phone").regex(countryRegex));
            if (!CollectionUtils.isEmpty(codes)) {
                List<Pattern> regexList = new ArrayList<>();
                codes.forEach(s -> regexList.add(Pattern.compile("^" + s)));
                criteriaList.add(new Criteria("phone").nin(regexList));
            }
        }
        if (sites != null)
            criteriaList.add(new Criteria("site").in(sites));

        Criteria criteria = new Criteria().andOperator(criteriaList.toArray(new Criteria[criteriaList.size()]));
        List<AggregationOperation> ao = new ArrayList<>();
        ao.add(Aggregation.match(criteria));
        // Groups by type and collects the set of distinct MACs.
        ao.add(Aggregation.group("type").first("type").as("type").addToSet("mac").as("macs"));
        AggregationResults<UniqueMacs> list = mongoTemplate.aggregate(Aggregation.newAggregation(ao),
                "customerEvent", UniqueMacs.class);
        for (UniqueMacs m : list.getMappedResults()) {
            // Only types with ordinals from FIFA_531 through FIFA_60001 are kept, so this depends
            // on the enum's declaration order.
            if ((m.getType().ordinal() >= NotificationType.FIFA_531.ordinal())
                    && (m.getType().ordinal() <= NotificationType.FIFA_60001.ordinal())) {
                result.add(new TotalEventInfo(m.getType(), m.getMacs().size()));
            }
        }
        Session session = sessionManager.getTotalTraffic(startTime, endTime, sites);
        // Received and sent totals are divided by 2^30 and rounded; with no session the value is
        // 0.
        result.add(new TotalEventInfo(NotificationType.FIFA_53211, session != null ? Math.round(session.getReceived() / 1073741824.) : 0));
        result.add(new TotalEventInfo(NotificationType.FIFA_53212, session != null ? Math.round(session.getSent() / 1073741824.) : 0));

        List<Phones> list2 = getPhonesCount(criteria);
        // The index is the number of distinct MACs for one phone. Phones with six or more are
        // skipped, and index 0 stays unused because each group counts at least one.
        int[] phoneCount = new int[6];
        for (Phones p : list2) {
            if (p.macs < 6) {
                phoneCount[p.macs]++;
            }
        }
        result.add(new TotalEventInfo(NotificationType.FIFA_53231, phoneCount[1]));
        result.add(new TotalEventInfo(NotificationType.FIFA_53232, phoneCount[2]));
        result.add(new TotalEventInfo(NotificationType.FIFA_53233, phoneCount[3]));
        result.add(new TotalEventInfo(NotificationType.FIFA_53234, phoneCount[4]));
        result.add(new TotalEventInfo(NotificationType.FIFA_53235, phoneCount[5]));

        // Any type in the range that is not yet in result is added with zero.
        EnumSet<NotificationType> eventTypes = EnumSet.noneOf(NotificationType.class);
        for (TotalEventInfo te : result) {
            eventTypes.add(te.getType());
        }
        for (int i = NotificationType.FIFA_531.ordinal(); i <= NotificationType.FIFA_60001.ordinal(); i++) {
            if (!eventTypes.contains(NotificationType.values()[i]))
                result.add(new TotalEventInfo(NotificationType.values()[i], 0));
        }

        // Sorts by the enum's natural order, which is its ordinal.
        result.sort(Comparator.comparing(TotalEventInfo::getType));
        return result;
    }

    /**
     * On FIFA_5317 events with a non-empty phone, grouping first by (mac, phone) removes repeats,
     * so the second grouping counts distinct MACs per phone into macs.
     */
    List<Phones> getPhonesCount(Criteria criteria) {
        List<AggregationOperation> ao = new ArrayList<>();
        ao.add(Aggregation.match(criteria));
        ao.add(Aggregation.match(Criteria.where("phone").ne("").and("type").is(NotificationType.FIFA_5317.name())));
        ao.add(Aggregation.group("mac", "phone"));
        ao.add(Aggregation.group("phone").first("phone").as("phone").count().as("macs"));
        return mongoTemplate.aggregate(Aggregation.newAggregation(ao), "customerEvent", Phones.class).getMappedResults();
    }

    /**
     * Counts distinct MACs with the type from startDate onward, with no upper time bound,
     * optionally limited to sites.
     */
    public int getUniqueDevices(long startDate, NotificationType type, Collection<String> sites) {
        Criteria query = new Criteria("time").gte(startDate).and("type").is(type.name());
        if (sites != null)
            query.and("site").in(sites);
        List<AggregationOperation> ao = new ArrayList<>();
        ao.add(Aggregation.match(query));
        ao.add(Aggregation.group("mac"));
        AggregationResults<String> list = mongoTemplate.aggregate(Aggregation.newAggregation(ao),
                "customerEvent", String.class);
        return list.getMappedResults().size();
    }

    /**
     * Returns null and stores nothing.
     */
    @Override
    public CustomerEvent create(CustomerEvent t) {
        return null;
    }

    /**
     * Holds the grouping result by type: the type and its set of MACs.
     */
    private static class UniqueMacs {
        private Set<String> macs = new HashSet<>();
        private NotificationType type;

        public Set<String> getMacs() {
            return macs;
        }

        public NotificationType getType() {
            return type;
        }
    }

    /**
     * Holds the per-phone grouping result: the phone and its distinct MAC count.
     */
    static class Phones {
        private String phone;
        private int macs;

        public String getPhone() {
            return phone;
        }

        public void setPhone(String phone) {
            this.phone = phone;
        }

        public int getMacs() {
            return macs;
        }

        public void setMacs(int macs) {
            this.macs = macs;
        }
    }
}
