/*
 * Keeps Customer documents in MongoDB: it looks them up, searches and pages them, decides whether
 * they are blocked or over a limit, and builds the customer reports. Simple lookups go through the
 * injected CustomerRepository, while ad-hoc filters, counts, distinct queries and aggregations go
 * through MongoOperations against the "customers" and "sessions" collections. The reports pick
 * customers by time window or site, either directly by date fields or through ids that
 * SessionManager supplies. They then group them by MAC vendor (OuiService), User-Agent text, phone
 * number, phone operator or country (PhoneNumbersManager), and add catch-all and total rows. Only
 * applySessionLimits, deleteFromPeriod and updateImported write data; every other method only
 * reads.
 */
package com.pelvora.wnam.manager;

import com.mongodb.client.DistinctIterable;
import com.mongodb.client.MongoCursor;
import com.pelvora.wnam.Customer;
import com.pelvora.wnam.documents.BaseDocument;
import com.pelvora.wnam.documents.LimitParams;
import com.pelvora.wnam.documents.PhoneOperator;
import com.pelvora.wnam.manager.sessions.CustomerInfo;
import com.pelvora.wnam.manager.sessions.SessionManager;
import com.pelvora.wnam.reports.CustomerPhone;
import com.pelvora.wnam.reports.OperatorInfo;
import com.pelvora.wnam.reports.PhoneInfo;
import com.pelvora.wnam.reports.TimeTrafficInfo;
import com.pelvora.wnam.repository.CustomerRepository;
import com.pelvora.wnam.services.OuiService;
import com.pelvora.wnam.utils.DateUtils;
import com.pelvora.wnam.utils.Utils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Pattern;

import org.bson.types.ObjectId;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageImpl;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.data.mongodb.core.MongoOperations;
import org.springframework.data.mongodb.core.aggregation.Aggregation;
import org.springframework.data.mongodb.core.aggregation.AggregationOperation;
import org.springframework.data.mongodb.core.aggregation.AggregationResults;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.mongodb.core.query.Update;
import org.springframework.stereotype.Service;

/**
 * Inherits the generic persistence operations from BaseManager. The update(cust) call in
 * applySessionLimits comes from there and works on the repository that getRepository returns.
 */
@Service
public class CustomerManager extends BaseManager<Customer> {

    /**
     * Backs the derived finder methods (findFirstByMac, findValidate, findNotExported and the
     * others) and is handed to BaseManager through getRepository.
     */
    @Autowired
    private CustomerRepository customerRepository;

    /**
     * Runs the hand-built Query, distinct and aggregation calls. Where a call names "customers" or
     * "sessions", it reads that raw collection instead of the one mapped from the result class.
     */
    @Autowired
    private MongoOperations mongoTemplate;
    
    /**
     * Supplies the customer ids seen in a period and the per-MAC recent session totals that the
     * charts and limit checks rely on.
     */
    @Autowired
    private SessionManager sessionManager;
    
    /**
     * Maps a MAC address to a vendor name for the vendor chart. A null result means the MAC is not
     * counted at all.
     */
    @Autowired
    private OuiService ouiService;
    
    /**
     * Resolves a phone number to a PhoneOperator or a Country for the operator and country
     * reports.
     */
    @Autowired
    private PhoneNumbersManager phoneNumbersManager;

    public CustomerManager() {
        
    }

    /**
     * Returning the injected repository here is what lets the BaseManager methods reach the
     * customer collection.
     */
    @Override
    public CustomerRepository getRepository() {
        return customerRepository;
    }
    
    public Customer findByMac(final String mac) {
        return getRepository().findFirstByMac(mac);
    }

    public List<Customer> findValidate() {
        return customerRepository.findValidate();
    }

    /**
     * Keeps customers whose login exists and is not shaped like a MAC address. For example,
     * "AA:BB:CC:DD:EE:FF" is filtered out, but "ivan" or "AA-BB-CC-DD-EE-FF" is kept.
     */
    public List<Customer> findWithLogins() {
        Query query = new Query();
        query.addCriteria(new Criteria().andOperator(
                new Criteria("login").exists(true),
                new Criteria("login").not().regex("^([0-9A-Fa-f]{2}:){5}([0-9A-Fa-f]{2})$")));
        return mongoTemplate.find(query, Customer.class);
    }

    public Customer findByPhone(final String phone) {
        return getRepository().findFirstByPhone(phone);
    }

    public List<Customer> findByPhoneAll(final String phone) {
        Query query = new Query(new Criteria("phone").is(phone));
        return mongoTemplate.find(query, Customer.class);
    }

    /**
     * Pattern.quote makes the input match literally, so "+7(9" looks for that exact text. The "i"
     * flag matches it anywhere in the phone, in any letter case.
     */
    public List<Customer> findByPhoneLike(final String phone) {
        Query query = new Query(new Criteria("phone").regex(Pattern.quote(phone), "i"));
        return mongoTemplate.find(query, Customer.class);
    }

