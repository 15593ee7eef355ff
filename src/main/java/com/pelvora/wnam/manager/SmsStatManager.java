package com.pelvora.wnam.manager;

import com.pelvora.wnam.Customer;
import com.pelvora.wnam.Settings;
import com.pelvora.wnam.Site;
import com.pelvora.wnam.SmsStat;
import com.pelvora.wnam.documents.LimitParams;
import com.pelvora.wnam.documents.PhoneOperator;
import com.pelvora.wnam.reports.AccessMethodDirectionInfo;
import com.pelvora.wnam.reports.FailedPhoneStat;
import com.pelvora.wnam.reports.SmsStatInfo;
import com.pelvora.wnam.reports.UndeliveredSmsData;
import com.pelvora.wnam.reports.UndeliveredSmsInfo;
import com.pelvora.wnam.repository.BaseRepository;
import com.pelvora.wnam.repository.SmsStatRepository;
import com.pelvora.wnam.services.security.SecurityUtils;
import com.pelvora.wnam.utils.DateUtils;
import com.pelvora.wnam.utils.Utils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Sort;
import org.springframework.data.mongodb.core.MongoOperations;
import org.springframework.data.mongodb.core.aggregation.Aggregation;
import org.springframework.data.mongodb.core.aggregation.AggregationOperation;
import org.springframework.data.mongodb.core.aggregation.AggregationResults;
import org.springframework.data.mongodb.core.aggregation.ConditionalOperators;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.mongodb.core.query.Update;
import org.springframework.stereotype.Service;

@Service
public class SmsStatManager extends BaseManager<SmsStat> {

	@Autowired
	private SmsStatRepository repository;

	@Autowired
	private MongoOperations mongoTemplate;
	
	@Autowired
	private SiteManager siteManager;

	@Autowired
	private PhoneNumbersManager phoneNumbersManager;

	@Autowired
	private SettingsManager settingsManager;
	
	@Override
	public BaseRepository<SmsStat> getRepository() {
		return repository;
	}

	/**
	 * Runs once per installation: the marker "2" in the settings' upgrade pack list is added only
	 * after every SmsStat has been rewritten, so a failure midway repeats the whole pass on the
	 * next start.
	 */
	@PostConstruct
	public void init() {
		Settings settings = settingsManager.find();
		if (!settings.getUpgradepack().contains("2")) {
			log.debug("[upgrade pack 2] Performing upgrade of SmsStat...");
			// The record with id "0" is dropped here, and getStat also skips that id when grouping
			// by time.
			repository.findById("0").ifPresent(magic -> repository.delete(magic));
			Map<Integer, String> sites = new HashMap<Integer, String>();
			// Maps site number to site id so the loop can replace the stored number with the id. A
			// number with no matching site leaves that record's site as null.
			for (Site s :siteManager.findAll()) sites.put(s.getNumber(), s.getId());
			long j = 0;
			for (SmsStat s:repository.findAll()) {
				int site_number = Utils.parseInt(s.getSite());
				s.setSite(sites.get(site_number));
				j++;
				repository.save(s);
			}	
			// Settings are read again so the marker is added to the stored copy as it is now, not
			// the one read before the loop.
			settings = settingsManager.find();
			settings.getUpgradepack().add("2");
			settingsManager.update(settings);
			log.debug("[upgrade pack 2] Upgrade of SmsStat, "+j+" entries for "+ sites.size()+" sites.");
		}
	}
	
	/**
	 * Update confirmation parameters
	 *
	 * @param s Existing sms stat
	 */
	public void updateConfirmed(SmsStat s) {
		// Partial update: only the confirmation fields change. updateFirst touches at most one
		// document, and an unknown id changes nothing.
		Update upd = new Update().set("confirmed", s.isConfirmed()).set("code", s.getCode())
			.set("confirmed_delay", s.getConfirmed_delay());
		mongoTemplate.updateFirst(new Query(Criteria.where("_id").is(s.getId())), upd, SmsStat.class);
	}
	
