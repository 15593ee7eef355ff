/*
 * Builds Wi-Fi session reports from the MongoDB "sessions" collection: traffic totals, per-period
 * and per-site breakdowns, signal and duration histograms, returning-customer counts and
 * authorization counts. Each public report turns a date range and a site selection into a Criteria
 * through one of the private criteria builders, then runs a find, an aggregation or a map-reduce
 * through the injected MongoOperations and folds the rows into report objects. Time-bucketed
 * reports first create empty buckets with getTrafficPeriods or getCustAuthPeriods and then fill
 * them in time order. For intervals of a day or more, stored history from SessionsHistoryManager
 * covers the part of the range it holds, and raw sessions cover the rest.
 */
package com.pelvora.wnam.manager.sessions;

import com.pelvora.wnam.Customer;
import com.pelvora.wnam.Session;
import com.pelvora.wnam.Site;
import com.pelvora.wnam.WirelessAccessPoint;
import com.pelvora.wnam.documents.AgeTarget;
import com.pelvora.wnam.documents.Counter;
import com.pelvora.wnam.documents.CounterType;
import com.pelvora.wnam.documents.SocialProfile;
import com.pelvora.wnam.manager.CounterManager;
import com.pelvora.wnam.manager.CustomerManager;
import com.pelvora.wnam.manager.SessionsHistoryManager;
import com.pelvora.wnam.manager.SiteManager;
import com.pelvora.wnam.reports.ApCustomerCount;
import com.pelvora.wnam.reports.ApTraffic;
import com.pelvora.wnam.reports.AuthInfo;
import com.pelvora.wnam.reports.AuthProfileInfo;
import com.pelvora.wnam.reports.CountInfo;
import com.pelvora.wnam.reports.CustomerAuthInfo;
import com.pelvora.wnam.reports.CustomerByAp;
import com.pelvora.wnam.reports.CustomerPhone;
import com.pelvora.wnam.reports.CustomerProfileInfo;
import com.pelvora.wnam.reports.CustomerSession;
import com.pelvora.wnam.reports.CustomerWrapper;
import com.pelvora.wnam.reports.MskDitConsolidatedItem;
import com.pelvora.wnam.reports.PaymentStatInfo;
import com.pelvora.wnam.reports.RangeTrafficInfo;
import com.pelvora.wnam.reports.RepostInfo;
import com.pelvora.wnam.reports.ReturnCustomersInfo;
import com.pelvora.wnam.reports.SiteCrossInfo;
import com.pelvora.wnam.reports.SiteCustomersInfo;
import com.pelvora.wnam.reports.SiteTrafficInfo;
import com.pelvora.wnam.reports.TimePeriod;
import com.pelvora.wnam.reports.TimeTrafficInfo;
import com.pelvora.wnam.reports.TotalTrafficInfo;
import com.pelvora.wnam.reports.TrafficInfo;
import com.pelvora.wnam.utils.DateUtils;
import com.pelvora.wnam.utils.Utils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.data.mongodb.core.MongoOperations;
import org.springframework.data.mongodb.core.aggregation.Aggregation;
import org.springframework.data.mongodb.core.aggregation.AggregationOperation;
import org.springframework.data.mongodb.core.aggregation.AggregationResults;
import org.springframework.data.mongodb.core.aggregation.ConditionalOperators;
import org.springframework.data.mongodb.core.mapreduce.MapReduceResults;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;

/**
 * Spring service with no per-request state in its fields. Every report is built from locals of a
 * single call. Across most methods a site value of "0" means no single site, and a null
 * filtered-site collection means no site restriction at all.
 */
@Service
public class SessionReportManager {

	/**
	 * Runs every find, aggregation and map-reduce in this class, mostly against the "sessions"
	 * collection and also against the access point documents.
	 */
	@Autowired
	private MongoOperations mongoTemplate;

	/**
	 * Resolves customers by id, by MAC and by phone, so report rows can carry customer data
	 * instead of bare keys.
	 */
	@Autowired
	private CustomerManager customerManager;
	
	/**
	 * Supplies site records, used for display addresses, site numbers for ordering, and the
	 * enabled flag.
	 */
	@Autowired
	private SiteManager siteManager;
	
	/**
	 * Read only by the consolidated report, which asks it for the redirect counter over each day
	 * window.
	 */
	@Autowired
	private CounterManager counterManager;
		
	/**
	 * Gives stored per-period history for the day-or-longer traffic reports; raw sessions fill in
	 * whatever part of the range it does not cover.
	 */
	@Autowired
	private SessionsHistoryManager sessionsHistoryManager;

	/**
	 * Returns one page of sessions that started at or after date1 and are either still open
	 * (endTime 0) or ended by date2. A null or empty address list leaves the IP filter off
	 * entirely.
	 */
	public List<Session> findByPeriod(Date date1, Date date2, List<String> addresses, Pageable pageable) {
		Criteria criteria = new Criteria().andOperator(
				new Criteria("startTime").gte(date1.getTime()),
          		new Criteria().orOperator(new Criteria("endTime").is(0L), new Criteria("endTime").lte(date2.getTime()))
          );
        if (addresses != null && !addresses.isEmpty()) {
        	criteria = criteria.and("ip").in(addresses);
        }
        return mongoTemplate.find(new Query(criteria).with(pageable), Session.class);
	}

	/**
	 * Loads sessions whose _id is in ids. Ids with no stored session are simply missing from the
	 * result, so its size can be smaller than the input.
	 */
	public Collection<Session> findAll(Iterable<String> ids) {
		return mongoTemplate.find(new Query(new Criteria("_id").in(ids)), Session.class);
	}

	/**
	 * Adds session and paid-session counts into rows the caller has already prepared. result must
	 * be non-empty, because its last row also receives a running total of every counted session.
	 * With expand_by "time", rows must be in ascending getTime() order. With "site", each row's
	 * period text must begin with a site id. Any other expand_by value leaves every row untouched.
	 */
	public void fillPaymentStat(Date startTime, Date endTime, String site_id, String expand_by, Collection<String> filtered_sites, List<PaymentStatInfo> result) {
		Query query;
		// A given site_id takes precedence over filtered_sites. Only when site_id is null does a
		// null filtered_sites mean no site restriction.
		if (site_id == null) {
			if (filtered_sites == null) {
				query = new Query(new Criteria().andOperator(
					new Criteria("startTime").gte(startTime.getTime()),
		          	new Criteria().orOperator(new Criteria("endTime").is(0l), new Criteria("endTime").lte(endTime.getTime()))
		          ));
						
			} else {
                query = new Query(new Criteria().andOperator(
    					new Criteria("startTime").gte(startTime.getTime()),
    		          	new Criteria().orOperator(new Criteria("endTime").is(0l), new Criteria("endTime").lte(endTime.getTime())),
    		          	new Criteria("siteId").in(filtered_sites)
    		          ));
			}
		} else {
			query = new Query(new Criteria().andOperator(
					new Criteria("startTime").gte(startTime.getTime()),
		          	new Criteria().orOperator(new Criteria("endTime").is(0l), new Criteria("endTime").lte(endTime.getTime())),
		          	new Criteria("siteId").in(site_id)
		          ));
		}
        List<Session> list = mongoTemplate.find(query.with(Sort.by("endTime")), Session.class);

        // The last row is fetched once before the loops so that it can be incremented next to
        // whichever row a session lands in.
        PaymentStatInfo last = result.get(result.size() - 1);
        if ("time".equals(expand_by)) {
        	for (Session sess : list) {
        		for (PaymentStatInfo info : result) {
        			// A session goes to the first row whose getTime() is above its start, and the
        			// break stops it from being counted twice. Example: rows at 10:00, 11:00 and
        			// 12:00 with a session starting at 10:30 → only the 11:00 row.
        			if (sess.getStartTime() < info.getTime()) {
        				info.incSessions();
        				last.incSessions();
        				if (sess.isPaid()) {
        					info.incPaidSessions();
        					last.incPaidSessions();
        				}
        				break;
        			}
        		}        		
        	}
        } else if ("site".equals(expand_by)) {
        	for (PaymentStatInfo info : result) {
        		// Only the first space-separated token of the period is compared with the
        		// session's siteId. For example, a period "s1 label" matches sessions of site
        		// "s1".
        		String[] parts = info.getPeriod().split(" ");
        		String site_id2 = parts[0];
            	// Every session is checked against every row, so the work grows as rows ×
            	// sessions, and a session can count in each row that names its site.
            	for (Session sess : list) {
            		if (sess.getSiteId().equals(site_id2)) {
        				info.incSessions();
        				last.incSessions();
        				if (sess.isPaid()) {
        					info.incPaidSessions();
        					last.incPaidSessions();
        				}
            		}
            	}
        	}
        }
	}

	/**
	 * Counts separate visits per device MAC and returns wrapped customers with at least count
	 * visits, sorted by CustomerWrapper's natural order. Sessions closer together than interval
	 * minutes are merged into one visit. MACs with no stored customer are left out.
	 */
	public Collection<CustomerWrapper> getPersistentCustomers(Date startTime, Date endTime, Collection<String> filtered_sites, int interval, int count, boolean isHideMacTel) {
		// interval is in minutes. For example, 30 gives 30 × 60 × 1000 = 1,800,000 ms.
		long timeout = 1000l * 60 * interval;
		Criteria criteria;
		if (filtered_sites == null) {
			criteria = new Criteria().andOperator(
					new Criteria("startTime").gte(startTime.getTime()),
			          	new Criteria().orOperator(new Criteria("endTime").is(0l), new Criteria("endTime").lte(endTime.getTime()))
			          );
		} else {
	        criteria = new Criteria().andOperator(
					new Criteria("startTime").gte(startTime.getTime()),
			        new Criteria().orOperator(new Criteria("endTime").is(0l), new Criteria("endTime").lte(endTime.getTime())),
			        new Criteria("siteId").in(filtered_sites)
			    );
		}
        // Sorting by endTime visits each MAC's sessions in end order, and the gap test below
        // relies on that order.
        List<Session> list = mongoTemplate.find(new Query(criteria).with(Sort.by("endTime")), Session.class);

        Map<String, CustomerWrapper> customers = new HashMap<>();
        for (Session s : list) {
        	CustomerWrapper cw = customers.get(s.getMac());
        	if (cw == null) {
        		cw = new CustomerWrapper();
        		customers.put(s.getMac(), cw);
        	}
        	// The wrapper's sent field is reused here to hold the end time of the last counted
        	// visit. A session counts as a new visit only when it starts more than timeout after
        	// that end. With 30 minutes: a session ending at 10:00 followed by one starting at
        	// 10:20 is merged, while one starting at 10:45 adds a visit.
        	if (s.getStartTime()-cw.getSent() > timeout) {
        		cw.setSent(s.getEndTime());
        		cw.setSessions(cw.getSessions()+1);
        	}
        }
        
        // One CustomerManager lookup is made per distinct MAC. MACs that resolve to no customer
        // keep a wrapper without a customer and are filtered out below.
        for (String mac : customers.keySet()) {
            Customer cust = customerManager.findByMac(mac);
            if (cust != null) {
            	customers.get(mac).setCustomer(cust);
            }
        }

        List<CustomerWrapper> ret = new ArrayList<>(customers.size());
        for (String mac : customers.keySet()) {
        	CustomerWrapper cw = customers.get(mac);
        	if (cw.getSessions() >= count && cw.getCustomer() != null) {
        		if (isHideMacTel) {
        		    // Hiding changes the Customer object that CustomerManager returned, before it
        		    // is handed to the caller.
        		    cw.getCustomer().hideMacAndPhone();
        		}
        		ret.add(cw);
        	}
        }
        Collections.sort(ret);
        
        return ret;
	}