    /**
     * Builds one query from optional filters, each added as another AND condition, then narrows it
     * by free text and pages it. A null params map skips every filter. The map's values must have
     * the cast types (String or Boolean where cast), or a ClassCastException is thrown.
     */
    public Page<Customer> findLike(final String value, final Map<String, Object> params, final Pageable pageable) {
        Query query = new Query();
        if (params != null) {
            final String smsCode = (String) params.get("smsCode");
            if (smsCode != null) {
                query.addCriteria(new Criteria("smsCode").is(smsCode));
            }
            final String phone = (String) params.get("phone");
            // An empty string is a request for customers whose phone contains no digit. A null or
            // missing "phone" key adds no filter at all.
            if ("".equals(phone)) {
                query.addCriteria(new Criteria("phone").not().regex("[0-9]"));
            }
            final Boolean social = (Boolean) params.get("social");
            if (social != null && social) {
                query.addCriteria(new Criteria("social").exists(true));
            }
            final Boolean commonbase = (Boolean) params.get("commonbase");
            if (commonbase != null && commonbase) {
                query.addCriteria(new Criteria("imported").gt(0));
            }
            final Boolean login = (Boolean) params.get("login");
            // The login filter and the foreign filter exclude each other: when login=true, the
            // "foreign" key is ignored.
            if (login != null && login) {
                query.addCriteria(new Criteria().andOperator(
                        new Criteria("login").exists(true),
                        new Criteria("login").not().regex("^([0-9A-Fa-f]{2}:){5}([0-9A-Fa-f]{2})$")));
            } else {
                final Boolean foreign = (Boolean) params.get("foreign");
                if (foreign != null && foreign) {
                    // A foreign phone here is one that exists, is not empty and does not start
                    // with "79". So "380501112233" matches and "79161234567" does not.
                    query.addCriteria(new Criteria().andOperator(
                        new Criteria("phone").exists(true),
                        new Criteria("phone").ne(""),
                        new Criteria("phone").not().regex("^79")));
                }
            }
            final Boolean noad = (Boolean) params.get("noad");
            if (noad != null && noad) {
                query.addCriteria(new Criteria("noad").is(true));
            }
            // Matches blocks that end after the given value, or blocks whose until is -1, which
            // isCustomerBlocked also treats as having no end.
            final Object blocked = (Object) params.get("block.until");
            if (blocked != null) {
                query.addCriteria(new Criteria().orOperator(
                        new Criteria("block.until").gt(blocked),
                        new Criteria("block.until").is(-1)));
            }
            final Object willblock = (Object) params.get("block.when");
            if (willblock != null) {
                query.addCriteria(new Criteria("block.when").gt(willblock));
            }
            final Object createTime = (Object) params.get("createTime");
            if (createTime != null) {
                query.addCriteria(new Criteria("createDate").gte(createTime));
            }
            final Object paid = (Object) params.get("paid");
            if (paid != null) {
                query.addCriteria(new Criteria("payment").exists(true));
            }
            final Object paid_active = (Object) params.get("paid_active");
            if (paid_active != null) {
                // The time is read when the query is built, so a paid customer counts as active
                // only if paidUntil is still in the future at that moment.
                query.addCriteria(new Criteria("payment.paidUntil").gte(System.currentTimeMillis()));
            }
            final String owner = (String) params.get("owner");
            if (owner != null) {
                query.addCriteria(new Criteria("owner").is(owner));
            }
            final String searchPhone = (String) params.get("searchPhone");
            if (searchPhone != null) {
                // Anchored with "^", so this is a prefix match on phone, case-sensitive. The
                // searchMac filter below is a case-insensitive prefix match on mac.
                query.addCriteria(new Criteria("phone").regex("^" + Pattern.quote(searchPhone)));
            }
            final String searchMac = (String) params.get("searchMac");
            if (searchMac != null) {
                query.addCriteria(new Criteria("mac").regex("^" + Pattern.quote(searchMac), "i"));
            }
        }
        // Free text matches literally and case-insensitively anywhere in mac, ip, login, phone or
        // social.snils. An empty or null value adds nothing.
        if (value != null && !value.isEmpty()) {
            final String quoted = Pattern.quote(value);
            query.addCriteria(new Criteria().orOperator(
                    new Criteria("mac").regex(quoted, "i"),
                    new Criteria("ip").regex(quoted, "i"),
                    new Criteria("login").regex(quoted, "i"),
                    new Criteria("phone").regex(quoted, "i"),
                    new Criteria("social.snils").regex(quoted, "i")));
        }

        // The count runs before query.with(pageable) adds skip and limit, so total covers every
        // match and not just the current page.
        final long total = mongoTemplate.count(query, Customer.class);
        final List<Customer> list = mongoTemplate.find(query.with(pageable), Customer.class);
        return new PageImpl<>(list, pageable, total);
    }

    /**
     * Same free-text search as the filtered overload but also over clientId, with no extra
     * filters. The value must not be null, since it goes straight into Pattern.quote.
     */
    public Page<Customer> findLike(final String value, final Pageable pageable) {
        final String quoted = Pattern.quote(value);
        Query query = new Query(new Criteria().orOperator(
                new Criteria("clientId").regex(quoted, "i"),
                new Criteria("mac").regex(quoted, "i"),
                new Criteria("ip").regex(quoted, "i"),
                new Criteria("login").regex(quoted, "i"),
                new Criteria("phone").regex(quoted, "i"),
                new Criteria("social.snils").regex(quoted, "i")
        ));

        final long total = mongoTemplate.count(query, Customer.class);
        final List<Customer> list = mongoTemplate.find(query.with(pageable), Customer.class);
        return new PageImpl<>(list, pageable, total);
    }

    public List<Customer> findByProfile(final String profile) {
        return getRepository().findByProfile(profile);
    }
    