	/**
	 * Update delivery parameters
	 *
	 * @param s Existing sms stat
	 */
	public void updateDelivered(SmsStat s) {
		// Partial update of the delivery fields only; the same single-document rules apply as in
		// updateConfirmed.
		Update upd = new Update().set("delivered", s.isDelivered()).set("delivered_delay", s.getDelivered_delay())
			.set("delivered_status", s.getDelivered_status());
		mongoTemplate.updateFirst(new Query(Criteria.where("_id").is(s.getId())), upd, SmsStat.class);
	}

	/**
	 * Get list of SmsStat infos filtered by specified parameters
	 *
	 * @param startTime Start time of interval
	 * @param endTime End time of interval
	 * @param expand_by expand result by specified parameter
	 * @param filteredSites Filtered sites
	 * @return List of SmsStatInfo matches parameters
	 */
	public Collection<SmsStatInfo> getStat(Date startTime, Date endTime, String expand_by, Collection<String> filteredSites) {
		try {
			// A null grouping means "site". Any value other than "time" or "site" gives an empty
			// list, and any exception is logged and gives null.
			if (expand_by==null) expand_by = "site";
			// Times are stored as epoch milliseconds and both bounds are inclusive. An empty site
			// filter matches no records.
			Query query = new Query(new Criteria().andOperator(
					new Criteria("time").gte(startTime.getTime()),
					new Criteria("time").lte(endTime.getTime())));
			if (filteredSites != null){
				if (filteredSites.size() == 1) {
					query.addCriteria(new Criteria("site").is(filteredSites.iterator().next()));
				} else {
					query.addCriteria(new Criteria("site").in(filteredSites));
				}
			}
			// Sort.DEFAULT_DIRECTION is ascending, so records come oldest first.
			List<SmsStat> list = mongoTemplate.find(query.with(Sort.by(Sort.DEFAULT_DIRECTION, "time")), SmsStat.class);
			if ("time".equals(expand_by)) {
				List<SmsStatInfo> result = getPeriods(startTime, endTime);
				SmsStatInfo total = new SmsStatInfo(0,"- \u0412\u0435\u0441\u044c \u0434\u0438\u0430\u043f\u0430\u0437\u043e\u043d \u0432\u0440\u0435\u043c\u0435\u043d\u0438 -");
				for (SmsStat stat : list) {
					// A record goes into the first period whose end is later than its time. A
					// record not earlier than the last period end is counted nowhere, including
					// the total.
					if (stat.getId().equals("0")) continue;
					for (SmsStatInfo info : result) {
						if (stat.getTime() < info.getTime()){
							if (stat.isConfirmed()){
								info.incConfirmed();
								total.incConfirmed();
							}
							if (stat.isDelivered()) {
								info.incDelivered();
								total.incDelivered();
							}
							info.incSent();
							total.incSent();
							break;
						} 
					}
				}
				// The total row is always the last element.
				result.add(total);
				return result;
			} else if ("site".equals(expand_by)) {
				List<SmsStatInfo> result = new ArrayList<SmsStatInfo>(); 
				SmsStatInfo total = new SmsStatInfo(0,"- \u0412\u0441\u0435 \u043f\u043b\u043e\u0449\u0430\u0434\u043a\u0438 -");
				// With no filter, sites come from the current principal's allowed list. Every
				// listed site gets a row, even when all its counts are zero.
				Iterable<Site> site_list = (filteredSites == null ? 
						siteManager.findAllFiltered(SecurityUtils.principal()) : siteManager.findAll(filteredSites));
				for (Site s : site_list) {
					SmsStatInfo asi = new SmsStatInfo(0, s.getId()+" "+s.getAddress());
					if (s.getLimitParams()!=null) {
						LimitParams lp = s.getLimitParams();
						Integer i = lp.getSmsSiteBatchLimit();
						int j = s.getSmsSiteBatchLimitLeft();
						// The limit is shown only when checking is on and the limit is non-zero,
						// as "limit (left)", for example "100 (37)".
						if (lp.isCheckSmsSiteBatchLimit() && i!=null && i!=0) asi.setLimit(i+" ("+j+")");
					}
					// The whole record list is scanned once per site.
					for (SmsStat a : list) {
						if (s.getId().equals(a.getSite())) {
							asi.incSent();
							total.incSent();
							if (a.isConfirmed()){
								asi.incConfirmed();
								total.incConfirmed();
							}
							if (a.isDelivered()) {
								asi.incDelivered();
								total.incDelivered();
							}
						}
					}
					result.add(asi);
				}
				result.add(total);
				return result;
			} else {
				return Collections.emptyList();
			}
		} catch (Exception e) {
			log.error(e.getMessage(), e);
		}
		return null;
	}