	/**
	 * Splits the range into buckets and counts, per bucket and overall, the distinct MACs with
	 * fresh sessions (new), with non-fresh sessions (old), and their union (unique). Sessions are
	 * selected by getCriteria, so only their start time has to fall in [startTime, endTime).
	 */
	public CustomerAuthInfo getCustomerAuth(Date startTime, Date endTime, String site, Collection<String> filteredSites,
			long interval) {
        // endTime must be after startTime: an empty bucket list makes customerAuths.get(0) below
        // throw IndexOutOfBoundsException.
        List<CustomerAuthInfo.CustomerAuth> customerAuths = getCustAuthPeriods(startTime, endTime, interval);
        Criteria criteria = getCriteria(startTime, endTime, site, filteredSites);

        Set<String> allNewCustomers = new HashSet<>();
        Set<String> allOldCustomers = new HashSet<>();

        Query query = new Query(criteria);
        // Only startTime, mac and fresh are loaded into each CustomerSession, which keeps the read
        // small.
        query.fields().include("startTime").include("mac").include("fresh");
        List<CustomerSession> list = mongoTemplate.find(query.with(Sort.by("startTime")), CustomerSession.class, "sessions");

        int n = 0;
        int i = 0;
        CustomerAuthInfo.CustomerAuth info = customerAuths.get(n);
        Set<String> newCustomers = new HashSet<>();
        Set<String> oldCustomers = new HashSet<>();
        // Walks sessions and buckets together, since both ascend in time. A session below the
        // current bucket's getTime() is counted and i advances. Otherwise the bucket is closed and
        // n advances without moving i, so the same session is then tested against the next bucket.
        while (i < list.size()) {
        	CustomerSession cs = list.get(i);
        	if (cs.getStartTime() < info.getTime()) {
                // A MAC with both fresh and non-fresh sessions in a bucket lands in both sets. It
                // is counted once in the unique union.
                if (cs.isFresh()) {
                	newCustomers.add(cs.getMac());
                	allNewCustomers.add(cs.getMac());
                } else {
                	oldCustomers.add(cs.getMac());
                	allOldCustomers.add(cs.getMac());
                }
                i++;
        	} else {
        		info.setNewCustomers(newCustomers.size());
                info.setOldCustomers(oldCustomers.size());

                // oldCustomers is turned into the union only for the unique count, and it is
                // cleared right after, so the next bucket starts empty.
                oldCustomers.addAll(newCustomers);
                info.setUniqCustomers(oldCustomers.size());

                newCustomers.clear();
                oldCustomers.clear();

                n++;
        		// Sessions after the last bucket's boundary are never counted.
        		if (n == customerAuths.size()) {
        			break;
        		}
                info = customerAuths.get(n);
        	}
        }

        // If the sessions run out before the last bucket was closed, that bucket's sets are still
        // pending and are written here. After the break above, both sets were already cleared, so
        // this block is skipped.
        if ((newCustomers.size() > 0) || (oldCustomers.size() > 0)) {
    		info.setNewCustomers(newCustomers.size());
            info.setOldCustomers(oldCustomers.size());

            oldCustomers.addAll(newCustomers);
            info.setUniqCustomers(oldCustomers.size());
		}
        
        CustomerAuthInfo result = new CustomerAuthInfo();
        result.setItems(customerAuths);
        result.setNewCustomers(allNewCustomers.size());
        result.setOldCustomers(allOldCustomers.size());
        
        // The overall unique count is the union of all new and all old MACs, so a MAC in both sets
        // is counted once.
        allOldCustomers.addAll(allNewCustomers);
        result.setUniqCustomers(allOldCustomers.size());
		return result;
	}

	/**
	 * Same bucket walk as getCustomerAuth, but the old column holds the number of authorizations
	 * (sessions) in each bucket instead of distinct MACs. New is still the count of distinct MACs
	 * with a fresh session.
	 */
	public CustomerAuthInfo getCustomerAuthAuthorized(Date startTime, Date endTime, String site,
			Collection<String> filteredSites, long interval) {
        List<CustomerAuthInfo.CustomerAuth> customerAuths = getCustAuthPeriods(startTime, endTime, interval);
        Criteria criteria = getCriteria(startTime, endTime, site, filteredSites);

        Set<String> allNewCustomers = new HashSet<>();

        Query query = new Query(criteria);
        query.fields().include("startTime").include("mac").include("fresh");
        List<CustomerSession> list = mongoTemplate.find(query.with(Sort.by("startTime")), CustomerSession.class, "sessions");

        int n = 0;
        int i = 0;
        CustomerAuthInfo.CustomerAuth info = customerAuths.get(n);
        Set<String> newCustomers = new HashSet<>();
        int authCount = 0;
        int authCountAll = 0;
        while (i < list.size()) {
        	CustomerSession cs = list.get(i);
        	if (cs.getStartTime() < info.getTime()) {
                if (cs.isFresh()) {
                	newCustomers.add(cs.getMac());
                	allNewCustomers.add(cs.getMac());
                }
                // Every session in the bucket is counted here, fresh or not. A MAC that connects
                // three times adds three.
                authCount++;
                authCountAll++;
                i++;
        	} else {
        		info.setNewCustomers(newCustomers.size());
                info.setOldCustomers(authCount);

                newCustomers.clear();
                authCount = 0;

                n++;
        		if (n == customerAuths.size()) {
        			break;
        		}
                info = customerAuths.get(n);
        	}
        }

        if ((newCustomers.size() > 0) || (authCount > 0)) {
    		info.setNewCustomers(newCustomers.size());
            info.setOldCustomers(authCount);
		}
        
        CustomerAuthInfo result = new CustomerAuthInfo();
        result.setItems(customerAuths);
        result.setNewCustomers(allNewCustomers.size());
        // The overall old value is the total session count across all buckets, including the
        // sessions already counted as new.
        result.setOldCustomers(authCountAll);
                
		return result;
	}

	/**
	 * Counts new, old and unique customers per bucket by phone number instead of MAC, so several
	 * customer records sharing one phone count as one person.
	 */
	public CustomerAuthInfo getCustomerByPhoneAuth(Date startTime, Date endTime, String site,
			Collection<String> filteredSites, long interval) {
        List<CustomerAuthInfo.CustomerAuth> customerAuths = getCustAuthPeriods(startTime, endTime, interval);
        
        CustomerAuthInfo result = new CustomerAuthInfo();
        Criteria criteria = getCriteria(startTime, endTime, site, filteredSites);

        Query query = new Query(criteria);
        query.fields().include("startTime").include("mac").include("fresh").include("customerId");
        List<CustomerSession> list = mongoTemplate.find(query.with(Sort.by("startTime")), CustomerSession.class, "sessions");

        // Two lookups are made: first the phones of the customers who had sessions, then every
        // customer record carrying any of those phones, so older records with the same phone are
        // found too. Collectors.toMap throws IllegalStateException if two phone entries share an
        // id.
        List<CustomerPhone> cpiList = customerManager.findPhonesByIdList(list.stream().map(CustomerSession::getCustomerId).collect(Collectors.toSet()));
        List<CustomerPhone> custList = customerManager.findByPhones(cpiList.stream().map(CustomerPhone::getPhone).collect(Collectors.toSet()));
        Map<String, CustomerPhone> custMap = cpiList.stream().collect(Collectors.toMap(CustomerPhone::getId, item -> item));
        // Groups every found customer record under its phone. The number of keys becomes the
        // overall unique count.
        Map<String, CustPhones> phonesMap = new HashMap<>();
        for (CustomerPhone c : custList) {
            CustPhones cp = phonesMap.get(c.getPhone());
            if (cp == null) {
                cp = new CustPhones();
                phonesMap.put(c.getPhone(), cp);
            }
            cp.customers.add(c);
        }
            
        int n = 0;
        int i = 0;
        CustomerAuthInfo.CustomerAuth ca = customerAuths.get(n);
        int newCust = 0;
        int newCustAll = 0;
        Set<String> uniqPhones = new HashSet<>();
        while (i < list.size()) {
        	CustomerSession cs = list.get(i);
        	if (cs.getStartTime() < ca.getTime()) {
        	    // A session whose customer has no phone entry, or whose phone has no group, is
        	    // skipped for counting but still advances i.
        	    CustomerPhone cpi = custMap.get(cs.getCustomerId());
        	    if (cpi != null) {
        	        CustPhones cp = phonesMap.get(cpi.getPhone());
        	        if (cp != null) {
        	            uniqPhones.add(cpi.getPhone());
        	            // A phone stays new only while none of its customer records was created
        	            // before the current bucket's getTime(). The first such record clears
        	            // fresh permanently, because the CustPhones object lives for the whole
        	            // walk. newCust then grows by one for each session that still finds its
        	            // phone fresh.
        	            if (cp.fresh) {
                            for (CustomerPhone c : cp.customers) {
                                if (c.getCreateDate() < ca.getTime()) {
                                    cp.fresh = false;
                                    break;
                                }
                            }
                        	if (cp.fresh) {
                        	    newCust++;
                        	    newCustAll++;
                        	}
        	            }
        	        }
        	    }        	    
                i++;
        	} else {
        		ca.setNewCustomers(newCust);
        		ca.setUniqCustomers(uniqPhones.size());
        		// Old is derived by subtraction: the distinct phones seen in the bucket minus the
        		// new count.
        		ca.setOldCustomers(uniqPhones.size()-ca.getNewCustomers());
        		
                newCust = 0;
                uniqPhones.clear();

                n++;
        		if (n == customerAuths.size()) {
        			break;
        		}
        		ca = customerAuths.get(n);
        	}
        }

        // This writes the pending bucket when the sessions ran out before it was closed, following
        // the same rule as in getCustomerAuth.
        if ((newCust > 0) || (uniqPhones.size() > 0)) {
    		ca.setNewCustomers(newCust);
    		ca.setUniqCustomers(uniqPhones.size());
    		ca.setOldCustomers(uniqPhones.size()-ca.getNewCustomers());
        }

        result.setNewCustomers(newCustAll);
        // Unique covers every phone found among the customer records, including phones whose
        // sessions fell after the last bucket. Old is again derived as unique minus new.
        result.setUniqCustomers(phonesMap.size());
        result.setOldCustomers(result.getUniqCustomers() - result.getNewCustomers());
        result.setItems(customerAuths);

        return result;
	}

	/**
	 * Builds a 20-row histogram of signal readings in 5 dB steps from 0 down to -95 and below,
	 * with each row's share of all readings. Only closed sessions that lie fully inside the range
	 * are read (getSessionCriteria).
	 */
	public List<RangeTrafficInfo> getSessionsRSSI(Date startDate, Date endDate, String site, Collection<String> filtered_sites) {
		Criteria criteria = getSessionCriteria(startDate, endDate, site, filtered_sites);

		int[] counters = new int[20];
		
		// The map-reduce runs server-side JavaScript. It emits every element of each session's
		// rssi array with a count of 1 and sums the counts per distinct value. Each RSSIData holds
		// one value as id and its total.
		MapReduceResults<RSSIData> results = mongoTemplate.mapReduce(new Query(criteria),
				"sessions", "function() { for(var i in this.rssi) { emit(this.rssi[i], 1); } }",
                "function(rssi, count) { return Array.sum(count); }", RSSIData.class);
	
		int count = 0;
	    for (RSSIData rd : results) {
	        int rssi = Utils.parseInt(rd.id);
	        // Magnitude divided by 5 gives the row index. For example, -67 → 67/5 = 13 →
	        // counters[13], the -65..-70 row. Values of -100 and below clamp to the last row, and
	        // positive values clamp to the first.
	        int pos = -rssi / 5;
	        if (pos >= 20) {
	            pos = 19;
	        }
	        if (pos < 0) {
	            pos = 0;
	        }
            counters[pos] += rd.value;
	        count += rd.value;
	    }
	    
	    // Rows follow counter index order, so the strongest signal (0..-5) comes first and the
	    // catch-all -95..-180 comes last.
	    List<RangeTrafficInfo> result = new ArrayList<>();
	    result.add(new RangeTrafficInfo(0, -5, counters[0]));
	    result.add(new RangeTrafficInfo(-5, -10, counters[1]));
	    result.add(new RangeTrafficInfo(-10, -15, counters[2]));
	    result.add(new RangeTrafficInfo(-15, -20, counters[3]));
	    result.add(new RangeTrafficInfo(-20, -25, counters[4]));
	    result.add(new RangeTrafficInfo(-25, -30, counters[5]));
		
	    result.add(new RangeTrafficInfo(-30, -35, counters[6]));
	    result.add(new RangeTrafficInfo(-35, -40, counters[7]));
	    result.add(new RangeTrafficInfo(-40, -45, counters[8]));
	    result.add(new RangeTrafficInfo(-45, -50, counters[9]));
	    result.add(new RangeTrafficInfo(-50, -55, counters[10]));
	    result.add(new RangeTrafficInfo(-55, -60, counters[11]));
		
	    result.add(new RangeTrafficInfo(-60, -65, counters[12]));
	    result.add(new RangeTrafficInfo(-65, -70, counters[13]));
	    result.add(new RangeTrafficInfo(-70, -75, counters[14]));
	    result.add(new RangeTrafficInfo(-75, -80, counters[15]));
	    result.add(new RangeTrafficInfo(-80, -85, counters[16]));
	    result.add(new RangeTrafficInfo(-85, -90, counters[17]));

	    result.add(new RangeTrafficInfo(-90, -95, counters[18]));
	    result.add(new RangeTrafficInfo(-95, -180, counters[19]));
	    
	    // With no readings, percent stays at its default. Each percent is rounded on its own with
	    // Math.rint, so the column may not add up to exactly 100. For example, 37 of 120 gives
	    // 30.83 → 31.
	    if (count > 0) {
	    	for (RangeTrafficInfo ti : result) {
	    		ti.setPercent((int) Math.rint(100*((double)ti.getUsers()/count)));
	    	}
	    }
	    return result;
	}