    /**
     * Keeps customers with a block sub-document whose until or when is above 1. A block with until
     * = -1 and no later when does not match this query.
     */
    public List<Customer> findBlocked() {
        Query query = new Query(new Criteria().andOperator(
                new Criteria("block").exists(true),
                new Criteria().orOperator(
                    new Criteria("block.until").gt(1),
                    new Criteria("block.when").gt(1)
                )));
        return mongoTemplate.find(query, Customer.class);
    }
    
    /**
     * Both bounds are inclusive and compared as epoch milliseconds against createDate. Every
     * customer created in that range is removed in one call.
     */
    public void deleteFromPeriod(final java.util.Date date1, final java.util.Date date2) {
        mongoTemplate.remove(new Query(new Criteria()
                .andOperator(
                        new Criteria("createDate").gte(date1.getTime()),
                        new Criteria("createDate").lte(date2.getTime()))),
                Customer.class);
    }

    /**
     * Counts the customers active in the period, per MAC vendor. It keeps the 20 largest vendors,
     * folds the rest into one catch-all row, and appends a total row. The sent field carries each
     * row's integer percentage of the total.
     */
    public Collection<TimeTrafficInfo> getVendorChart(final java.util.Date startTime,
                                                      final java.util.Date endTime, final Collection<String> filtered_sites) {
        Collection<String> cust_ids = sessionManager.getCustomerIdsPeriod(startTime, endTime, filtered_sites, false);
        Query query = new Query(new Criteria("_id").in(cust_ids));
        Collection<Customer> list = mongoTemplate.find(query, Customer.class);
        final HashMap<String,TimeTrafficInfo> vendors = new HashMap<>();
        // Only customers whose vendor is known add to total, so the percentages are shares of
        // identified devices. Each customer adds one, because the query returns each matched id
        // once.
        int total = 0;
        for (final Customer cust : list) {
            final String vendor = ouiService.get(cust.getMac());
            if (vendor != null) {
                total++;
                TimeTrafficInfo ti = vendors.get(vendor);
                if (ti != null) {
                    ti.incSessions();
                    continue;
                }
                ti = new TimeTrafficInfo(0, vendor);
                ti.incSessions();
                vendors.put(vendor, ti);
            }
        }
        // The sorted map is used only to get vendor names in descending count order. Values are
        // fetched from the HashMap, because the comparator never returns 0 and TreeMap.get could
        // not find a key.
        final TreeMap<String, TimeTrafficInfo> sortedVendors = sortByTimeTrafficInfo(vendors);
        final ArrayList<String> vendorList = new ArrayList<>(sortedVendors.keySet());
        List<TimeTrafficInfo> result = new ArrayList<>();
        for (int i = 0; i < Math.min(vendorList.size(), 20); i++) {
            TimeTrafficInfo ti = vendors.get(vendorList.get(i));
            // Integer percentage, rounded down. With 7 identified devices and 3 from one vendor,
            // 100*3/7 = 42. This cannot divide by zero, because an empty map gives no iterations.
            ti.setSent(100L * ti.getSessions() / total);
            result.add(ti);
        }
        // The catch-all row and the total row are always appended, even when no vendor was
        // identified; then both have 0 sessions.
        TimeTrafficInfo ot = new TimeTrafficInfo(0, "Другие");
        int ot_sess = 0;
        // Vendors from rank 21 down are summed into the catch-all row. With 23 vendors, the last 3
        // are merged.
        for (int i = 20; i < vendorList.size(); i++) {
            TimeTrafficInfo ti = vendors.get(vendorList.get(i));
            ot_sess += ti.getSessions();
        }
        ot.setSessions(ot_sess);
        if (total > 0)
            ot.setSent(100L * ot_sess / total);
        result.add(ot);
        TimeTrafficInfo tt = new TimeTrafficInfo(0, "Всего");
        tt.setSessions(total);
        tt.setSent(100);
        result.add(tt);
    	return result;
    }

    private TreeMap<String, TimeTrafficInfo> sortByTimeTrafficInfo(final HashMap<String, TimeTrafficInfo> map) {
        final Comparator<String> valueComparator = (k1, k2) -> {  
            // Descending by session count. Ties return 1 instead of 0, so vendors with equal
            // counts are both kept instead of one replacing the other in the TreeMap.
            int comp = map.get(k2).getSessions() - map.get(k1).getSessions();
            if (comp == 0)
                comp = 1;
            return comp;
        };
        final TreeMap<String, TimeTrafficInfo> sortedByValues = new TreeMap<>(valueComparator);
        sortedByValues.putAll(map);
        return sortedByValues;
    }
    