	/**
	 * Get list of intervals between specified dates in appropriate intervals
	 * @param startTime Start time of interval
	 * @param endTime End time of interval
	 * @return list of intervals
	 */
	private List<SmsStatInfo> getPeriods(Date startTime, Date endTime) {
		List<SmsStatInfo> result = new ArrayList<SmsStatInfo>();

		// Length of the range in whole hours, rounded up by the +1. For example, a 24-hour range
		// gives 25.
		long allPeriod = 1 + (endTime.getTime() - startTime.getTime()) / 1000 / 3600;

		DateUtils.PeriodFormats formats = DateUtils.getPeriodFormats(allPeriod);
		SimpleDateFormat format1 = formats.getFormat1();
		SimpleDateFormat format2 = formats.getFormat2();
		long period = formats.getPeriod();

		// Periods start at startTime and step by period milliseconds. The last one may run past
		// endTime. If endTime is not after startTime, the list is empty.
		for (long time = startTime.getTime(); endTime.getTime() > time; time = time + period) {
			// Each entry's time is its end, one second before the next period starts. For example,
			// with a one-hour period starting at 00:00, the end is 00:59:59.
			result.add(new SmsStatInfo(time + period - 1000, format1.format(new Date(time)) + " - " + format2.format(new Date(time + period - 1000))));
		}

		return result;
	}

	/**
	 * Count of SMS sent to MAC or from site during the last minutes
	 *
	 * @param mac mac for checking
	 * @param smsCountTime count minutes from now
	 * @param site_id Site of search
	 * @return Count of sms belongs criteria: for/from site_id mac sended for last smsCountTime minutes
	 */
	public int findByMacOrSite(String mac, int smsCountTime, String site_id) {
		Query query;
		// With a site id, only the site is matched and mac is ignored. Without one, only mac is
		// matched.
		if (site_id == null) {
			query = new Query(new Criteria().andOperator(
				Criteria.where("mac").is(mac),
				Criteria.where("time").gte(System.currentTimeMillis() - smsCountTime * 60 * 1000L)));
		} else {
			query = new Query(new Criteria().andOperator(
				Criteria.where("site").is(site_id),
				Criteria.where("time").gte(System.currentTimeMillis() - smsCountTime * 60 * 1000L)));
		}
		return (int) mongoTemplate.count(query, SmsStat.class);
	}

	/**
	 * Find SMS by MAC and phone, not confirmed, sent before
	 *
	 * @param mac mac for checking
	 * @param phone Phone of search
	 * @param smsCountTime count of seconds from now
	 * @return code of sms belongs criteria, if not found any - null
	 */
	public String findByMacPhoneSendBefore(String mac, String phone, int smsCountTime) {
		Query query = new Query(new Criteria().andOperator(
				Criteria.where("mac").is(mac),
				Criteria.where("confirmed").is(false),
				Criteria.where("phone").is(phone),
				Criteria.where("time").gte(System.currentTimeMillis() - (long) smsCountTime * 1000)));
		// No sort is given, so with several matches any one of them may be returned.
		SmsStat s = mongoTemplate.findOne(query, SmsStat.class);
		if (s != null) {
			return s.getCode();
		}
		return null;
	}

	/**
	 * Find not delivered SMS by phone, sent before
	 *
	 * @param phone Phone of search
	 * @param smsCountTime count of seconds from now
	 * @return sms belongs criteria, if not found any - null
	 */
	public SmsStat findByPhoneSendBefore(String phone, int smsCountTime){
		Query query = new Query(new Criteria().andOperator(
				Criteria.where("delivered").is(false),
				Criteria.where("phone").is(phone),
				Criteria.where("time").gte(System.currentTimeMillis() - (long) smsCountTime * 1000)));
		return mongoTemplate.findOne(query, SmsStat.class);
	}
	