	/**
	 * Produces per-interval traffic rows for the selected sites, choosing between raw sessions and
	 * stored history by interval length.
	 */
	public List<TimeTrafficInfo> getTimeTraffic(Date startTime, Date endTime, String site,
			Collection<String> filteredSites, long interval) {

		// A concrete site narrows the selection to that site alone. If the caller's filter
		// excludes it, an empty list is used instead, which makes every siteId $in condition match
		// nothing. A site of "0" or an empty one leaves filteredSites unchanged.
		if (!"0".equals(site) && !StringUtils.isEmpty(site)) {
			if (filteredSites != null && !filteredSites.contains(site)) {
       			filteredSites = Collections.emptyList();
			} else {
				filteredSites = Collections.singletonList(site);
			}
		}
		
		// интервал меньше минуты - вычисляется по длине периода
		if (interval < 60000L) {
            // allPeriod is the range in whole hours plus one. For example, a 48-hour range gives
            // 49, which calcInterval passes to DateUtils.calcPeriod.
            long allPeriod = 1 + (endTime.getTime() - startTime.getTime()) / 1000 / 3600;
			interval = calcInterval(allPeriod);
		}
    	List<TimeTrafficInfo> result;
		// Intervals under one day always read raw sessions. A day or longer first asks for a
		// stored history period that overlaps the range.
		if (interval < 86400000L) {
            result = getTimeTrafficFromSessions(startTime, endTime, filteredSites, interval);		    
		} else {
    		TimePeriod tm = sessionsHistoryManager.getExistsHistoryPeriod(startTime.getTime(), endTime.getTime());
    		if (tm != null) {
    			result = sessionsHistoryManager.getTimeTraffic(tm.getStartTime(), tm.getEndTime(), filteredSites, interval);
    			// History answers only inside tm. When tm ends before endTime, the remainder is
    			// computed from raw sessions with the same interval.
    			if (tm.getEndTime() < endTime.getTime()) {
                    List<TimeTrafficInfo> traffic = getTimeTrafficFromSessions(new Date(tm.getEndTime()), endTime, filteredSites, interval);
                    if (traffic.size() > 0) {
                    	if (result.size() > 0) {
                    		// If the last history row's getBtime() plus one interval is above the
                    		// first session row's getTime(), the two overlap. The session row is
                    		// then added into the history row and dropped before the remaining
                    		// rows are appended.
                    		if (result.get(result.size()-1).getBtime() + interval > traffic.get(0).getTime()) {
                    			result.get(result.size()-1).add(traffic.get(0));
                    			traffic.remove(0);
                    		}
                    	}
                    	result.addAll(traffic);
                    }
    			}
    		} else {
               result = getTimeTrafficFromSessions(startTime, endTime, filteredSites, interval);
    		}
		}
		return result;
	}

	/**
	 * Creates the buckets with getTrafficPeriods and fills each one with two aggregations: totals
	 * first, then unique customers. The number of queries therefore grows with the number of
	 * buckets.
	 */
	public List<TimeTrafficInfo> getTimeTrafficFromSessions(Date startTime, Date endTime,
			Collection<String> filteredSites, long interval) {
        List<TimeTrafficInfo> result = getTrafficPeriods(startTime, endTime, interval);
        
        for (TimeTrafficInfo tti : result) {
            Criteria query;
            // A session belongs to a bucket by its endTime in [getBtime(), getTime()). Open
            // sessions with endTime 0 also pass the or-branch, so they match every bucket.
            if (filteredSites == null) {
				query = new Criteria().andOperator(
						new Criteria("endTime").gte(tti.getBtime()),
		          		new Criteria().orOperator(new Criteria("endTime").is(0L), new Criteria("endTime").lt(tti.getTime()))
		          );
        	} else {
				query = new Criteria().andOperator(
						new Criteria("endTime").gte(tti.getBtime()),
		          		new Criteria().orOperator(new Criteria("endTime").is(0L), new Criteria("endTime").lt(tti.getTime())),
		          		new Criteria("siteId").in(filteredSites)
		          );
        	}
            List<AggregationOperation> ao = new ArrayList<>();
            ao.add(Aggregation.match(query));
            // Grouping on a constant collapses all matching sessions into one row holding the sent
            // and received sums and the session count.
            ao.add(Aggregation.group("0").sum("sent").as("sent").sum("received").as("received").
            		count().as("sessions"));
            AggregationResults<TimeTrafficInfo> list = mongoTemplate.aggregate(Aggregation.newAggregation(ao),
        			"sessions", TimeTrafficInfo.class);
            TimeTrafficInfo agg = list.getUniqueMappedResult();
            // An empty bucket keeps its zero values and skips the unique-customer query.
            if (agg != null) {
            	tti.setReceived(agg.getReceived());
            	tti.setSent(agg.getSent());
            	tti.setSessions(agg.getSessions());
            	
                // The second pipeline groups the same sessions by mac. The sessions value of its
                // single result is stored as the bucket's unique-customer count.
                ao = new ArrayList<>();
                ao.add(Aggregation.match(query));
                ao.add(Aggregation.group("mac"));
                ao.add(Aggregation.group("mac").count().as("sessions"));
                list = mongoTemplate.aggregate(Aggregation.newAggregation(ao), "sessions", TimeTrafficInfo.class);
                agg = list.getUniqueMappedResult();
                if (agg != null) {
                	tti.setUniqCustomers(agg.getSessions());
                }
            }
        }
        return result;
	}

	/**
	 * Same two-aggregation bucket fill as getTimeTrafficFromSessions, restricted to sessions of
	 * one access point MAC. A site of "0" falls back to filteredSites, or to all sites when that
	 * is null. Any other site value is matched exactly. An interval under a minute is resolved
	 * inside getTrafficPeriods.
	 */
	public List<TimeTrafficInfo> getApTimeTraffic(Date startTime, Date endTime, String apMac, String site,
			Collection<String> filteredSites, long interval) {

        List<TimeTrafficInfo> result = getTrafficPeriods(startTime, endTime, interval);

        for (TimeTrafficInfo tti : result) {
            Criteria query;
            if ("0".equals(site)) {
				if (filteredSites == null) {
					query = new Criteria().andOperator(
							new Criteria("ap_mac").is(apMac),
							new Criteria("endTime").gte(tti.getBtime()),
			          		new Criteria().orOperator(new Criteria("endTime").is(0L), new Criteria("endTime").lt(tti.getTime()))
			          );
	        	} else {
					query = new Criteria().andOperator(
							new Criteria("ap_mac").is(apMac),
							new Criteria("endTime").gte(tti.getBtime()),
			          		new Criteria().orOperator(new Criteria("endTime").is(0L), new Criteria("endTime").lt(tti.getTime())),
			          		new Criteria("siteId").in(filteredSites)
			          );
	        	}
            } else {
				query = new Criteria().andOperator(
						new Criteria("ap_mac").is(apMac),
						new Criteria("endTime").gte(tti.getBtime()),
		          		new Criteria().orOperator(new Criteria("endTime").is(0L), new Criteria("endTime").lt(tti.getTime())),
		          		new Criteria("siteId").is(site)
		          );            	
            }
            List<AggregationOperation> ao = new ArrayList<>();
            ao.add(Aggregation.match(query));
            ao.add(Aggregation.group("0").sum("sent").as("sent").sum("received").as("received").
            		count().as("sessions"));
            AggregationResults<TimeTrafficInfo> list = mongoTemplate.aggregate(Aggregation.newAggregation(ao),
        			"sessions", TimeTrafficInfo.class);
            TimeTrafficInfo agg = list.getUniqueMappedResult();
            if (agg != null) {
            	tti.setReceived(agg.getReceived());
            	tti.setSent(agg.getSent());
            	tti.setSessions(agg.getSessions());
            	
                ao = new ArrayList<>();
                ao.add(Aggregation.match(query));
                ao.add(Aggregation.group("mac"));
                ao.add(Aggregation.group("mac").count().as("sessions"));
                list = mongoTemplate.aggregate(Aggregation.newAggregation(ao), "sessions", TimeTrafficInfo.class);
                agg = list.getUniqueMappedResult();
                if (agg != null) {
                	tti.setUniqCustomers(agg.getSessions());
                }
            }
        }

		return result;
	}

	/**
	 * Sums one customer's received and sent bytes and session counts into automatically sized time
	 * buckets. Sessions are selected by start at or after startTime and end by endTime or still
	 * open.
	 */
	public Collection<TimeTrafficInfo> getCustomerTimeTraffic(String customerId, Date startTime, Date endTime,
			String site, Collection<String> filtered_sites) {
        Query query;
        if ("0".equals(site)) {
        	if (filtered_sites == null) {
                query = new Query(new Criteria().andOperator(
					new Criteria("customerId").is(customerId),
					new Criteria("startTime").gte(startTime.getTime()),
		          	new Criteria().orOperator(new Criteria("endTime").is(0l), new Criteria("endTime").lte(endTime.getTime()))
		        ));
        	} else {
                query = new Query(new Criteria().andOperator(
    				new Criteria("customerId").is(customerId),
    				new Criteria("startTime").gte(startTime.getTime()),
    		        new Criteria().orOperator(new Criteria("endTime").is(0l), new Criteria("endTime").lte(endTime.getTime())),
    		        new Criteria("siteId").in(filtered_sites)
    		    ));        		
        	}
        } else {
            query = new Query(new Criteria().andOperator(
				new Criteria("customerId").is(customerId),
				new Criteria("startTime").gte(startTime.getTime()),
		        new Criteria().orOperator(new Criteria("endTime").is(0l), new Criteria("endTime").lte(endTime.getTime())),
		        new Criteria("siteId").in(site)
		    ));
        }
		
        List<Session> list = mongoTemplate.find(query.with(Sort.by("endTime")), Session.class);

        // An interval of 0 makes getTrafficPeriods pick the bucket length from the range length
        // through calcInterval.
        List<TimeTrafficInfo> result = getTrafficPeriods(startTime, endTime, 0);
        for (Session session : list) {
        	for (TimeTrafficInfo t : result) {
        		// A session goes to the first bucket whose getTime() is above its endTime. Open
        		// sessions (endTime 0) therefore always land in the first bucket. Sessions ending
        		// after every bucket are not counted.
        		if (session.getEndTime() < t.getTime()) {
        			t.addReceived(session.getReceived());
        			t.addSent(session.getSent());
        			t.incSessions();
        			break;
        		}
        	}
        }
		return result;
	}

	/**
	 * Per-site traffic over a range, combining stored history for the part it covers with raw
	 * sessions from the history end onward. Rows with the same period label are merged into one.
	 */
	public Collection<TimeTrafficInfo> getSiteTraffic(Date startTime, Date endTime, Collection<String> filteredSites) {

		TimePeriod tm = sessionsHistoryManager.getExistsHistoryPeriod(startTime.getTime(), endTime.getTime());
		if (tm != null) {
			List<TimeTrafficInfo> result = sessionsHistoryManager.getSiteTraffic(tm.getStartTime(), tm.getEndTime(), filteredSites);
			// The session list ends with the all-sites total row built by getSiteTraffic(Criteria,
			// Collection). The loops below stop one short of each list's end so that both totals
			// are merged last and stay at the end of the LinkedHashMap.
			List<TimeTrafficInfo> traffic = getSiteTrafficFromSessions(new Date(tm.getEndTime()), endTime, filteredSites);
    		Map<String, TimeTrafficInfo> map = new LinkedHashMap<>();
    		for (int i=0; i<result.size()-1; i++) { // последнее значение обрабатывается отдельно ниже
    			TimeTrafficInfo tti = result.get(i);
    			map.put(tti.getPeriod(), tti);
    		}
    		for (int i=0; i<traffic.size()-1; i++) { //аналогично
    			TimeTrafficInfo tti = traffic.get(i);
    			TimeTrafficInfo tti2 = map.get(tti.getPeriod());
    			if (tti2 != null) {
    				// Merging adds the session row's values into the history row object itself, so
    				// the returned rows are the ones the history manager produced.
    				tti2.add(tti);
    			} else {
    				map.put(tti.getPeriod(), tti);
    			}
    		}
    		if (!result.isEmpty()) {
        		TimeTrafficInfo tti = result.get(result.size()-1);
        		map.put(tti.getPeriod(), tti);
    		}
    		if (!traffic.isEmpty()) {
        		TimeTrafficInfo tti = traffic.get(traffic.size()-1);
    			TimeTrafficInfo tti2 = map.get(tti.getPeriod());
    			if (tti2 != null) {
    				tti2.add(tti);
    			} else {
    				map.put(tti.getPeriod(), tti);
    			}    			
    		}
    		return map.values();
		} else {
			// With no stored history for the range, the whole report comes from raw sessions.
			return getSiteTrafficFromSessions(startTime, endTime, filteredSites);
		}
	}