    /**
     * Classifies customers active in the period by OS, searching the User-Agent text stored in
     * their note. The result always has the same ten rows in a fixed order, each with a count and
     * an integer percentage.
     */
    public Collection<TimeTrafficInfo> getOsChart(final java.util.Date startTime, final java.util.Date endTime,
            final Collection<String> filtered_sites) {
        Collection<String> cust_ids = sessionManager.getCustomerIdsPeriod(startTime, endTime, filtered_sites, false);
        Query query = new Query(new Criteria("_id").in(cust_ids));
        Collection<Customer> list = mongoTemplate.find(query, Customer.class);
        List<TimeTrafficInfo> result = new ArrayList<>();
        TimeTrafficInfo ti_an = new TimeTrafficInfo(0, "Android");
        result.add(ti_an);
        TimeTrafficInfo ti_iphone = new TimeTrafficInfo(0, "iOS (iPhone)");
        result.add(ti_iphone);
        TimeTrafficInfo ti_ipad = new TimeTrafficInfo(0, "iOS (iPad)");
        result.add(ti_ipad);
        TimeTrafficInfo ti_wm = new TimeTrafficInfo(0, "Windows Phone");
        result.add(ti_wm);
        TimeTrafficInfo ti_win = new TimeTrafficInfo(0, "Windows");
        result.add(ti_win);
        TimeTrafficInfo ti_mac = new TimeTrafficInfo(0, "MAC OS");
        result.add(ti_mac);
        TimeTrafficInfo ti_symb = new TimeTrafficInfo(0, "Symbian");
        result.add(ti_symb);
        TimeTrafficInfo ti_bada = new TimeTrafficInfo(0, "Bada");
        result.add(ti_bada);
        TimeTrafficInfo ti_x11 = new TimeTrafficInfo(0, "Linux");
        result.add(ti_x11);
        TimeTrafficInfo ti_oth = new TimeTrafficInfo(0, "Другие");
        result.add(ti_oth);
        int total = 0;
        for (final Customer cust : list) {
            if (cust.getNote() != null) {
                // Customers without a note are skipped entirely. A note without the "User-Agent:"
                // marker still adds to the catch-all row but not to total, because total only
                // increases once the marker is found.
                final int j = cust.getNote().indexOf("User-Agent:");
                if (j >= 0) {
                    total++;
                    // Order matters: "Windows Phone" is tested before "Windows", and "iPad" before
                    // "iPhone", because the first match wins through continue. Searching from j +
                    // 10 means only text from the marker onward is examined.
                    if (cust.getNote().indexOf("Windows Phone", j + 10) != -1) {
                        ti_wm.incSessions();
                        continue;
                    }
                    if (cust.getNote().indexOf("iPad", j + 10) != -1) {
                        ti_ipad.incSessions();
                        continue;
                    }
                    if (cust.getNote().indexOf("iPhone", j + 10) != -1) {
                        ti_iphone.incSessions();
                        continue;
                    }
                    if (cust.getNote().indexOf("Windows", j + 10) != -1) {
                        ti_win.incSessions();
                        continue;
                    }
                    if (cust.getNote().indexOf("Android", j + 10) != -1) {
                        ti_an.incSessions();
                        continue;
                    }
                    if (cust.getNote().indexOf("Macintosh", j + 10) != -1) {
                        ti_mac.incSessions();
                        continue;
                    }
                    if (cust.getNote().indexOf("Symbian", j + 10) != -1) {
                        ti_symb.incSessions();
                        continue;
                    }
                    if (cust.getNote().indexOf("Bada", j + 10) != -1) {
                        ti_bada.incSessions();
                        continue;
                    }
                    if (cust.getNote().indexOf("X11", j + 10) != -1) {
                        ti_x11.incSessions();
                        continue;
                    }
                }
                // Reached when the marker is present but no keyword matched, and also when the
                // marker is missing. In both cases the customer lands in the catch-all row.
                ti_oth.incSessions();
            }
        }
        // Percentages are computed only when at least one User-Agent was found; otherwise every
        // row keeps sent = 0. Each is rounded down, for example 100*5/12 = 41.
        if (total > 0) {
            ti_wm.setSent(100L * ti_wm.getSessions() / total);
            ti_ipad.setSent(100L * ti_ipad.getSessions() / total);
            ti_iphone.setSent(100L * ti_iphone.getSessions() / total);
            ti_win.setSent(100L * ti_win.getSessions() / total);
            ti_an.setSent(100L * ti_an.getSessions() / total);
            ti_mac.setSent(100L * ti_mac.getSessions() / total);
            ti_symb.setSent(100L * ti_symb.getSessions() / total);
            ti_bada.setSent(100L * ti_bada.getSessions() / total);
            ti_x11.setSent(100L * ti_x11.getSessions() / total);
            ti_oth.setSent(100L * ti_oth.getSessions() / total);
        }
    	return result;
    }

    public Customer findByLogin(final String login) {
        return getRepository().findByLogin(login);
    }

    public Customer findByAdLogin(final String ad_login) {
        return getRepository().findByAdLogin(ad_login);
    }

    public List<Customer> findAllByAdLogin(final String ad_login) {
        return getRepository().findAllByAdLogin(ad_login);
    }

    public long countByLogin(String login) {
        Query query = new Query(new Criteria("login").is(login));
        return mongoTemplate.count(query, Customer.class);
    }

    public Customer findByAdLoginNoMac(final String ad_login) {
        return getRepository().findByAdLoginNoMac(ad_login);
    }

    public Customer findFirst() {
        return mongoTemplate.findOne(new Query().with(Sort.by(Sort.Direction.ASC, "createDate")), Customer.class);
    }