	/**
	 * Fill Customer SMS statistics by its MAC
	 *
	 * @param cust Customer for filling
	 */
	public void fillCustomerStat(Customer cust) {
		// Does nothing for a null customer or mac. Both counts cover all time, not a date range.
		if (cust != null && cust.getMac() != null) {
			//collect count of sms for confirm
			Query query = new Query(new Criteria().andOperator(
					Criteria.where("mac").is(cust.getMac()),
					Criteria.where("confirmed").is(true)));
			int smsConfirmedCount = (int) mongoTemplate.count(query, SmsStat.class);
			cust.setSmsConfirmedCount(smsConfirmedCount);

			//collect all sms count for one mac
			query = new Query(Criteria.where("mac").is(cust.getMac()));
			int smsSentCount = (int) mongoTemplate.count(query, SmsStat.class);
			cust.setSmsSentCount(smsSentCount);
		}
	}

	/**
	 * Create report of phones with unconfirmed sms
	 *
	 * @param startDate Start time of interval
	 * @param endDate End time of interval
	 * @param site filtered site
	 * @param filtered_sites Sites to filter, used when site is null
	 * @return list of phones with unconfirmed sms
	 */
	public java.util.Collection<FailedPhoneStat> getFailedPhoneReport(Date startDate, Date endDate, Site site, Collection<String> filtered_sites) {
		Map<String, FailedPhoneStat> res = new HashMap<String, FailedPhoneStat>();

		long startTime = startDate.getTime();
		long endTime = endDate.getTime();

		Query query = new Query(new Criteria().andOperator(
				new Criteria("confirmed").is(false),
				new Criteria("time").gte(startTime),
				new Criteria("time").lte(endTime)));
		// A given site overrides filtered_sites. An empty filter list matches nothing.
		if (site != null) {
			query.addCriteria(new Criteria("site").is(site.getId()));
		} else {
			if (filtered_sites != null) query.addCriteria(new Criteria("site").in(filtered_sites));
		}
		List<SmsStat> list = mongoTemplate.find(query.with(Sort.by(Sort.DEFAULT_DIRECTION, "time")), SmsStat.class);

		for (SmsStat s : list) {
			FailedPhoneStat fps = res.get(s.getPhone());
			// One entry per phone. Repeated unconfirmed sends to the same phone accumulate in that
			// entry.
			if (fps == null) fps = new FailedPhoneStat();
			fps.setPhone(s.getPhone());
			fps.incCount();
			fps.addTime(s.getTime());
			fps.addMac(s.getMac());
			// Delivery status 0 leaves the status untouched.
			if (s.getDelivered_status()!=0)	fps.setStatusT(s.getDelivered_status(), s.getDelivered_delay());
			res.put(s.getPhone(), fps);
		}

		query = new Query(new Criteria().andOperator(
				new Criteria("confirmed").is(true),
				new Criteria("time").gte(startDate.getTime()),
				new Criteria("time").lte(endDate.getTime())));
		if (site != null) {
			query.addCriteria(new Criteria("site").is(site.getId()));
		} else {
			if (filtered_sites != null) query.addCriteria(new Criteria("site").in(filtered_sites));
		}
		list = mongoTemplate.find(query.with(Sort.by(Sort.DEFAULT_DIRECTION, "time")), SmsStat.class);
		
		// Confirmed sends only update phones that already have at least one unconfirmed send in
		// the range. Ascending order means later confirmations are applied last.
		for (SmsStat sc : list) {
			FailedPhoneStat ffs = res.get(sc.getPhone());
			if (ffs != null) {
				ffs.setStatusC(sc.getConfirmed_delay());
			}
		}

		return res.values();
	}