	/**
	 * Selects sessions that start at or after startTime and are open or ended by endTime,
	 * optionally within filteredSites, and hands them to the per-site aggregation.
	 */
	public List<TimeTrafficInfo> getSiteTrafficFromSessions(Date startTime, Date endTime, Collection<String> filteredSites) {
		Criteria query;
		if (filteredSites == null) {
			query = new Criteria().andOperator(
					new Criteria("startTime").gte(startTime.getTime()),
	          		new Criteria().orOperator(new Criteria("endTime").is(0l), new Criteria("endTime").lte(endTime.getTime()))
	          );
		} else {
	        query = new Criteria().andOperator(
					new Criteria("startTime").gte(startTime.getTime()),
		          	new Criteria().orOperator(new Criteria("endTime").is(0l), new Criteria("endTime").lte(endTime.getTime())),
		          	new Criteria("siteId").in(filteredSites)
		          );
		}
        return getSiteTraffic(query, filteredSites);
    }

	/**
	 * Per-site traffic for one customer. It uses the same session window as
	 * getSiteTrafficFromSessions with an added customerId condition, and reuses the per-site
	 * aggregation.
	 */
	public Collection<TimeTrafficInfo> getCustomerSiteTraffic(String customerId, Date startTime, Date endTime,
			Collection<String> filtered_sites) {
		Criteria query;
		if (filtered_sites == null) {
			query = new Criteria().andOperator(
					new Criteria("customerId").is(customerId),
					new Criteria("startTime").gte(startTime.getTime()),
	          		new Criteria().orOperator(new Criteria("endTime").is(0l), new Criteria("endTime").lte(endTime.getTime()))
	          );
		} else {
	        query = new Criteria().andOperator(
					new Criteria("customerId").is(customerId),
					new Criteria("startTime").gte(startTime.getTime()),
		          	new Criteria().orOperator(new Criteria("endTime").is(0l), new Criteria("endTime").lte(endTime.getTime())),
		          	new Criteria("siteId").in(filtered_sites)
		          );
		}
        return getSiteTraffic(query, filtered_sites);		
	}
	
	/**
	 * Returns the customers who had sessions in the range, one entry per customerId. The session
	 * count is carried on each Customer.
	 */
	public Collection<Customer> getCustomersByDateAndSite(Date startDate, Date endDate, String site) {
        Criteria criteria = new Criteria().andOperator(
				new Criteria("startTime").gte(startDate.getTime()),
          		new Criteria().orOperator(new Criteria("endTime").is(0l), new Criteria("endTime").lte(endDate.getTime()))
          );
        // The site condition is added only when the value is not "0" and Utils.isData accepts it.
        // Otherwise every site is included.
        if (! "0".equals(site) && Utils.isData(site)) {
            criteria = criteria.and("siteId").is(site);
        }

        List<AggregationOperation> ao = new ArrayList<>();
		ao.add(Aggregation.match(criteria));
        // Per customer, the pipeline counts sessions and copies the first startTime in group order
        // into the received field. That value is used only as the descending sort key.
        ao.add(Aggregation.group("customerId").count().as("sessions").first("startTime").as("received").first("customerId").as("customerId"));
  		ao.add(Aggregation.sort(Sort.Direction.DESC, "received"));
        AggregationResults<CustomerInfo> list = mongoTemplate.aggregate(Aggregation.newAggregation(ao), "sessions", CustomerInfo.class);

        List<Customer> customers = new ArrayList<>();
        for (CustomerInfo c : list) {
            Customer cust = customerManager.find(c.getCustomerId());
            if (cust != null) {
            	// The session count is written into allowed_devices of each returned Customer.
            	// Customers that CustomerManager cannot find are dropped.
            	cust.setAllowed_devices(c.getSessions());
                customers.add(cust);
            }
        }
        return customers;
	}

	/**
	 * For a target site, reports per site how many customers and sessions there were, and how many
	 * of them came from customers also seen at the target site. The result is keyed by site id.
	 */
	public Map<String, SiteCrossInfo> getCrossSites(Date startTime, Date endTime, String site, Collection<String> sites) {
		Map<String, Site> siteMap = new HashMap<>();
		for (Site s : siteManager.findAll()) {
			siteMap.put(s.getId(), s);
		}
		
		// A null sites collection means every site known to SiteManager.
		if (sites == null) {
			sites = siteMap.keySet();
		}
		// This window does not test for open sessions: an endTime of 0 also satisfies the lte
		// condition.
		Criteria criteria = new Criteria().andOperator(
				new Criteria("startTime").gte(startTime.getTime()),
          		new Criteria("endTime").lte(endTime.getTime()),
          		new Criteria("siteId").in(sites)
          );

        List<AggregationOperation> ao = new ArrayList<>();
		ao.add(Aggregation.match(criteria));
        // Produces one row per (site, customer) pair with that pair's session count.
        ao.add(Aggregation.group("siteId", "customerId").count().as("sessions").first("siteId").as("siteId").first("customerId").as("customerId"));
        AggregationResults<SiteCustomersInfo> list = mongoTemplate.aggregate(Aggregation.newAggregation(ao), "sessions", SiteCustomersInfo.class);

        Map<String, SiteCrossInfo> crossSites = new HashMap<>();
        Set<String> customers = new HashSet<>();
        for (SiteCustomersInfo info : list.getMappedResults()) {
        	// site must not be null, since equals is called on it. This first pass collects the
        	// customers of the target site.
        	if (site.equals(info.getSiteId())) {
        		customers.add(info.getCustomerId());
        	}
        }
        // Guarantees the target site has an entry even when nobody used it. When it has customers,
        // the loop below creates the entry.
        if (customers.isEmpty()) {
        	crossSites.put(site, new SiteCrossInfo(site));
        }
        
        // Each pair adds one customer and its sessions to its site's row. Cross columns grow only
        // for customers of the target site. Example: customer A has 3 sessions at target S and 2
        // at site T → T gets customers 1, sessions 2, cross customers 1, cross sessions 2.
        for (SiteCustomersInfo info : list.getMappedResults()) {
        	SiteCrossInfo sci = crossSites.get(info.getSiteId());
        	if (sci == null) {
        		sci = new SiteCrossInfo(info.getSiteId());
        		crossSites.put(info.getSiteId(), sci);
        	}
    		sci.incCustomers();
    		sci.addSessions(info.getSessions());
        	if (customers.contains(info.getCustomerId())) {
        		sci.incCrossCustomers();
        		sci.addCrossSessions(info.getSessions());
        	}
        }
        
		// Display names come from the site address. Sites missing from SiteManager keep only their
		// id.
		for (SiteCrossInfo sci : crossSites.values()) {
			Site s = siteMap.get(sci.getSiteId());
			if (s != null) {
				sci.setSiteName(s.getAddress());
			}
		}

        return crossSites;
	}
	
	/**
	 * Builds one traffic row per site, ordered by site number, followed by one all-sites total
	 * row. Sites with no sessions keep zero values. A non-null sites collection limits which rows
	 * are created.
	 */
	public List<TimeTrafficInfo> getSiteTraffic(Criteria query, Collection<String> sites) {
		List<TimeTrafficInfo> result = new ArrayList<>();
		Collection<Site> site_list = siteManager.findAll(Comparator.comparingInt(Site::getNumber));
		for (Site site : site_list) {
			if (sites != null && !sites.contains(site.getId())) {
				continue;
			}
			// period holds the site id for now, so aggregation rows can be matched by it. It is
			// replaced by the address at the end.
			TimeTrafficInfo t = new TimeTrafficInfo(0, site.getId());
			result.add(t);
		}
		TimeTrafficInfo summ = new TimeTrafficInfo(0, "- Все площадки -");
		
        List<AggregationOperation> ao = new ArrayList<>();
        ao.add(Aggregation.match(query));
        // Per-site sums and session counts, with siteId copied into period for matching.
        ao.add(Aggregation.group("siteId").sum("sent").as("sent").sum("received").as("received").
        		count().as("sessions").first("siteId").as("period"));
        AggregationResults<TimeTrafficInfo> list = mongoTemplate.aggregate(Aggregation.newAggregation(ao), "sessions", TimeTrafficInfo.class);
        // The total includes every aggregated site, including sites that have no pre-created row
        // because they are unknown or excluded from sites.
        for (TimeTrafficInfo tti : list.getMappedResults()) {
        	summ.addReceived(tti.getReceived());
        	summ.addSent(tti.getSent());
        	summ.setSessions(summ.getSessions()+tti.getSessions());
        	for (TimeTrafficInfo t : result) {
        		if (t.getPeriod().equals(tti.getPeriod())) {
        			t.addReceived(tti.getReceived());
        			t.addSent(tti.getSent());
        			t.setSessions(t.getSessions()+tti.getSessions());
        			break;
        		}
        	}
        }
        
        // Distinct MACs per site: the first group yields one document per (site, mac) pair, and
        // the second counts those documents per site.
        ao = new ArrayList<>();
        ao.add(Aggregation.match(query));
        ao.add(Aggregation.group("siteId", "mac"));
        ao.add(Aggregation.group("siteId").count().as("sessions").first("siteId").as("period"));
        list = mongoTemplate.aggregate(Aggregation.newAggregation(ao), "sessions", TimeTrafficInfo.class);
        for (TimeTrafficInfo tti : list.getMappedResults()) {
        	for (TimeTrafficInfo t : result) {
        		if (t.getPeriod().equals(tti.getPeriod())) {
        			t.setUniqCustomers(tti.getSessions());
        			break;
        		}
        	}
        }

        // The overall unique-customer value for the total row is read from this pipeline's single
        // result.
        ao = new ArrayList<>();
        ao.add(Aggregation.match(query));
        ao.add(Aggregation.group("mac"));
        ao.add(Aggregation.group("mac").count().as("sessions"));
        list = mongoTemplate.aggregate(Aggregation.newAggregation(ao), "sessions", TimeTrafficInfo.class);
        TimeTrafficInfo agg = list.getUniqueMappedResult();
        if (agg != null) {
        	summ.setUniqCustomers(agg.getSessions());
        }
        
        for (TimeTrafficInfo t : result) {
        	for (Site site : site_list) {
        		if (site.getId().equals(t.getPeriod())) {
        	        // The label becomes the site address, and disabled sites get a marker
        	        // appended.
        	        t.setPeriod(site.getAddress() + (site.isEnabled() ? "" : " [&otimes;]"));
        	        break;
        		}
        	}
        }
        
    	// The total row is always last. getSiteTraffic(Date, Date, Collection) depends on this
    	// when it merges lists.
    	result.add(summ);
    	
        return result;
	}

	/**
	 * Per access point totals of sent, received and sessions, ordered by received bytes
	 * descending.
	 */
	public Collection<TimeTrafficInfo> getApTraffic(Date startTime, Date endTime, String site, Collection<String> filtered_sites) {
		List<TimeTrafficInfo> result = new ArrayList<>();

		Criteria criteria = getSessionCriteria2(startTime, endTime, site, filtered_sites);

        List<AggregationOperation> ao = new ArrayList<>();
		ao.add(Aggregation.match(criteria));
		// period receives the access point MAC, param1 the last ap_name in group order, and param2
		// the last siteId.
		ao.add(Aggregation.group("ap_mac").sum("sent").as("sent").sum("received").as("received").count().as("sessions")
				.last("ap_name").as("param1").last("siteId").as("param2").first("ap_mac").as("period"));
  		ao.add(Aggregation.sort(Sort.Direction.DESC, "received"));
        AggregationResults<TimeTrafficInfo> list = mongoTemplate.aggregate(Aggregation.newAggregation(ao), "sessions", TimeTrafficInfo.class);
        for (TimeTrafficInfo tti : list.getMappedResults()) {
        	// Sessions without an ap_mac are grouped under a null key and are dropped here.
        	if (tti.getPeriod() != null) {
                result.add(tti);
        	}
        }
        
		return result;
	}