    /**
     * Checks work-hour, weekend and recent-session limits for a customer. It returns a reason code
     * when the action is "BLOCK", and null when access is allowed. For any other action, a breach
     * only stamps whenOverlimited with the current time, and that stamp is saved. Checks run in
     * order and the first blocking breach returns immediately. A null cust still gets the
     * work-hour check but skips the session limits.
     */
    public String applySessionLimits(final LimitParams lp, final Customer cust, final boolean auth_session_created) {
        final long now = System.currentTimeMillis();
        if (lp.isCheckWorkhours()
                && (!"".equals(lp.getWorkhoursFrom()) && !"".equals(lp.getWorkhoursTo()) || lp.isWorkhoursWeekend())) {
            final Calendar rightNow = Calendar.getInstance();
            // Clock time is encoded as HHMM, so 14:35 becomes 1435 and can be compared with the
            // encoded bounds.
            final int n = rightNow.get(Calendar.HOUR_OF_DAY) * 100 + rightNow.get(Calendar.MINUTE);
            final int from = LimitParams.splitWorkHours(lp.getWorkhoursFrom());
            final int to = LimitParams.splitWorkHours(lp.getWorkhoursTo());
            // With from < to the window is inclusive, so 0900–1800 admits 1800. With from > to it
            // wraps midnight, so 2200–0600 admits 2330 and 0500. Equal bounds match neither branch
            // and count as outside the window.
            if (from < to && (from <= n && n <= to) || from > to && (from <= n || n <= to)) {
            } else {
                if ("BLOCK".equals(lp.getActionOver())) 
                    return "OUT_OF_WORK_HOURS";
                if (cust != null) 
                    cust.setWhenOverlimited(now);
            }
            // Calendar reports Sunday as 1 and Saturday as 7, so this flags weekends.
            final int dow = rightNow.get(Calendar.DAY_OF_WEEK);
            if (lp.isWorkhoursWeekend() && (dow == 1 || dow == 7)) {
                if ("BLOCK".equals(lp.getActionOver()))
                    return "OUT_OF_WORK_DAYS";
                if (cust != null)
                    cust.setWhenOverlimited(now);
            }
        }
        // The session checks run only for a known customer, and each is skipped when the customer
        // has the bypass flag or the limit or window is not positive. All three checks use
        // isBypassSessionCountLimit.
        if (cust != null) {
            if (lp.isCheckSessionCountLimit() || lp.isCheckSessionLengthLimit() || lp.isCheckSessionVolumeLimit()) {
                if (lp.isCheckSessionCountLimit() && lp.getSessionCountLimit() > 0 && lp.getSessionCountTime() > 0
                        && !cust.isBypassSessionCountLimit()) {
                    final CustomerInfo cci = sessionManager.countRecent(cust.getMac(), lp.getSessionCountTime() * 60, false);
                    // When the caller has already created this authorization's session, it is
                    // already in the recent count, so one is subtracted. Without that, a limit of
                    // 3 would block on the third login instead of the fourth.
                    final long count = cci.getSessions() - (auth_session_created ? 1 : 0);
                    if (count >= lp.getSessionCountLimit()) {
                        if ("BLOCK".equals(lp.getActionOver())) {
                            return "SESSION_COUNT_LIMIT";
                        }
                        cust.setWhenOverlimited(now);
                    }
                }
                if (lp.isCheckSessionLengthLimit() && lp.getSessionLengthLimit() > 0 && lp.getSessionLengthTime() > 0
                        && !cust.isBypassSessionCountLimit()) {
                    final CustomerInfo cci = sessionManager.countRecent(cust.getMac(), lp.getSessionLengthTime() * 60, false);
                    final long length = cci.getSum();
                    // The length limit is in minutes and compared against the summed session time
                    // in milliseconds; a limit of 30 means 1,800,000 ms.
                    if (length >= lp.getSessionLengthLimit() * 60 * 1000L) {
                        if ("BLOCK".equals(lp.getActionOver())) {
                            return "SESSION_LENGTH_LIMIT";
                        }
                        cust.setWhenOverlimited(now);
                    }
                }
                if (lp.isCheckSessionVolumeLimit() && lp.getSessionVolumeLimit() > 0 && lp.getSessionVolumeTime() > 0
                        && !cust.isBypassSessionCountLimit()) {
                    final CustomerInfo cci = sessionManager.countRecent(cust.getMac(), lp.getSessionVolumeTime() * 60, false);
                    final long volume = cci.getReceived() + cci.getSent();
                    // The volume limit is in megabytes against sent plus received bytes; a limit
                    // of 100 means 104,857,600 bytes.
                    if (volume >= lp.getSessionVolumeLimit() * 1024 * 1024L) {
                        if ("BLOCK".equals(lp.getActionOver())) {
                            return "SESSION_VOLUME_LIMIT";
                        }
                        cust.setWhenOverlimited(now);
                    }
                }
            }
            // A stamp equal to now was set during this call and is saved as is. Any other nonzero
            // value is left from an earlier call, so it is cleared to 0 and saved, which lifts the
            // over-limit state once no limit is breached.
            if (cust.getWhenOverlimited() != 0) {
                if (cust.getWhenOverlimited() != now) {
                    cust.setWhenOverlimited(0);
                }
                update(cust);
            }
        }
        return null;
    }

