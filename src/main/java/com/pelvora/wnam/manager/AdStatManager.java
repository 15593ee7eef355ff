/*
 * Keeps hourly ad counters in MongoDB and turns them into report rows. findAdStatByHour returns
 * the one-hour bucket for a site key and ad unit that covers a given instant, creating and saving
 * it first if none exists, so callers can add clicks and views to it. getStat loads every bucket
 * that overlaps a date range, optionally filtered by site and unit. It then sums clicks and views
 * per time period, per site or per ad unit, and getPeriods builds the empty time-period rows for
 * the first of these.
 */
package com.pelvora.wnam.manager;

import com.pelvora.wnam.AdStat;
import com.pelvora.wnam.AdUnit;
import com.pelvora.wnam.Site;
import com.pelvora.wnam.reports.AdStatInfo;
import com.pelvora.wnam.repository.AdStatRepository;
import com.pelvora.wnam.repository.BaseRepository;
import com.pelvora.wnam.utils.DateUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Sort;
import org.springframework.data.mongodb.core.MongoOperations;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.stereotype.Service;

@Service
public class AdStatManager extends BaseManager<AdStat> {

    @Autowired
    private AdStatRepository repository;

    @Autowired
    private MongoOperations mongoTemplate;

    @Autowired
    private SiteManager siteManager;

    @Autowired
    private AdUnitManager adUnitManager;

    @Override
    public BaseRepository<AdStat> getRepository() {
        return repository;
    }

    /**
     * Looks up a bucket whose begin..end range covers time for this site and unit. When none
     * exists, a new bucket aligned to whole hours of epoch time is saved: for example, time
     * 7,200,500 ms gives hour index 2, begin 7,200,000 and end 10,799,999.
     */
    public AdStat findAdStatByHour(String site, String unit, long time) {
        Query query = new Query(new Criteria().andOperator(
                Criteria.where("begin").lte(time).and("end").gte(time),
                Criteria.where("adSite").is(site),
                Criteria.where("adUnit").is(unit)
        ));
        AdStat stat = mongoTemplate.findOne(query, AdStat.class);
        if (stat == null) {
            long startTime = time / (1000 * 60 * 60);
            stat = new AdStat();
            stat.setBegin(startTime * (1000 * 60 * 60));
            stat.setEnd((startTime + 1) * (1000 * 60 * 60) - 1);
            stat.setAdSite(site);
            stat.setAdUnit(unit);
            repository.save(stat);
        }
        return stat;
    }

    /**
     * expandBy chooses the grouping: "time", "site" (also used when expandBy is null) or "adunit".
     * Any other value gives an empty list, and any exception is printed and turns into a null
     * result. A null site or site number 0 means all sites, and adunit "-1" means all units.
     */
    public Collection<AdStatInfo> getStat(Date startTime, Date endTime, Site site, String adunit,String expandBy) {
        try {
            if (expandBy == null) {
                expandBy = "site";
            }
            int siteId = site == null ? 0 : site.getNumber();

            // Selects buckets that overlap the range, meaning they end at or after startTime and
            // begin at or before endTime, so partly covered hours at either edge are counted
            // whole.
            Query query = new Query(
                    new Criteria().andOperator(
                            new Criteria("end").gte(startTime.getTime()),
                            new Criteria("begin").lte(endTime.getTime())
                    )
            );
            if (siteId != 0) {
                query.addCriteria(new Criteria("adSite").is(site.getAd_key()));
            }
            if (!("-1").equals(adunit)) {
                query.addCriteria(new Criteria("adUnit").is(adunit));
            }

            List<AdStat> list = mongoTemplate.find(query.with(Sort.by("begin")), AdStat.class);
            if ("time".equals(expandBy)) {
                List<AdStatInfo> result = getPeriods(startTime, endTime);
                for (AdStat stat : list) {
                    for (AdStatInfo info : result) {
                        // Periods are in ascending order, so each bucket is credited to the first
                        // period whose end is not before the bucket's begin. Buckets beginning
                        // after the last period are counted nowhere.
                        if (stat.getBegin() <= info.getTime()) {
                            info.addClicked(stat.getClicked());
                            info.addViewed(stat.getViewed());
                            break;
                        }
                    }
                }
                return result;
            } else if ("site".equals(expandBy)) {
                List<AdStatInfo> result = new ArrayList<>();
                Collection<Site> siteList = siteManager.findAll(Comparator.comparingInt(Site::getNumber));
                for (Site current : siteList) {
                    // With a site filter, only that site's row is produced. Sites without an ad
                    // key still get a row, with zero totals.
                    if (siteId != 0 && siteId != current.getNumber()) {
                        continue;
                    }
                    AdStatInfo statInfo = new AdStatInfo(0L, current.getNumber() + " " + current.getAddress() + (current.getAd_key() == null ? "" : " [ad_site_key= " + current.getAd_key() + " ]"));
                    if (current.getAd_key() != null && !"".equals(current.getAd_key())) {
                        for (AdStat adStat : list) {
                            if (current.getAd_key().equals(adStat.getAdSite())) {
                                statInfo.addClicked(adStat.getClicked());
                                statInfo.addViewed(adStat.getViewed());
                            }
                        }
                    }
                    result.add(statInfo);
                }
                return result;
            } else if ("adunit".equals(expandBy)) {
                List<AdStatInfo> result = new ArrayList<>();
                Collection<AdUnit> adUnitList = adUnitManager.findAll(Sort.by(Sort.Direction.ASC, "number"));
                // A pseudo unit with key "0" is appended after the stored units sorted by number,
                // so stats recorded under unit "0" get a row too. Stats whose unit matches no key
                // are left out.
                AdUnit au = new AdUnit();
                au.setKey("0");
                au.setName("Переход без показа рекламы");
                adUnitList.add(au);
                for (AdUnit ex : adUnitList) {
                    if (!"-1".equals(adunit) && !ex.getKey().equals(adunit)) {
                        continue;
                    }
                    AdStatInfo statInfo = new AdStatInfo(0L, ex.getKey()+ " " + ex.getName());
                    for (AdStat adStat : list) {
                        if (ex.getKey().equals(adStat.getAdUnit())) {
                            statInfo.addClicked(adStat.getClicked());
                            statInfo.addViewed(adStat.getViewed());
                        }
                    }
                    result.add(statInfo);
                }
                return result;
            }
            return new ArrayList<>();
        } catch (Exception x) {
            x.printStackTrace();
            return null;
        }
    }

    private List<AdStatInfo> getPeriods(Date startTime, Date endTime) {
        List<AdStatInfo> result = new ArrayList<>();

        // The number of whole hours spanned plus one. For example, 00:00:00 to 23:59:59 is
        // 86,399,000 ms, or 23 whole hours, so the result is 24; DateUtils picks the period length
        // and both label formats from this number.
        long allPeriod = 1 + (endTime.getTime() - startTime.getTime()) / 1000 / 3600;

        DateUtils.PeriodFormats periodFormats = DateUtils.getPeriodFormats(allPeriod);
        SimpleDateFormat format1 = periodFormats.getFormat1();
        SimpleDateFormat format2 = periodFormats.getFormat2();
        long period = periodFormats.getPeriod();

        // Each row's time is the last second of its period, time + period - 1000; with a one-hour
        // period, the first row ends at startTime + 3,599,000 ms. The last period may run past
        // endTime.
        for (long time = startTime.getTime(); endTime.getTime() > time; time = time + period) {

            result.add(new AdStatInfo(time + period - 1000, format1.format(new Date(time)) + " - " + format2.format(new Date(time + period - 1000))));
        }

        return result;
    }
}