	/**
	 * Builds one TrafficInfo per step of period seconds, starting at startDate. Steps are counted
	 * by session start time.
	 */
	public Collection<TrafficInfo> getTrafficInfo(long startDate, long endDate, int period, Collection<String> filtered_sites) {
		List<TrafficInfo> result = new ArrayList<>();
        // The loop stops once d reaches endDate - 1000. Example: range 0..7,200,000 ms with period
        // 3600 gives rows at 0 and 3,600,000 only. period * 1000L is computed as a long, so large
        // periods do not overflow int.
        for (long d=startDate; d<endDate-1000; d+=period*1000L) {
        	TrafficInfo ti = new TrafficInfo(d);
            fillTrafficInfo(ti, d, period, filtered_sites);
            result.add(ti);
        }
        return result;
	}
	
	/**
	 * Fills one step with totals for sessions starting in [d, d + period seconds), optionally
	 * limited to filtered_sites.
	 */
	private void fillTrafficInfo(TrafficInfo ti, long d, int period, Collection<String> filtered_sites) {
		Criteria criteria;
		if (filtered_sites == null) {
			criteria = new Criteria().andOperator(
					new Criteria("startTime").gte(d),
					new Criteria("startTime").lt(d + (period*1000L))
	          );
		} else {
	        criteria = new Criteria().andOperator(
					new Criteria("startTime").gte(d),
		          	new Criteria("startTime").lt(d + (period*1000L)),
		          	new Criteria("siteId").in(filtered_sites)
		          );
		}
		
		// The conditional yields 1 for a fresh session and 0 otherwise, so summing it counts fresh
		// sessions alongside the traffic sums.
		ConditionalOperators.Cond fresh_cond = ConditionalOperators.when("fresh").then(1).otherwise(0);

		List<AggregationOperation> ao = new ArrayList<>();
        ao.add(Aggregation.match(criteria));
        ao.add(Aggregation.group().sum("sent").as("sent").sum("received").as("received").sum(fresh_cond).as("sum").
        		count().as("sessions"));


        AggregationResults<CustomerInfo> list = mongoTemplate.aggregate(Aggregation.newAggregation(ao), "sessions", CustomerInfo.class);
        CustomerInfo ci = list.getUniqueMappedResult();
        // A step with no sessions keeps its default values.
        if (ci != null) {
        	ti.setReceived(ci.getReceived());
        	ti.setSent(ci.getSent());
        	ti.setSessions(ci.getSessions());
        	ti.setFreshSessions((int)ci.getSum());
        }
	}

	/**
	 * Histogram of total received bytes per device MAC over power-of-two ranges, followed by two
	 * summary rows. With isNew set, only MACs whose customer was created inside the range are
	 * kept.
	 */
	public Collection<RangeTrafficInfo> getTrafficChart1(Date startDate, Date endDate, String site, boolean isNew, Collection<String> filtered_sites) {
		Query query;
		if ("0".equals(site)) {
			if (filtered_sites == null) {
		        // Only closed sessions lie fully inside the range here: endTime must be between
		        // startDate and endDate, which excludes endTime 0 whenever startDate is positive.
		        query = new Query(new Criteria().andOperator(
						new Criteria("startTime").gte(startDate.getTime()),
			          	new Criteria("endTime").gte(startDate.getTime()),
						new Criteria("endTime").lte(endDate.getTime())
		        ));
	        } else {
	            query = new Query(new Criteria().andOperator(
	                        new Criteria("startTime").gte(startDate.getTime()),
                            new Criteria("endTime").gte(startDate.getTime()),
                            new Criteria("endTime").lte(endDate.getTime()),
	                        new Criteria("siteId").in(filtered_sites)
	                ));
	        }
		} else {
            query = new Query(new Criteria().andOperator(
		       		new Criteria("startTime").gte(startDate.getTime()),
		          	new Criteria("endTime").gte(startDate.getTime()),
		       		new Criteria("endTime").lte(endDate.getTime()),
		       		new Criteria("siteId").in(site)
		    ));
		}
        List<Session> list = mongoTemplate.find(query, Session.class);

        // Adds up received bytes per MAC across all of that MAC's sessions.
        Map<String, Long> userTrafficMap = new HashMap<>();
        for (Session session : list) {
        	Long traffic = userTrafficMap.get(session.getMac());
        	if (traffic == null) {
        		traffic = 0l;
        	}
        	userTrafficMap.put(session.getMac(), traffic + session.getReceived());
        }
        
        if (isNew) {
        	// Removing through the iterator is what lets entries be dropped during the loop
        	// without ConcurrentModificationException. MACs with no customer are dropped too.
        	for (Iterator<String> macIterator = userTrafficMap.keySet().iterator(); macIterator.hasNext(); ) {
        		Customer customer = customerManager.findByMac(macIterator.next());
        		
        		if (customer == null || !(startDate.getTime() <= customer.getCreateDate() && endDate.getTime() >= customer.getCreateDate())) {
        			macIterator.remove();
        		}
        	}
        }
        
        List<RangeTrafficInfo> result = new ArrayList<>();
        // Rows for i = 5..21: 0..32 KiB first, then 2^(i-1)..2^i KiB, then 1 GiB and up. For
        // example, i = 10 gives 512 KiB..1 MiB and i = 20 gives 512 MiB..1 GiB. The upper bound is
        // exclusive.
        for (int i=5; i<=21; i++) {
           RangeTrafficInfo ti;
           if (i == 5) {
        	   ti = new RangeTrafficInfo(0, (long) 32*1024);
           } else if (i == 21) {
        	   // 1024 × 1024 × 1024 = 1,073,741,824 still fits in an int, so this product does not
        	   // overflow.
        	   ti = new RangeTrafficInfo(1024*1024*1024, Long.MAX_VALUE);
           } else {
               long lower = (long) Math.pow(2, i-1);
               long upper = (long) Math.pow(2, i);
        	   ti = new RangeTrafficInfo(lower*1024, upper*1024);
           }
           
           for (Long traffic : userTrafficMap.values()) {
               if (traffic >= ti.getMin() && traffic < ti.getMax()) {
               	ti.incUsers();
               }
           }
           result.add(ti);
        }
        
        int count = userTrafficMap.size();
        int more1mb = 0;
        // Adds up rows whose lower bound is at least 1 MiB, which are the rows for i = 11 and
        // above.
        for (RangeTrafficInfo ti : result) {
        	if (ti.getMin() >= 1024*1024)
        	more1mb += ti.getUsers();
        }
        
        // The two summary rows are appended before the percent loop, so the all-users row itself
        // shows 100% whenever count is positive.
        TotalTrafficInfo total = new TotalTrafficInfo();
        total.setRange("всего");
        total.setUsers(count);
        result.add(total);

        total = new TotalTrafficInfo();
        total.setRange("всего более 1 Мб");
        total.setUsers(more1mb);
        result.add(total);
        
        for (RangeTrafficInfo ti : result) {
        	// When no MAC remains, 0/0 gives NaN, and casting NaN to int gives 0, so every percent
        	// is 0.
        	ti.setPercent((int) Math.rint(100*((double)ti.getUsers()/count)));
        }
        
        return result;
	}

	/**
	 * Top count customers by the chosen traffic field, with their sent, received and session
	 * totals.
	 */
	public Collection<CustomerWrapper> getTopTraffic(Date startDate, Date endDate, int count, String sort, Collection<String> filtered_sites) {
		Criteria query;
		if (filtered_sites == null) {
			query = new Criteria().andOperator(
					new Criteria("startTime").gte(startDate.getTime()),
		          	new Criteria().orOperator(new Criteria("endTime").is(0l), new Criteria("endTime").lte(endDate.getTime()))
		          );
		} else {
	        query = new Criteria().andOperator(
					new Criteria("startTime").gte(startDate.getTime()),
					new Criteria("siteId").in(filtered_sites),
		          	new Criteria().orOperator(new Criteria("endTime").is(0l), new Criteria("endTime").lte(endDate.getTime()))
		          );
		}

        List<AggregationOperation> ao = new ArrayList<>();
		ao.add(Aggregation.match(query));
        // The group emits sent, received, a second copy of received named sum, sessions and
        // customerId. sort must name one of these fields, since it is used directly in the $sort
        // stage.
        ao.add(Aggregation.group("customerId").sum("sent").as("sent").sum("received").as("received").
        		sum("received").as("sum").count().as("sessions").first("customerId").as("customerId"));
        ao.add(Aggregation.sort(Sort.Direction.DESC, sort));
        // The limit applies after the descending sort. Customers that CustomerManager cannot find
        // are skipped afterwards, so fewer than count rows may come back.
        ao.add(Aggregation.limit(count));
        AggregationResults<CustomerInfo> list = mongoTemplate.aggregate(Aggregation.newAggregation(ao), "sessions", CustomerInfo.class);

        List<CustomerWrapper> customers = new ArrayList<>();
        for (CustomerInfo c : list) {
		    CustomerWrapper wrapper = new CustomerWrapper();
            Customer customer = customerManager.find(c.getCustomerId());
            if (customer != null) {
			    wrapper.setCustomer(customerManager.find(c.getCustomerId()));
			    wrapper.setReceived(c.getReceived());
			    wrapper.setSent(c.getSent());
			    wrapper.setSessions(c.getSessions());
                customers.add(wrapper);
            }
        }
        return customers;
	}

	/**
	 * Sums sent and received bytes over sessions that start at or after startDate and are open or
	 * ended by endDate. The returned Session only carries the two sums, and the result is null
	 * when nothing matches.
	 */
	public Session getTotalTraffic(long startDate, long endDate, Collection<String> sites) {
		List<Criteria> criteriaList = new ArrayList<>();
		criteriaList.add(new Criteria("startTime").gte(startDate));
		criteriaList.add(new Criteria().orOperator(new Criteria("endTime").is(0l), new Criteria("endTime").lte(endDate)));

		if (sites != null) {
			criteriaList.add(new Criteria("siteId").in(sites));
		}
		// Collecting the conditions in a list lets the siteId condition be added only when sites
		// is non-null.
		Criteria query = new Criteria().andOperator(criteriaList.toArray(new Criteria[criteriaList.size()]));

        List<AggregationOperation> ao = new ArrayList<>();
        ao.add(Aggregation.match(query));
        ao.add(Aggregation.group().sum("sent").as("sent").sum("received").as("received"));
        AggregationResults<Session> list = mongoTemplate.aggregate(Aggregation.newAggregation(ao), "sessions", Session.class);
		
		return list.getUniqueMappedResult();
	}

	/**
	 * Session length histogram over fixed second ranges, computed in memory from every matching
	 * closed session, with each row's share of all sessions.
	 */
	public List<RangeTrafficInfo> getSessionsDistributionOld(Date startDate, Date endDate, String site) {
		Query query;
		if ("0".equals(site)) {
           query = new Query(new Criteria().andOperator(
				new Criteria("startTime").gte(startDate.getTime()),
	          	new Criteria("endTime").gte(startDate.getTime()),
				new Criteria("endTime").lte(endDate.getTime())
          ));
		} else {
            query = new Query(new Criteria().andOperator(
                new Criteria("startTime").gte(startDate.getTime()),
                new Criteria("endTime").gte(startDate.getTime()),
                new Criteria("endTime").lte(endDate.getTime()),
                new Criteria("siteId").in(site)
            ));
		}
        List<Session> list = mongoTemplate.find(query, Session.class);
        
        List<RangeTrafficInfo> result = new ArrayList<>();
        result.add(new RangeTrafficInfo(0, 1));
        result.add(new RangeTrafficInfo(1, 30));
        result.add(new RangeTrafficInfo(30, 60));
        result.add(new RangeTrafficInfo(60, 120));
        result.add(new RangeTrafficInfo(120, 180));
        result.add(new RangeTrafficInfo(180, 300));
        result.add(new RangeTrafficInfo(300, 600));
        result.add(new RangeTrafficInfo(600, 1800));
        result.add(new RangeTrafficInfo(1800, 3600));
        result.add(new RangeTrafficInfo(3600, 7200));
        result.add(new RangeTrafficInfo(7200, 14400));
        result.add(new RangeTrafficInfo(14400, 28800));
        result.add(new RangeTrafficInfo(28800, Long.MAX_VALUE));
        
        // One shared "now" keeps the lengths of open sessions consistent within the call.
        long now = System.currentTimeMillis();
        for (Session s : list) {
        	long length;
        	if (s.getEndTime() == 0) {
        		length = now - s.getStartTime(); 
        	} else {
        		length = s.getEndTime() - s.getStartTime();
        	}
        	// Lengths are whole seconds, and each session goes to the first row with min ≤ length
        	// < max. Example: a 45-second session lands in the 30..60 row.
        	length /= 1000;
            for (RangeTrafficInfo ri : result) {
        		if (ri.getMin() <= length && ri.getMax() > length) {
        			ri.incUsers();
        			break;
        		}
        	}
        }

        // With no sessions the divisions give NaN, which the int cast turns into 0 percent.
        int count = list.size();
        for (RangeTrafficInfo ti : result) {
        	ti.setPercent((int) Math.rint(100*((double)ti.getUsers()/count)));
        }        
        return result;
	}