    /**
     * Builds one of three phone reports from customers used in the window who have a phone. BY_DEV
     * lists the MACs per phone, BY_PHONE lists the phones per MAC, and FULL gives one row per
     * customer with dates and a session count. Only phones of 11 or more characters are used, and
     * those starting "89" are rewritten to start "79".
     */
    public Collection<PhoneInfo> getPhoneInfo(
			final Date startTime, final Date endTime, final Collection<String> filtered_sites,
            PhoneInfo.Request req, final int devCount) {
		final Query query = new Query(new Criteria().andOperator(
				new Criteria("lastUseDate").gte(startTime.getTime()),
				new Criteria("lastUseDate").lte(endTime.getTime()),
				new Criteria("phone").ne("")));
		// Only these four fields are fetched and mapped into ShortCustomer, which keeps the query
		// light compared with loading full Customer objects.
		query.fields().include("phone").include("mac").include("createDate").include("lastUseDate");
        Collection<ShortCustomer> customers = mongoTemplate.find(query, ShortCustomer.class, "customers");
        Collection<PhoneInfo> pic = new ArrayList<>();
        final HashMap<String,List<String>> hm = new HashMap<>(customers.size());
        if (req == PhoneInfo.Request.BY_DEV) {
	        for (final ShortCustomer cust : customers) {
	        	String phone = cust.getPhone();
	        	if (phone != null && phone.length() >= 11) {
	        		// replaceFirst swaps the leading 8, so "89161234567" becomes "79161234567".
	        		// Both spellings then group under one key.
	        		if (phone.startsWith("89"))
	        			phone = phone.replaceFirst("8", "7");	// 89xx -> 79xx
	                final List<String> ls = hm.computeIfAbsent(phone, k -> new LinkedList<>());
	                ls.add(cust.getMac());
	        	}
	        }
	        for (final String ph : hm.keySet()) {
	        	final List<String> ls = hm.get(ph);
	        	// Only groups of at least devCount entries are reported. With devCount = 2, a
	        	// phone seen on a single MAC is dropped. The entries are joined by newlines, with
	        	// the trailing newline trimmed.
	        	if (ls.size() >= devCount) {
	        		final PhoneInfo pi = new PhoneInfo();
	        		pi.setNumber(ph);
	        		pi.setNum_devices(ls.size());
	                final StringBuilder sb = new StringBuilder();
	                for (final String s : ls) {
	                    sb.append(s).append('\n');
	                }
	                pi.setList_devices(sb.toString().trim());
	        		pic.add(pi);
	        	}
	        }
        } else if (req == PhoneInfo.Request.BY_PHONE) {
	        // Same grouping with the key and value swapped: each MAC collects its normalised
	        // phones. The MAC goes into the number field, and the phone count goes into
	        // num_devices.
	        for (final ShortCustomer cust : customers) {
	        	final String mac = cust.getMac();
	        	String phone = cust.getPhone();
	        	if (phone != null && phone.length() >= 11) {
	        		if (phone.startsWith("89"))
	        			phone = phone.replaceFirst("8", "7");	// 89xx -> 79xx
	                final List<String> ls = hm.computeIfAbsent(mac, k -> new LinkedList<>());
	                ls.add(phone);
	        	}
	        }
	        for (final String mac : hm.keySet()) {
	        	final List<String> ls = hm.get(mac);
	        	if (ls.size() >= devCount) {
	        		final PhoneInfo pi = new PhoneInfo();
	        		pi.setNumber(mac);
	        		pi.setNum_devices(ls.size());
	                final StringBuilder sb = new StringBuilder();
	                for (final String s : ls) {
	                    sb.append(s).append('\n');
	                }
	                pi.setList_devices(sb.toString().trim());
	        		pic.add(pi);
	        	}
	        }
        } else if (req == PhoneInfo.Request.FULL) {
            // Sessions must lie wholly inside the window, starting at or after startTime and
            // ending at or before endTime, and must be on one of the sites when sites are given.
            Criteria c;
            if (filtered_sites != null) {
                c = new Criteria().andOperator(new Criteria("startTime").gte(startTime.getTime()),
						new Criteria("endTime").lte(endTime.getTime()),
						new Criteria("siteId").in(filtered_sites));
            } else {
                c = new Criteria().andOperator(new Criteria("startTime").gte(startTime.getTime()),
                        new Criteria("endTime").lte(endTime.getTime()));
            }
            final List<AggregationOperation> ao = new ArrayList<>();
            ao.add(Aggregation.match(c));
            // Groups the matching sessions by customerId and counts them into "session". That
            // count reaches FilteredCustomer, is parsed with Utils.parseInt, and is keyed by
            // customer id.
            ao.add(Aggregation.group("customerId").count().as("session"));
            final AggregationResults<FilteredCustomer> ar = mongoTemplate.aggregate(
                    Aggregation.newAggregation(ao), "sessions", FilteredCustomer.class);
            final Map<String,Integer> filteredCustomers = new HashMap<>();
            for (final FilteredCustomer cust : ar.getMappedResults()) {
                filteredCustomers.put(cust.getId(), Utils.parseInt(cust.getSession()));
            }
	        for (final ShortCustomer cust : customers) {
            	// With a site filter, customers without a matching session are left out. Without a
            	// filter, every customer is listed and num_devices falls back to 0 when they had
            	// no session in the window.
            	if (filtered_sites != null && !filteredCustomers.containsKey(cust.getId())) {
            		continue;
            	}
	        	String phone = cust.getPhone();
	        	if (phone != null && phone.length() >= 11) {
	        		if (phone.startsWith("89"))
	        			phone = phone.replaceFirst("8", "7");	// 89xx -> 79xx
	        		final PhoneInfo pi = new PhoneInfo();
	        		pi.setNumber(phone);
	        		pi.setList_devices(cust.getMac());
	        		pi.setFirst_use(cust.getCreateDateFmt());
	        		pi.setLast_use(cust.getLastUseDateFmt());
	        		pi.setNum_devices(filteredCustomers.get(cust.getId()) == null ? 0 : filteredCustomers.get(cust.getId()));
	        		pic.add(pi);
	        	}
	        }
        }
    	return pic;
    }