	/**
	 * Create list of sms sent in interval
	 *
	 * @param startTime Start time of interval
	 * @param endTime End time of interval
	 * @param filteredSites Sites to filter
	 * @return list of sms
	 */
	public java.util.Collection<SmsStat> getSmsList(Date startTime, Date endTime, Collection<String> filteredSites) {

		Query query = new Query(new Criteria().andOperator(
				new Criteria("time").gte(startTime.getTime()),
				new Criteria("time").lte(endTime.getTime())));
		if (filteredSites != null){
			if (filteredSites.size() == 1) {
				query.addCriteria(new Criteria("site").is(filteredSites.iterator().next()));
			} else {
				query.addCriteria(new Criteria("site").in(filteredSites));
			}
		}
		return mongoTemplate.find(query.with(Sort.by(Sort.DEFAULT_DIRECTION, "time")), SmsStat.class);
	}

	/**
	 * Create list of undelivered sms
	 *
	 * @param startTime Start time of interval
	 * @param endTime End time of interval
	 * @param filteredSites Sites to filter
	 * @param operatorLimit Count of maximal elements in result
	 * @param undeliveredLimit Percent of undelivered elements to be reported
	 * @param isConfirmed Filter by confirmed percent instead of delivered percent
	 */
	public UndeliveredSmsData getUndeliveredSms(Date startTime, Date endTime, Collection<String> filteredSites, int operatorLimit, int undeliveredLimit, boolean isConfirmed) {

		long start = startTime.getTime();
		long end = endTime.getTime();
		
		Query query = new Query(new Criteria().andOperator(
				new Criteria("time").gte(start),
				new Criteria("time").lte(end)));
		if (filteredSites != null){
			if (filteredSites.size() == 1) {
				query.addCriteria(new Criteria("site").is(filteredSites.iterator().next()));
			} else {
				query.addCriteria(new Criteria("site").in(filteredSites));
			}
		}
		List<SmsStat> list = mongoTemplate.find(query.with(Sort.by(Sort.DEFAULT_DIRECTION, "time")), SmsStat.class);

		Map<String, UndeliveredSmsInfo> operatorMap = new HashMap<>();
		Map<String, UndeliveredSmsInfo> countryMap = new HashMap<>();

		for (SmsStat smsStat : list) {
			String phone = smsStat.getPhone();
			// A leading "+" is removed so the prefix checks below see the bare digits.
			if (phone.startsWith("+")) {
				phone = phone.substring(1).trim();
			}
			UndeliveredSmsInfo info;
			// Numbers starting with "7" but not "77" are grouped by operator and region. All other
			// numbers are grouped by country.
			if (phone.startsWith("7") && !phone.startsWith("77")) {
				PhoneOperator operator = phoneNumbersManager.findByPhoneNumber(phone);
				info = operatorMap.get(operator.getName() + " " + operator.getRegion());
				if (info == null) {
					info = new UndeliveredSmsInfo(operator.getName() + " " + operator.getRegion());
					operatorMap.put(info.getOperator(), info);
				}
			} else {
				Country country = phoneNumbersManager.findCountry(phone);
				if (country != null) {
					info = countryMap.get(country.toString());
				} else {
					info = countryMap.get("Undefined");
				}
				if (info == null) {
					// Numbers with no known country share one "Undefined" group.
					info = new UndeliveredSmsInfo(country == null ? "Undefined" : country.toString());
					countryMap.put(info.getOperator(), info);
				}
			}
			info.incSent();
			if (smsStat.isConfirmed()) info.incConfirmed();
			if (smsStat.isDelivered()) info.incDelivered();
		}
		// A group is kept when its success percent is below 100 minus undeliveredLimit. For
		// example, a limit of 10 keeps groups under 90%.
		int percent = 100 - undeliveredLimit;
		UndeliveredSmsData data = new UndeliveredSmsData();

		//filter undelivered
		UndeliveredSmsInfo totalOperators = data.getTotalOperators();
		totalOperators.setOperator("\u0412\u0441\u0435\u0433\u043e");
		List<UndeliveredSmsInfo> operators;
		if (!isConfirmed) {
			operators = operatorMap.values().stream().filter(o -> o.getPercentd() < percent).collect(Collectors.toList());
		} else {
			operators = operatorMap.values().stream().filter(o -> o.getPercentc() < percent).collect(Collectors.toList());
		}

		//sort
		operators.sort((o1, o2) -> o2.getSent() - o1.getSent());
		// Totals are summed before the cut, so they include groups dropped by operatorLimit.
		for (UndeliveredSmsInfo o : operators) {
			totalOperators.incSent(o.getSent());
			totalOperators.incDelivered(o.getDelivered());
			totalOperators.incConfirmed(o.getConfirmed());
		}
		//cut
		if (operators.size() > operatorLimit) {
			operators = operators.subList(0, operatorLimit);
		}

		UndeliveredSmsInfo totalCountries = data.getTotalCountries();
		totalCountries.setOperator("\u0412\u0441\u0435\u0433\u043e");
		List<UndeliveredSmsInfo> countries;
		if (!isConfirmed) {
			countries = countryMap.values().stream().filter(o -> o.getPercentd() < percent).collect(Collectors.toList());
		} else {
			countries = countryMap.values().stream().filter(o -> o.getPercentc() < percent).collect(Collectors.toList());
		}

		countries.sort((o1, o2) -> o2.getSent() - o1.getSent());
		for (UndeliveredSmsInfo o : countries) {
			totalCountries.incSent(o.getSent());
			totalCountries.incDelivered(o.getDelivered());
			totalCountries.incConfirmed(o.getConfirmed());
		}
		// operatorLimit also caps the country list.
		if (countries.size() > operatorLimit) {
			countries = countries.subList(0, operatorLimit);
		}

		data.getOperators().addAll(operators);
		data.getCountries().addAll(countries);

		return data;
	}