	/**
	 * Session length histogram computed by the database: one aggregation per row, thirteen in all.
	 * Lengths over 30 days fall into no row.
	 */
	public List<RangeTrafficInfo> getSessionsDistribution(Date startDate, Date endDate, String site, Collection<String> filtered_sites) {
		// getSessionCriteria keeps only sessions whose endTime lies inside the range, so open
		// sessions never reach the length computation.
		Criteria criteria = getSessionCriteria(startDate, endDate, site, filtered_sites);

        List<RangeTrafficInfo> result = new ArrayList<>();
        result.add(new RangeTrafficInfo(0, 1));
        result.add(new RangeTrafficInfo(1, 30));
        result.add(new RangeTrafficInfo(30, 60));
        result.add(new RangeTrafficInfo(60, 120));
        result.add(new RangeTrafficInfo(120, 180));
        result.add(new RangeTrafficInfo(180, 300));
        result.add(new RangeTrafficInfo(300, 600));
        result.add(new RangeTrafficInfo(600, 1800));
        result.add(new RangeTrafficInfo(1800, 3600));
        result.add(new RangeTrafficInfo(3600, 7200));
        result.add(new RangeTrafficInfo(7200, 14400));
        result.add(new RangeTrafficInfo(14400, 28800));
        result.add(new RangeTrafficInfo(28800, 2592000)); //30 дней
        
        int count = 0;
        for (RangeTrafficInfo rt : result) {
            List<AggregationOperation> ao = new ArrayList<>();
            ao.add(Aggregation.match(criteria));
            // time is endTime minus startTime in milliseconds.
            ao.add(Aggregation.project("endTime", "$startTime")
            		.andExpression("$endTime - $startTime").as("time"));
            // Row bounds are in seconds and are multiplied by 1000 to match. For example, the
            // 60..120 row takes lengths from 60,000 up to but not including 120,000 ms.
            ao.add(Aggregation.match(new Criteria().andOperator(
					Criteria.where("time").gte(rt.getMin()*1000),
					Criteria.where("time").lt(rt.getMax()*1000)
	          )));
            ao.add(Aggregation.group().count().as("uniqCustomers"));
            AggregationResults<TimeTrafficInfo> list = mongoTemplate.aggregate(Aggregation.newAggregation(ao),
        			"sessions", TimeTrafficInfo.class);
            TimeTrafficInfo ti = list.getUniqueMappedResult();
            if (ti != null) {
            	// count only grows for rows that matched something. It is the denominator for the
            	// percentages below.
            	rt.incUsers(ti.getUsers());
       			count += ti.getUsers();
            }
        }
        if (count > 0) {
            for (RangeTrafficInfo ti : result) {
    		    ti.setPercent((int) Math.rint(100*((double)ti.getUsers()/count)));
    	    }
        }
	    return result;
	}

	/* Отчет "Распределение клиентов по точкам доступа"
	 */
	public List<ApCustomerCount> getCustomersByAp(Date startTime, Date endTime, String site, Collection<String> filteredSites) {
        // Sessions are selected by start time in [startTime, endTime) through getCriteria.
        Criteria criteria = getCriteria(startTime, endTime, site, filteredSites);
        
        Query query = new Query(criteria);
        // Only ap_mac and mac are loaded for each session, since nothing else is needed.
        query.fields().include("ap_mac").include("mac");

        List<CustomerByAp> list = mongoTemplate.find(query, CustomerByAp.class, "sessions");
        
        Map<String, Set<String>> mapByAp = new HashMap<>();
        for (CustomerByAp ca : list) {
        	// Collects the distinct client MACs seen on each access point.
        	Set<String> macs = mapByAp.computeIfAbsent(ca.getAp_mac(), k -> new HashSet<>());
        	macs.add(ca.getMac());
        }

		// All access point records are fetched in one query by MAC. Collectors.toMap throws
		// IllegalStateException if two records share a MAC.
		List<WirelessAccessPoint> waps = mongoTemplate.find(new Query(Criteria.where("mac").in(mapByAp.keySet())), WirelessAccessPoint.class);
		Map<String, WirelessAccessPoint> wmap = waps.stream().collect(Collectors.toMap(WirelessAccessPoint::getMac, x -> x));

		List<ApCustomerCount> result = new ArrayList<>();
		Map<String, Site> sites = new HashMap<>();
		int count = 0;
		for (Map.Entry<String, Set<String>> apMac : mapByAp.entrySet()) {
		    WirelessAccessPoint wap = wmap.get(apMac.getKey());
		    // count adds the per-AP distinct counts, so a client seen on two access points counts
		    // twice, and the percentages add up across rows. Example: 3 and 1 clients → 75.00 and
		    // 25.00.
		    count += apMac.getValue().size();
			ApCustomerCount ac;
			if (wap != null) {
				ac = new ApCustomerCount(apMac.getKey(), wap.getName(), apMac.getValue().size());
				// Site records are cached per call, so each site is looked up at most once when it
				// exists.
				Site s = sites.get(wap.getSiteId());
				if (s == null) {
					s = siteManager.find(wap.getSiteId());
					if (s != null) {
					    sites.put(wap.getSiteId(), s);
					}
				}
			    if (s != null) {
					ac.setSiteName(s.getAddress());
				}
			} else {
				// Unknown access points get an empty name and therefore sort first.
				ac = new ApCustomerCount(apMac.getKey(), "", apMac.getValue().size());							
			}
			result.add(ac);   
		}
		if (count > 0) {
			for (ApCustomerCount ac : result) {
				ac.setPercent(Utils.round(ac.getCustomerCount()*100.0 / count, 2));
			}
		}

		result.sort(Comparator.comparing(ApCustomerCount::getApName));
        
		return result;
	}

	/* Отчет "Трафик по точкам доступа"
	 */
	public List<ApTraffic> getTrafficByAp(Date startTime, Date endTime, String site, Collection<String> filteredSites) {
		// Per access point sent and received totals for sessions starting in [startTime, endTime),
		// labelled with the AP name and site address and sorted by AP name.
		Criteria criteria = getCriteria(startTime, endTime, site, filteredSites);
		
        List<AggregationOperation> ao = new ArrayList<>();
		ao.add(Aggregation.match(criteria));
		ao.add(Aggregation.group("ap_mac").sum("sent").as("sent").sum("received").as("received")
				.first("ap_mac").as("apMac"));
        AggregationResults<ApTraffic> list = mongoTemplate.aggregate(Aggregation.newAggregation(ao), "sessions", ApTraffic.class);		
        // The mapped results are copied into a new list because that list is sorted below.
        List<ApTraffic> result = new ArrayList<>(list.getMappedResults());
        
        List<String> macs = result.stream().map(ApTraffic::getApMac).collect(Collectors.toList());
		List<WirelessAccessPoint> waps = mongoTemplate.find(new Query(Criteria.where("mac").in(macs)), WirelessAccessPoint.class);
		Map<String, WirelessAccessPoint> wmap = waps.stream().collect(Collectors.toMap(WirelessAccessPoint::getMac, x -> x));
		Map<String, Site> sites = new HashMap<>();
		for (ApTraffic at : result) {
		    WirelessAccessPoint wap = wmap.get(at.getApMac());
			if (wap != null) {
				at.setApName(wap.getName());
				Site s = sites.get(wap.getSiteId());
				if (s == null) {
					s = siteManager.find(wap.getSiteId());
					sites.put(wap.getSiteId(), s);
				}
				if (s != null) {
	                at.setSiteName(s.getAddress());
				}
			} else {
				at.setApName("");							
			}
		}

		result.sort(Comparator.comparing(ApTraffic::getApName));
		
		return result;
	}

	/* Отчет "Авторизации по дням и авторизационным системам"
	 */
	public Collection<AuthInfo> getAuthCount(Date startTime, Date endTime, String site, Collection<String> filteredSites) {
		List<AuthInfo> result = new ArrayList<>();
		Criteria criteria = getSessionCriteria2(startTime, endTime, site, filteredSites);

		// allPeriod is the range length in hours plus one, the same rule getTimeTraffic uses.
		long allPeriod = 1 + (endTime.getTime() - startTime.getTime()) / 1000 / 3600;
		long period = calcInterval(allPeriod);
		
		SimpleDateFormat format1;
		SimpleDateFormat format2;
		// Rows of a day or longer are labelled with dates only. Shorter rows show the start as
		// date and time and the end as time only.
		if (period >= 86400000L) {
        	format1 = DateUtils.getDateFormat();
        	format2 = format1;
        } else {
           	format1 = DateUtils.getDateTimeFormat();
        	format2 = DateUtils.getTimeFormat(); 
        }
		
        long d1 = startTime.getTime();
        long d2 = endTime.getTime();
        for (long d = d1; d < d2; d += period) {
    		// The label's end is one second before the next row starts.
    		result.add(new AuthInfo(d, format1.format(new Date(d))+" - "+
    				format2.format(new Date(d + period - 1000))));
        }
		
        List<Session> list = mongoTemplate.find(new Query(criteria).with(Sort.by("startTime")), Session.class);
        int n = 0;
        // Sessions arrive sorted by start and rows ascend in time, so the scan resumes at the last
        // matched row n instead of at row 0.
        for (Session s : list) {
        	for (int i = n; i < result.size(); i++) {
        		AuthInfo ai = result.get(i);
        		if (s.getStartTime() >= ai.getTime() &&
        				s.getStartTime() < ai.getTime() + period) {
        			// The snt enum name is the key. Sessions without snt are passed as null to
        			// incSessions.
        			ai.incSessions(s.getSnt() != null ? s.getSnt().name() : null);
        			n = i;
        			break;
        		}
        	}
        }
        // The total row, with its fixed title, adds up every row's per-key counts and its
        // other-sessions count.
        AuthInfo sum = new AuthInfo();
        sum.setTitle("Итого:");
        for (AuthInfo ai : result) {
        	for (String snt : ai.getSessions().keySet()) {
        		sum.incSessions(snt, ai.getSessions().get(snt));
        	}
        	sum.incSessions(null, ai.getOtherSessions());
		}
        result.add(sum);
        
		return result;
	}

	/**
	 * Selects closed sessions lying fully inside the range: start at or after startDate, and
	 * endTime between startDate and endDate. Site "0" means filtered_sites or all sites, and any
	 * other value is matched as a single siteId.
	 */
	private Criteria getSessionCriteria(Date startDate, Date endDate, String site, Collection<String> filtered_sites) {
		Criteria criteria;
		if ("0".equals(site)) {
			if (filtered_sites == null) {
               criteria = new Criteria().andOperator(
    				new Criteria("startTime").gte(startDate.getTime()),
    	          	new Criteria("endTime").gte(startDate.getTime()),
    				new Criteria("endTime").lte(endDate.getTime())
              );
			} else {
               criteria = new Criteria().andOperator(
                  	new Criteria("startTime").gte(startDate.getTime()),
                  	new Criteria("endTime").gte(startDate.getTime()),
            	    new Criteria("endTime").lte(endDate.getTime()),
   				    new Criteria("siteId").in(filtered_sites)
   		       );
			}
		} else {
            criteria = new Criteria().andOperator(
            	new Criteria("startTime").gte(startDate.getTime()),
              	new Criteria("endTime").gte(startDate.getTime()),
     		    new Criteria("endTime").lte(endDate.getTime()),
   		        new Criteria("siteId").in(site)
   		    );
		}
		return criteria;
	}

	/**
	 * Selects sessions starting at or after startTime that are still open (endTime 0) or ended by
	 * endTime. Site "0" means filteredSites or all sites, and any other value is matched exactly.
	 */
	private Criteria getSessionCriteria2(Date startTime, Date endTime, String site, Collection<String> filteredSites) {
        Criteria criteria;
		if ("0".equals(site)) {
			if (filteredSites == null) {
                criteria = new Criteria().andOperator(
			        new Criteria("startTime").gte(startTime.getTime()),
			        new Criteria().orOperator(new Criteria("endTime").is(0l), new Criteria("endTime").lte(endTime.getTime()))
			    );
			} else {
		        criteria = new Criteria().andOperator(
				    new Criteria("startTime").gte(startTime.getTime()),
		            new Criteria().orOperator(new Criteria("endTime").is(0l), new Criteria("endTime").lte(endTime.getTime())),
		            new Criteria("siteId").in(filteredSites)
		        );
			}
		} else {
            criteria = new Criteria().andOperator(
				new Criteria("startTime").gte(startTime.getTime()),
				new Criteria().orOperator(new Criteria("endTime").is(0l), new Criteria("endTime").lte(endTime.getTime())),
	            new Criteria("siteId").is(site)
			);
		}
		return criteria;
	}