    /**
     * Counts the distinct customer phones used in the window per phone operator. It returns the
     * top max_operators rows, a catch-all row for the rest, and a total row, each with a
     * percentage. 0 for max_operators means 25.
     */
    public Collection<OperatorInfo> getOperatorsInfo(final Date startTime, final Date endTime, int max_operators) {
    	if (max_operators == 0)
    		max_operators = 25;
		final Criteria query = new Criteria().andOperator(
				new Criteria("lastUseDate").gte(startTime.getTime()),
				new Criteria("lastUseDate").lte(endTime.getTime()),
				new Criteria("phone").exists(true),
				new Criteria("phone").ne(""));
        // distinct counts each phone number once, however many customer records carry it. Phones
        // with no known operator are skipped and not counted in the total.
        final DistinctIterable<String> phones = mongoTemplate.getCollection("customers").distinct(
        		"phone", query.getCriteriaObject(), String.class);
        final Map<String, OperatorInfo> operators = new HashMap<>();
        for (final MongoCursor<String> cursor = phones.iterator(); cursor.hasNext();) {
            final String phone = cursor.next();
            final PhoneOperator operator = phoneNumbersManager.findByPhoneNumber(phone);
            if (operator != null) {
                // Operators are keyed by their toString form, so two PhoneOperator objects with
                // the same text share one row.
                OperatorInfo oi = operators.get(operator.toString());
                if (oi == null) {
                    oi = new OperatorInfo(operator.toString());
                    operators.put(operator.toString(), oi);
                }
                oi.setCount(oi.getCount() + 1);
            }
        }
        List<OperatorInfo> list = new ArrayList<>(operators.values());
        // Sorted by OperatorInfo's own ordering before the cut, so what that comparison ranks
        // first decides which rows survive.
        Collections.sort(list);
        if (list.size() > max_operators) {
        	final OperatorInfo other = new OperatorInfo("Остальные");
        	for (int i = max_operators; i < list.size(); i++) {
        		other.setCount(other.getCount() + list.get(i).getCount());
        	}
            // The sublist is copied into a new ArrayList, because a subList view could not safely
            // take the extra catch-all row added next.
            list = new ArrayList<>(list.subList(0, max_operators));
        	list.add(other);
        }
        // The total is summed after the catch-all row is added, so it covers every counted phone.
        // Its percent is fixed at 100.
        OperatorInfo itog = new OperatorInfo("Всего");
    	for (final OperatorInfo oi : list) {
    		itog.setCount(itog.getCount() + oi.getCount());
    	}
    	itog.setPercent(100);
        int all = itog.getCount();
    	for (final OperatorInfo oi : list) {
    		// Each percent is rounded by Utils.round to one decimal; counts 3 and 1 give 75.0 and
    		// 25.0. With an empty list there is nothing to divide, even though all is 0.
    		oi.setPercent(Utils.round(oi.getCount() * 100.0/all, 1));
    	}
    	list.add(itog);
    	return list;
    }

    /**
     * Same report as getOperatorsInfo but grouped by country name. Without sites, customers are
     * chosen by lastUseDate in the window. With sites, they are chosen by sessions that started in
     * the window on those sites.
     */
    public Collection<OperatorInfo> getCountryInfo(final Date startTime, final Date endTime,
            int max_operators, final Collection<String> sites) {
    	if (max_operators == 0)
    		max_operators = 25;
    	Criteria customerCriteria;
    	if (sites == null) {
			customerCriteria = new Criteria().andOperator(
					new Criteria("lastUseDate").gte(startTime.getTime()),
					new Criteria("lastUseDate").lte(endTime.getTime()),
					new Criteria("phone").exists(true),
					new Criteria("phone").ne(""));
    	} else {
	    	// Unlike the FULL phone report, only the session start has to fall in the window here;
	    	// the end time is not checked.
	    	final Criteria sessCriteria = new Criteria().andOperator(
					new Criteria("startTime").gte(startTime.getTime()),
					new Criteria("startTime").lte(endTime.getTime()),
					new Criteria("siteId").in(sites));
	    	final List<ObjectId> customersId = new ArrayList<>();
	        // Session customerIds are strings and are turned into ObjectId so they can match
	        // customers' _id. The ObjectId constructor throws IllegalArgumentException on a string
	        // that is not a valid hex id.
	        mongoTemplate.getCollection("sessions").distinct(
					"customerId", sessCriteria.getCriteriaObject(), String.class)
					.map(id -> new ObjectId(id)).into(customersId);
	    	customerCriteria = new Criteria().andOperator(
					new Criteria("_id").in(customersId),
					new Criteria("phone").exists(true),
					new Criteria("phone").ne(""));
    	}
        // Each distinct phone is counted once. Phones with no known country are skipped before the
        // cut and totals, which follow the same steps as the operator report.
        final DistinctIterable<String> phones = mongoTemplate.getCollection("customers").distinct(
        		"phone", customerCriteria.getCriteriaObject(), String.class);
        final Map<String, OperatorInfo> operators = new HashMap<>();
        for (final MongoCursor<String> cursor = phones.iterator(); cursor.hasNext();) {
            final String phone = cursor.next();
            final Country country = phoneNumbersManager.findCountry(phone);
            if (country != null) {
                OperatorInfo oi = operators.get(country.getName());
                if (oi == null) {
                    oi = new OperatorInfo(country.getName());
                    operators.put(country.getName(), oi);
                }
                oi.setCount(oi.getCount() + 1);
            }
        }
        List<OperatorInfo> list = new ArrayList<>(operators.values());
        Collections.sort(list);
        if (list.size() > max_operators) {
        	final OperatorInfo other = new OperatorInfo("Остальные");
        	for (int i = max_operators; i < list.size(); i++) {
        		other.setCount(other.getCount() + list.get(i).getCount());
        	}
            list = new ArrayList<>(list.subList(0, max_operators));
        	list.add(other);
        }
        OperatorInfo itog = new OperatorInfo("Всего");
    	for (final OperatorInfo oi : list) {
    		itog.setCount(itog.getCount() + oi.getCount());
    	}
    	itog.setPercent(100);
        int all = itog.getCount();
        for (final OperatorInfo oi : list) {
    		oi.setPercent(Utils.round(oi.getCount() * 100.0/all, 1));
    	}
    	list.add(itog);
    	return list;
    }