	/**
	 * Generate SMS statistics grouped by access method and direction
	 * @param startDate Start date of interval
	 * @param endDate End date of interval
	 * @param filteredSites filtered sites
	 * @return list of sent, delivered and confirmed counts per method and direction
	 */
	public List<AccessMethodDirectionInfo> getAccessMethods(Date startDate, Date endDate, Collection<String> filteredSites) {
	    
		long startTime = startDate.getTime();
		long endTime = endDate.getTime();
		Criteria criteria;
		if (filteredSites != null) {
		    if (filteredSites.size() == 1) {
		        criteria = new Criteria().andOperator(
		                Criteria.where("time").gte(startTime),
		                Criteria.where("time").lte(endTime),
		                Criteria.where("site").is(filteredSites.iterator().next()));
		    } else {
		        criteria = new Criteria().andOperator(
		                Criteria.where("time").gte(startTime),
		                Criteria.where("time").lte(endTime),
		                Criteria.where("site").in(filteredSites));
		    }
		} else {
		    criteria = new Criteria().andOperator(
		            Criteria.where("time").gte(startTime),
		            Criteria.where("time").lte(endTime));
		}
		
		log.debug("startDate=" + startDate + ", endDate=" + endDate+", filteredSites=["+(filteredSites!=null ? String.join(";", filteredSites) : "") +"]");
		
		// Maps the boolean fields to 1 or 0 so the group stage can sum them into counts.
		ConditionalOperators.Cond delivered_cond = ConditionalOperators.when("delivered").then(1).otherwise(0);
		ConditionalOperators.Cond confirmed_cond = ConditionalOperators.when("confirmed").then(1).otherwise(0);
		
		List<AggregationOperation> ao = new ArrayList<AggregationOperation>();
		
		ao.add(Aggregation.match(criteria));
		// Produces one row per (method, direction) pair. "sent" is the number of matched records.
		ao.add(Aggregation.group("method", "direction")
		        .count().as("sent")
				.sum(delivered_cond).as("delivered")
				.sum(confirmed_cond).as("confirmed"));
		
		// The collection name "smsStat" has to be the one SmsStat documents are stored in, or the
		// result is empty.
		AggregationResults<AccessMethodDirectionInfo> ar = 
		          mongoTemplate.aggregate(Aggregation.newAggregation(ao) ,  "smsStat" , AccessMethodDirectionInfo.class);
		
		List<AccessMethodDirectionInfo> result = ar.getMappedResults();
		return result;
		
    }
}