	/* Отчет "Репосты по дням и авторизационным системам"
	 */
	public Collection<RepostInfo> getRepostCount(Date startTime, Date endTime, String site, Collection<String> filteredSites) {
		List<RepostInfo> result = new ArrayList<>();
		Criteria criteria;
		if ("0".equals(site)) {
			if (filteredSites == null) {
               criteria = new Criteria().andOperator(
            	new Criteria("snt").exists(true),
    			new Criteria("startTime").gte(startTime.getTime()),
   		        new Criteria().orOperator(new Criteria("endTime").is(0l), new Criteria("endTime").lte(endTime.getTime()))
               );
			} else {
               criteria = new Criteria().andOperator(
               	new Criteria("snt").exists(true),
   				new Criteria("startTime").gte(startTime.getTime()),
   		        new Criteria().orOperator(new Criteria("endTime").is(0l), new Criteria("endTime").lte(endTime.getTime())),
 		        new Criteria("siteId").in(filteredSites)
   		    );
			}
		} else {
            criteria = new Criteria().andOperator(
            	new Criteria("snt").exists(true),
				new Criteria("startTime").gte(startTime.getTime()),
		        new Criteria().orOperator(new Criteria("endTime").is(0l), new Criteria("endTime").lte(endTime.getTime())),
 		        new Criteria("siteId").is(site)
			);
		}

		long allPeriod = 1 + (endTime.getTime() - startTime.getTime()) / 1000 / 3600;
		long period = calcInterval(allPeriod);
		
		SimpleDateFormat format1;
		SimpleDateFormat format2;
		if (period >= 86400000L) {
        	format1 = DateUtils.getDateFormat();
        	format2 = format1;
        } else {
		   	format1 = DateUtils.getDateTimeFormat();
        	format2 = DateUtils.getTimeFormat(); 
        }
        
        long d1 = startTime.getTime();
        long d2 = endTime.getTime();
        for (long d = d1; d < d2; d += period) {
    		result.add(new RepostInfo(d, format1.format(new Date(d))+" - "+
    				format2.format(new Date(d + period - 1000))));
        }
		
        List<Session> list = mongoTemplate.find(new Query(criteria).with(Sort.by("startTime")), Session.class);
        int n = 0;
        for (Session s : list) {
        	for (int i = n; i < result.size(); i++) {
        		RepostInfo ri = result.get(i);
        		if (s.getStartTime() >= ri.getTime() &&
        				s.getStartTime() < ri.getTime() + period) {
        			// The $exists condition also matches a stored null snt. Such sessions are not
        			// counted and do not move the resume index n.
        			if (s.getSnt() != null) {
                        ri.incSessions(s.isSntReposted(), s.getSntNumberOfFriends());
                        n = i;
                        break;	        				
        			}
        		}
        	}
        }
        
        RepostInfo sum = new RepostInfo();
        sum.setTitle("Итого:");
        for (RepostInfo ri : result) {
    		// Each row's three counters are added into the total row in one call.
    		sum.incSessions(ri.getSessions(), ri.getReposts(), ri.getFriends());
		}
        result.add(sum);
        
		return result;
	}

	/* Отчет "Профиль авторизованных пользователей"
	 */
	public Collection<AuthProfileInfo> getAuthProfiles(Date startTime, Date endTime, String site, Collection<String> filteredSites) {
        // Returns one entry per distinct customer with an snt session, so each customer is counted
        // once.
        Collection<Session> list = getCustomerSocSessions(startTime, endTime, site, filteredSites);
        
        Map<String, AuthProfileInfo> map = new HashMap<>();
		for (Session s : list) {
			// One CustomerManager lookup per customer. Customers without a social profile are not
			// counted.
			Customer cust = customerManager.find(s.getCustomerId());
			if (cust != null && cust.getSocial() != null) {
				SocialProfile profile = cust.getSocial();
				AgeTarget age = AgeTarget.valueOf(profile.getAge());
				// The key joins the age name, sex and location, so each distinct combination gets
				// its own row.
				String key = age.name() + "_" + profile.getSex() + "_" + profile.getLocation();
				AuthProfileInfo authProfileInfo = map.get(key);
				if (authProfileInfo == null) {
					authProfileInfo = new AuthProfileInfo();
					authProfileInfo.setLocation(profile.getLocation());  
					authProfileInfo.setAge(age);  
					authProfileInfo.setSex(profile.getSex());
					map.put(key, authProfileInfo);
				}
				authProfileInfo.setCount(authProfileInfo.getCount() + 1);
			}
		}
		List<AuthProfileInfo> result = new ArrayList<>(map.values());
		Collections.sort(result);
		
		return result;
	}

	/* Отчет "Данные авторизованных пользователей"
	 */
	public Collection<CustomerProfileInfo> getCustomerProfiles(Date startTime, Date endTime, String site, Collection<String> filteredSites) {
        Collection<Session> list = getCustomerSocSessions(startTime, endTime, site, filteredSites);
        
		List<CustomerProfileInfo> result = new ArrayList<>();
		for (Session s : list) {
			Customer cust = customerManager.find(s.getCustomerId());
			if (cust != null && cust.getSocial() != null) {
				SocialProfile profile = cust.getSocial();
				CustomerProfileInfo customerProfile = new CustomerProfileInfo();
				customerProfile.setUrl(profile.getUrl());
				customerProfile.setName(profile.getName());
				customerProfile.setPhone(cust.getPhone());
				customerProfile.setCustomerId(cust.getId());
				customerProfile.setSocnetType(profile.getType());
				customerProfile.setAge(profile.getAge());
				customerProfile.setFriends(profile.getFriends());
				customerProfile.setSex(profile.getSex());
				// The login count column is filled from the profile's num_updates.
				customerProfile.setNum_logins(profile.getNum_updates());
				result.add(customerProfile);
			}
		}
		Collections.sort(result);
		
		return result;
	}

	/* Отчет "Языки клиентов"
	 */
	public Collection<CountInfo> getCustomerLangs(Date startTime, Date endTime, String site,
			Collection<String> filteredSites) {
		String UNKNOWN = "Не определен";
		// One entry per distinct customerId in the range, so each customer adds at most one to a
		// language.
		Collection<Session> list = getUniqueCustomerSessions(startTime, endTime, site, filteredSites);
		
		Map<String, CountInfo> map = new HashMap<>();
		for (Session s : list) {
			Customer cust = customerManager.find(s.getCustomerId());
			if (cust != null) {
				String lang = cust.getLang() != null ? cust.getLang() : UNKNOWN;
				CountInfo countInfo = map.get(lang);
				if (countInfo == null) {
					countInfo = new CountInfo(lang);
					map.put(lang, countInfo);
				}
				countInfo.incCount();
			}
		}
		
		List<CountInfo> result = new ArrayList<>(map.values());
		// The total row is added after sorting, so it always stays at the end.
		result.sort((o1, o2) -> Integer.compare(o2.getCount(), o1.getCount()));
		
		CountInfo sum = new CountInfo("Всего пользователей:");
        for (CountInfo ci : result) {
    		sum.incCount(ci.getCount());
		}
        result.add(sum);
		
		return result;
	}

	/**
	 * Sessions starting at or after date1 that are open or ended by date2, ordered by start. They
	 * can be narrowed to an IP set (when non-empty) and to a site collection (when non-null).
	 */
	public List<Session> findByPeriodAndSite(Date date1, Date date2, Set<String> iplist_s, Collection<String> sites) {
		Criteria criteria = new Criteria().andOperator(
					new Criteria("startTime").gte(date1.getTime()),
		          	new Criteria().orOperator(new Criteria("endTime").is(0l), new Criteria("endTime").lte(date2.getTime()))
		          );
        if (iplist_s != null && !iplist_s.isEmpty()) {
        	criteria = criteria.and("ip").in(iplist_s);
        }
        if (sites != null) {
        	criteria = criteria.and("siteId").in(sites);
        }
        return mongoTemplate.find(new Query(criteria).with(Sort.by("startTime")), Session.class);
	}

	/* Msk-Dit Consolidated Report
	 */
	public List<MskDitConsolidatedItem> getConsolidatedReport(Date startDate, Date endDate, String site) {
		List<MskDitConsolidatedItem> res = new LinkedList<>();
		SimpleDateFormat format1 = DateUtils.getDateFormat();
		long time = startDate.getTime();
		long nextinterval, etime;
        while (endDate.getTime() > time) {
        	nextinterval = 86400000L; // сутки
        	// The window ends one second before the next step, or at endDate when that comes
        	// sooner.
        	etime = time + nextinterval - 1000;
            if (etime > endDate.getTime()) {
            	etime = endDate.getTime();
            }
            
    		MskDitConsolidatedItem i = new MskDitConsolidatedItem();
    		i.setDay(format1.format(new Date(time)));
			// Sessions are selected by start in [time, etime) through getCriteria, with no site
			// filter list.
			Criteria criteria = getCriteria(new Date(time), new Date(etime), site, null);
			List<Session> list = mongoTemplate.find(new Query(criteria), Session.class);
			Set<String> uniqMac = new HashSet<>();
			long trafficIn = 0;
			long trafficOut = 0;
			long newCust = 0;
			long sessionLen = 0;
			long sess_count = 0;
	        for (Session s : list) {
	        	trafficIn += s.getReceived();
	        	trafficOut += s.getSent();
	        	if (s.getEndTime() > 0) {
	        		sessionLen += (s.getEndTime()-s.getStartTime())/1000;
	        		sess_count++;
	        	}
	        	if (s.isFresh()) {
	        		newCust++;
	        	}
	        	uniqMac.add(s.getMac());
	        }
	        // Integer division gives whole GiB, rounded down. For example, 2.9 GiB is reported as
	        // 2.
	        i.setTrafficIn(trafficIn/(1024*1024*1024));
	        i.setTrafficOut(trafficOut/(1024*1024*1024));
	        i.setTotalCust(uniqMac.size());
	        i.setNewCust((int)newCust);
	        if (sess_count > 0) {
	        	// The average is taken over closed sessions only, in seconds, with the fraction
	        	// dropped by the int cast.
	        	i.setAvgSessionLen((int) ((double)sessionLen/sess_count));
	        }
	        //redirects;
	        Counter c = counterManager.getPeriodCounters(CounterType.SESSION_REDIRECT, time, etime);
	        // The redirect counter covers the same window and is 0 when CounterManager returns
	        // nothing.
	        i.setRedirects(c != null ? c.getTotal() : 0);
	        
	        res.add(i);
	        
	        time += nextinterval;
        }		
		return res;
	}

	/**
	 * Searches sessions by start and end window plus optional partial matches on id, IP, AP MAC
	 * and MAC, returning one page. The end condition endTime ≤ date2 also matches open sessions
	 * with endTime 0.
	 */
	public List<Session> findByPeriodAndParams(Date date1, Date date2, String site_id, String sess_id, Set<String> macs, String ip, String apmac, PageRequest pageable) {
        Criteria criteria = new Criteria().andOperator(
				new Criteria("startTime").gte(date1.getTime()),
	          	new Criteria("endTime").lte(date2.getTime())
	           );
        if (sess_id != null && !sess_id.isEmpty()) {
        	criteria = criteria.and("_id").regex(sess_id);
        }
        if (ip != null && !ip.isEmpty()) {
        	criteria = criteria.and("ip").regex(ip);
        }
        if (apmac != null && !apmac.isEmpty()) {
        	criteria = criteria.and("ap_mac").regex(apmac);
        }
        if (! "0".equals(site_id) && Utils.isData(site_id)) {
            criteria = criteria.and("siteId").is(site_id);
        }
        // macs must not be null. A single MAC is used as a pattern, and several MACs must match
        // exactly.
        if (macs.size() > 0) {
        	if (macs.size() == 1) {
                criteria = criteria.and("mac").regex(macs.iterator().next());
       		} else {
                criteria = criteria.and("mac").in(macs);
        	}
        }
        return mongoTemplate.find(new Query(criteria).with(pageable), Session.class);
	}