    public Page<Customer> findNotExported(final Pageable pageable) {
        return getRepository().findNotExported(pageable);
    }

    /**
     * Only the imported field of the first document with this id is set; the rest of the stored
     * customer is left untouched.
     */
    public void updateImported(final Customer c) {
        mongoTemplate.updateFirst(new Query(Criteria.where("_id").is(c.getId())),
                Update.update("imported", c.getImported()), Customer.class);
    }

    /**
     * Holds one row of the sessions aggregation: the inherited id is the grouped customerId, and
     * session holds the count, which getPhoneInfo parses with Utils.parseInt.
     */
    public static class FilteredCustomer extends BaseDocument {
		private static final long serialVersionUID = 7332567351291049114L;
		
		private String session;
    	public FilteredCustomer() { }
		public String getSession() {
			return session;
		}
		public void setSession(String session) {
			this.session = session;
		}
    }

    /**
     * A customer with a block is blocked while until is -1 or not yet passed. Once that block has
     * expired, the result is false and smsCode is not consulted. Without a block, an smsCode of
     * "BL" marks the customer blocked. A null customer is never blocked.
     */
    public boolean isCustomerBlocked(final Customer cust) {
    	if (cust != null && cust.getBlock() != null) {
            final long j = cust.getBlock().getUntil();
            final long now = System.currentTimeMillis();
            return j == -1 || j >= now;
        }
        return cust != null && "BL".equals(cust.getSmsCode());
    }

    /**
     * Returns the customers for a profile report. When sites are given or isSessions is set, ids
     * come from SessionManager, with !isSessions as its last argument. Otherwise customers are
     * chosen by createDate between the inclusive bounds.
     */
    public Collection<Customer> getProfiles(final java.util.Date startDate, final java.util.Date endDate,
    		final Collection<String> filteredSites, final boolean isSessions) {
        final Query query;
        if (filteredSites != null || isSessions) {
            Collection<String> cust_ids = sessionManager.getCustomerIdsPeriod(startDate, endDate, filteredSites, !isSessions);
            query = new Query(new Criteria("_id").in(cust_ids));
        } else {
            query = new Query(new Criteria().andOperator(
                    new Criteria("createDate").gte(startDate.getTime()),
                    new Criteria("createDate").lte(endDate.getTime())));
        }
        return mongoTemplate.find(query, Customer.class);
    }

    /**
     * Finds validations that have already lapsed: validationExpiresDate above 1 and before the
     * current time. Stored values of 0 or 1 are never returned.
     */
    public List<Customer> findExpiring() {
        final long now = System.currentTimeMillis();
        final Query query = new Query(new Criteria().andOperator(
        		new Criteria("validationExpiresDate").exists(true),
                new Criteria().andOperator(
                    new Criteria("validationExpiresDate").gt(1),
                    new Criteria("validationExpiresDate").lt(now))));
        return mongoTemplate.find(query, Customer.class);
    }

    /**
     * Reads the raw "customers" collection and loads only phone, so each CustomerPhone carries
     * just the id and phone. Ids that are not found are simply missing from the result.
     */
    public List<CustomerPhone> findPhonesByIdList(final Collection<String> ids) {
        final Query query = new Query(new Criteria("_id").in(ids));
        query.fields().include("phone");
        return mongoTemplate.find(query, CustomerPhone.class, "customers");
    }

    /**
     * Matches exact phone values, with no normalisation. A phone shared by several customers
     * yields one row per customer, each with its createDate.
     */
    public List<CustomerPhone> findByPhones(final Collection<String> phones) {
        final Query query = new Query(new Criteria("phone").in(phones));
        query.fields().include("phone").include("createDate");
        return mongoTemplate.find(query, CustomerPhone.class, "customers");
    }

    /**
     * Read-only projection for getPhoneInfo. The id comes from _id through Spring Data's mapping.
     * The Fmt getters format the epoch-millisecond dates with DateUtils.dtf for the first-use and
     * last-use columns.
     */
    @SuppressWarnings("unused")
	private static class ShortCustomer {
    	private String id;
    	private String phone;
    	private String mac;
    	private long createDate;
    	private long lastUseDate;
		public ShortCustomer() { }
		public String getId() {
			return id;
		}
		public void setId(String id) {
			this.id = id;
		}
		public String getPhone() {
			return phone;
		}
		public String getMac() {
			return mac;
		}
		public void setMac(String mac) {
			this.mac = mac;
		}
		public void setPhone(String phone) {
			this.phone = phone;
		}
		public long getCreateDate() {
			return createDate;
		}
		public void setCreateDate(long createDate) {
			this.createDate = createDate;
		}
		public long getLastUseDate() {
			return lastUseDate;
		}
		public void setLastUseDate(long lastUseDate) {
			this.lastUseDate = lastUseDate;
		}
		
    	public String getCreateDateFmt() {
    		return DateUtils.dtf(getCreateDate());
    	}
    	public String getLastUseDateFmt() {
    		return DateUtils.dtf(getLastUseDate());
    	}
    }

}