	/**
	 * Buckets customers by how many separate visits they made, where sessions less than i minutes
	 * apart count as one visit. A total row with the number of distinct customers comes last.
	 */
	public Collection<ReturnCustomersInfo> getReturnCustomers(Date startTime, Date endTime, Collection<String> filtered_sites, int i) {
		long timeout = 1000l * 60 * i;
		Criteria criteria;
		if (filtered_sites == null) {
			criteria = new Criteria().andOperator(
					new Criteria("startTime").gte(startTime.getTime()),
			        new Criteria().orOperator(new Criteria("endTime").is(0l), new Criteria("endTime").lte(endTime.getTime()))
			 );
		} else {
	        criteria = new Criteria().andOperator(
					new Criteria("startTime").gte(startTime.getTime()),
			          new Criteria().orOperator(new Criteria("endTime").is(0l), new Criteria("endTime").lte(endTime.getTime())),
			          new Criteria("siteId").in(filtered_sites)
			    );
		}
        // Sessions are sorted by endTime, which the gap rule below relies on.
        List<Session> list = mongoTemplate.find(new Query(criteria).with(Sort.by("endTime")), Session.class);
        List<ReturnCustomersInfo> result = new ArrayList<>();
        
        ReturnCustomersInfo rc1 = new ReturnCustomersInfo(1, 1);
        ReturnCustomersInfo rc2 = new ReturnCustomersInfo(2, 2);

        ReturnCustomersInfo rc3 = new ReturnCustomersInfo(3, 5);
        ReturnCustomersInfo rc6 = new ReturnCustomersInfo(6, 10);
        ReturnCustomersInfo rc11 = new ReturnCustomersInfo(11, 20);
        ReturnCustomersInfo rc000 = new ReturnCustomersInfo(0, 21);        
        ReturnCustomersInfo rc_total = new ReturnCustomersInfo(0, 0);        
        
        result.add(rc1);
        result.add(rc2);
        result.add(rc3);
        result.add(rc6);
        result.add(rc11);
        result.add(rc000);
        result.add(rc_total);
        
        Map<String, CustomerLogin> customers = new HashMap<>();
        for (Session s : list) {
        	CustomerLogin cl = customers.get(s.getCustomerId());
        	if (cl == null) {
        		cl = new CustomerLogin(s.getEndTime());
        		customers.put(s.getCustomerId(), cl);
        	} else if (s.getStartTime()-cl.lastTime > timeout) {
        		cl.lastTime = s.getEndTime();
        		cl.count++;
        	}        	
        }
        
        // Counts fall into 1, 2, 3–5, 6–10, 11–20 and above 20. Every customer has a count of at
        // least 1, so each lands in exactly one row.
        for (CustomerLogin cl: customers.values()) {
        	if (cl.count == 1) {
        		rc1.incUsers();
        	} else if (cl.count == 2) {
        		rc2.incUsers();
        	} else if (cl.count > 2 && cl.count <= 5) {
        		rc3.incUsers();
        	} else if (cl.count > 5 && cl.count <= 10) {
        		rc6.incUsers();
        	} else if (cl.count > 10 && cl.count <= 20) {
        		rc11.incUsers();
        	} else if (cl.count > 20) {
        		rc000.incUsers();
        	}
        }
        
        rc_total.setUsers(customers.size());
        
		return result;
	}

	/**
	 * Returns one Session per distinct customerId among sessions starting at or after startTime
	 * that are open or ended by endTime. Only customerId is filled in.
	 */
	public Collection<Session> getUniqueCustomerSessions(Date startTime, Date endTime, String site,
			Collection<String> filteredSites) {
		Criteria criteria = getSessionCriteria2(startTime, endTime, site, filteredSites);

        List<AggregationOperation> ao = new ArrayList<>();
		ao.add(Aggregation.match(criteria));
		ao.add(Aggregation.group("customerId").first("customerId").as("customerId"));
        AggregationResults<Session> list = mongoTemplate.aggregate(Aggregation.newAggregation(ao), "sessions", Session.class);		
        
		return list.getMappedResults();
	}

	/**
	 * Per-site sent and received sums, session counts, fresh-session counts and distinct MAC
	 * counts for sessions starting in [startDate, endDate), keyed in aggregation order.
	 */
	public Collection<SiteTrafficInfo> getSiteTrafficStatistic(long startDate, long endDate, String site) {
		if (StringUtils.isEmpty(site)) {
			site = "0";
		}
		Criteria criteria = getCriteria(new Date(startDate), new Date(endDate), site, null);
		// The conditional adds 1 per fresh session, so its sum becomes newCustomers.
		ConditionalOperators.Cond fresh_cond = ConditionalOperators.when("fresh").then(1).otherwise(0);

        List<AggregationOperation> ao = new ArrayList<>();
        ao.add(Aggregation.match(criteria));
        ao.add(Aggregation.group("siteId").sum("sent").as("sent").sum("received").as("received").
        		count().as("sessions").sum(fresh_cond).as("newCustomers").first("siteId").as("siteId"));
        AggregationResults<SiteTrafficInfo> list = mongoTemplate.aggregate(Aggregation.newAggregation(ao), "sessions", SiteTrafficInfo.class);

        Map<String, SiteTrafficInfo> result = new LinkedHashMap<>();
        for (SiteTrafficInfo t : list.getMappedResults()) {
        	result.put(t.getSiteId(), t);
        }
        ao = new ArrayList<>();
        ao.add(Aggregation.match(criteria));
        // Distinct MACs per site: grouping by (siteId, mac) leaves one document per pair, and the
        // next stage counts them per site.
        ao.add(Aggregation.group("siteId", "mac"));
        ao.add(Aggregation.group("siteId").count().as("customers").first("siteId").as("siteId"));
        list = mongoTemplate.aggregate(Aggregation.newAggregation(ao), "sessions", SiteTrafficInfo.class);
        for (SiteTrafficInfo tti : list.getMappedResults()) {
        	SiteTrafficInfo t = result.get(tti.getSiteId());
        	if (t != null) {
            	t.setCustomers(tti.getCustomers());
        	}
        }
        return result.values();
	}

	/**
	 * Like getUniqueCustomerSessions, but only sessions with an snt field count. Returns one
	 * Session per distinct customerId with only customerId filled in.
	 */
	private Collection<Session> getCustomerSocSessions(Date startTime, Date endTime, String site, Collection<String> filteredSites) {
		Criteria criteria;
		if ("0".equals(site)) {
			if (filteredSites == null) {
               criteria = new Criteria().andOperator(
   				new Criteria("startTime").gte(startTime.getTime()),
   		        new Criteria().orOperator(new Criteria("endTime").is(0l), new Criteria("endTime").lte(endTime.getTime())),
   		        new Criteria("snt").exists(true)
               );
			} else {
               criteria = new Criteria().andOperator(
   				new Criteria("startTime").gte(startTime.getTime()),
   		        new Criteria().orOperator(new Criteria("endTime").is(0l), new Criteria("endTime").lte(endTime.getTime())),
 		        new Criteria("siteId").in(filteredSites),
   		        new Criteria("snt").exists(true)
   		    );
			}
		} else {
            criteria = new Criteria().andOperator(
				new Criteria("startTime").gte(startTime.getTime()),
				new Criteria().orOperator(new Criteria("endTime").is(0l), new Criteria("endTime").lte(endTime.getTime())),
		        new Criteria("siteId").is(site),
		        new Criteria("snt").exists(true)
			);
		}

		List<AggregationOperation> ao = new ArrayList<>();
		ao.add(Aggregation.match(criteria));
		ao.add(Aggregation.group("customerId").first("customerId").as("customerId"));
        AggregationResults<Session> list = mongoTemplate.aggregate(Aggregation.newAggregation(ao), "sessions", Session.class);		
        
		return list.getMappedResults();
	}

	/**
	 * Splits [startTime, endTime) into consecutive labelled buckets. An interval under a minute is
	 * replaced by one derived from the range length. The last bucket is cut off at endTime.
	 */
	private List<TimeTrafficInfo> getTrafficPeriods(Date startTime, Date endTime, long interval) {
        List<TimeTrafficInfo> result = new ArrayList<>();
		
		if (interval < 60000L) {
            long allPeriod = 1 + (endTime.getTime() - startTime.getTime()) / 1000 / 3600;
			interval = calcInterval(allPeriod);
		}
		
        SimpleDateFormat format1;
		SimpleDateFormat format2;
        // Buckets of a day or longer are labelled with dates only. Shorter ones show the start as
        // date and time and the end as time only.
        if (interval >= 86400000L) {
        	format1 = DateUtils.getDateFormat();
        	format2 = format1;
        } else {
        	format1 = DateUtils.getDateTimeFormat();
        	format2 = DateUtils.getTimeFormat();            	
        }

        long time = startTime.getTime();
		long nextinterval, etime;
        while (endTime.getTime() > time) {
        	// The length is asked for again at every step, so month-long buckets follow the real
        	// month lengths. For example, January gives 31 days and a non-leap February gives 28.
        	nextinterval = getInterval(interval, time);
        	etime = time + nextinterval;
            if (etime > endTime.getTime()) {
            	etime = endTime.getTime();
            }
        	result.add(new TimeTrafficInfo(time, etime,
        			format1.format(new Date(time))+" - "+format2.format(new Date(etime))));
            time += nextinterval;
        }
        return result;
	}

	/**
	 * Same bucket boundaries as getTrafficPeriods, without labels, as the CustomerAuth rows used
	 * by the authorization reports.
	 */
	private List<CustomerAuthInfo.CustomerAuth> getCustAuthPeriods(Date startTime, Date endTime, long interval) {
        List<CustomerAuthInfo.CustomerAuth> result = new ArrayList<>();
		if (interval < 60000L) {
            long allPeriod = 1 + (endTime.getTime() - startTime.getTime()) / 1000 / 3600;
			interval = calcInterval(allPeriod);
		}
		
        long time = startTime.getTime();
		long nextinterval, etime;
        while (endTime.getTime() > time) {
        	nextinterval = getInterval(interval, time);
        	etime = time + nextinterval;
            if (etime > endTime.getTime()) {
            	etime = endTime.getTime();
            }
        	result.add(new CustomerAuthInfo.CustomerAuth(time, etime));
            time += nextinterval;
        }
        return result;
	}

	/**
	 * Returns interval unchanged unless it equals 30 days in milliseconds. In that case it returns
	 * the length of the month containing time, using the default Calendar time zone. For example,
	 * a time in April gives 30 × 86,400,000 ms.
	 */
	private long getInterval(long interval, long time) {
		// интервал "месяц" (30 дней) заменяется реальной длиной месяца
		if (interval == 2592000000L) {
     		Calendar c = Calendar.getInstance();
        	c.setTimeInMillis(time);
        	long days = c.getActualMaximum(Calendar.DAY_OF_MONTH);
        	return (days * 24 * 3600 * 1000); // 30, 31, 28 или 29 дней
		}
		return interval;
	}
	
	/**
	 * allPeriod is the range length in hours plus one. The returned length, in milliseconds, comes
	 * from DateUtils.calcPeriod.
	 */
	private long calcInterval(long allPeriod) {
		return DateUtils.calcPeriod(allPeriod);
	}

	/**
	 * Selects sessions whose start lies in [startTime, endTime), regardless of end. Site "0" means
	 * filteredSites or all sites, and any other value is matched exactly.
	 */
	private Criteria getCriteria(Date startTime, Date endTime, String site, Collection<String> filteredSites) {
		Criteria criteria;
		if ("0".equals(site)) {
			if (filteredSites == null) {
               criteria = new Criteria().andOperator(
   				new Criteria("startTime").gte(startTime.getTime()),
   	            new Criteria("startTime").lt(endTime.getTime())
                );
			} else {
               criteria = new Criteria().andOperator(
   				new Criteria("startTime").gte(startTime.getTime()),
   	            new Criteria("startTime").lt(endTime.getTime()),
   	            new Criteria("siteId").in(filteredSites)
               );
			}
		} else {
            criteria = new Criteria().andOperator(
				new Criteria("startTime").gte(startTime.getTime()),
		        new Criteria("startTime").lt(endTime.getTime()),
		        new Criteria("siteId").is(site)
			);
		}
		return criteria;
	}
	
	/**
	 * Output row of the RSSI map-reduce: id holds one distinct signal value as text and value
	 * holds how many readings had it.
	 */
	private static class RSSIData {
		private String id;
		private int value;
		
		public String getId() {
			return id;
		}
		public void setId(String id) {
			this.id = id;
		}
		public int getValue() {
			return value;
		}
		public void setValue(int value) {
			this.value = value;
		}
	}
	
	/**
	 * Visit tally for one customer in getReturnCustomers. count starts at 1 because the object is
	 * created for the customer's first session, and lastTime is the end of the last counted visit.
	 */
	private static class CustomerLogin {
		int count = 1;
		long lastTime;
		
		CustomerLogin(long lastTime) {
			this.lastTime = lastTime;
		}
	}
	
	/**
	 * All customer records sharing one phone number. fresh starts true and is cleared for good
	 * once any record is found to be created before a bucket boundary.
	 */
	private static class CustPhones {
	    List<CustomerPhone> customers = new ArrayList<>();
	    boolean fresh = true;
	}
	
}
