/*
 * Keeps banner display and click statistics in MongoDB as time buckets, each keyed by site,
 * campaign and block, and reports on them. update finds the bucket covering the current time, or
 * creates an hour-long one, and adds to its counter. It then saves the bucket, appends a
 * per-device log entry and increments one of two cluster-wide Hazelcast PN counters, which
 * getAdvShow and getAdvClick read. The public getHistory overloads build a date-window query, and
 * the private getHistory re-bins the matching buckets into equal intervals for charting.
 * Aggregation methods total counts per campaign or per site, and the remove methods delete buckets
 * by campaign, block or site.
 */
package com.pelvora.wnam.manager;

import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.crdt.pncounter.PNCounter;
import com.pelvora.wnam.AdvCompany;
import com.pelvora.wnam.AdvHistoryItem;
import com.pelvora.wnam.AdvHistoryLog;
import com.pelvora.wnam.documents.BaseDocument;
import com.pelvora.wnam.documents.ContainerPermission;
import com.pelvora.wnam.documents.PageContainer;
import com.pelvora.wnam.repository.AdvHistoryLogRepository;
import com.pelvora.wnam.repository.AdvHistoryRepository;
import com.pelvora.wnam.utils.DateUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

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
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.stereotype.Service;

@Service
public class AdvHistoryManager extends BaseManager<AdvHistoryItem> {
    
    private Logger log = LoggerFactory.getLogger(getClass());
    
    @Autowired
    private AdvHistoryRepository repository;
    
    @Autowired
    private AdvHistoryLogRepository advHistoryLogRepository;
    
    @Autowired
    private MongoOperations mongoTemplate;
    
    @Autowired
    private AdvCompanyManager companyManager;
    
    @Autowired
    private PageContainerManager pageContainerManager;
    
    @Qualifier("hazelcastInstance")
    @Autowired
    private HazelcastInstance hazelcastInstance;
    
    /**
     * Cluster-wide totals looked up by name, so every node using the same Hazelcast cluster shares
     * them. Only update changes them, and the remove methods leave them untouched, so they can
     * differ from the sums still stored in the collection.
     */
    private PNCounter advShow;
    private PNCounter advClick;

    /**
     * Runs after field injection, so hazelcastInstance is available. getAdvShow, getAdvClick and
     * update dereference these counters and need this to have run first.
     */
    @PostConstruct
    void init () {
        advShow = hazelcastInstance.getPNCounter("adv_show_counter");
        advClick = hazelcastInstance.getPNCounter("adv_click_counter");
    }
    
    @Override
    public AdvHistoryRepository getRepository() {
        return repository;
    }

    /**
     * Возвращает общее количество показов рекламных блоков
     */
    public long getAdvShow() {
        return advShow.get();
    }

    /**
     * Возвращает общее количество кликов рекламных баннеров
     */
    public long getAdvClick() {
        return advClick.get();
    }

    /**
     * Возвращает статистику показов баннеров и переходов для данных рекламодателей
     * @param advertisers   список рекламодателей
     * @param sd            начальная дата
     * @param ed            конечная дата
     * @param period        период 300, 3600, 7200
     */
    public Collection<AdvHistoryItem> getHistory(Collection<String> advertisers, Date sd, Date ed, int period) {
        // Only buckets lying wholly inside the window match: begin must be at or after sd and end
        // at or before ed, both compared as epoch milliseconds. A bucket straddling either edge is
        // left out.
        Query query = new Query(new Criteria().andOperator(
                new Criteria("begin").gte(sd.getTime()),
                new Criteria("end").lte(ed.getTime())));
        // Null advertisers means no campaign filter. Otherwise the advertiser ids are turned into
        // the ids of their campaigns, because history documents carry only companyId.
        if (advertisers != null) {
            // для каждого рекламодателя берём список рекламных компаний 
            Collection<AdvCompany> companies = companyManager.findAll(advertisers);
            // преобразуем список компаний в список индентификаторов
            Collection<String> companyIds = companies.stream().map(BaseDocument::getId).collect(Collectors.toSet());
            query.addCriteria(new Criteria("companyId").in(companyIds));
        }
        return getHistory(query, sd, ed, period);
    }

    /**
     * Возвращает статистику показов баннеров и переходов для данных рекламных компаний на данной площадке
     * @param advertisers   список рекламодателей
     * @param advCompany    список рекламных компаний
     * @param site          площадка
     * @param sd            начальная дата
     * @param ed            конечная дата
     * @param period        период 300, 3600, 7200
     */
    public Collection<AdvHistoryItem> getHistory(Collection<String> advertisers, Collection<String> advCompany, String site, Date sd, Date ed, int period) {
        // Campaign and site conditions are added only when given. A null campaign list, or a null
        // or empty site, leaves that field unfiltered.
        Criteria criteria = new Criteria().andOperator(
                new Criteria("begin").gte(sd.getTime()),
                new Criteria("end").lte(ed.getTime()));
        // если задан список рекламных компаний
        if (advCompany != null) {
            // and() chains onto the same Criteria that holds the date $and, so every condition
            // must hold together.
            criteria = criteria.and("companyId").in(advCompany);
        }
        if (site != null && !site.isEmpty()) {
            criteria = criteria.and("siteId").is(site);
        }
        return getHistory(new Query(criteria), sd, ed, period);
    }
    
    /**
     * Loads every matching bucket, then builds a gap-free series of empty intervals of period
     * seconds from sd up to ed. Each stored bucket's counts are added to the interval that
     * contains its begin time, so intervals with no data stay at zero.
     */
    private Collection<AdvHistoryItem> getHistory(Query query, Date sd, Date ed, int period) {
        List<AdvHistoryItem> list = mongoTemplate.find(query, AdvHistoryItem.class);
                
        // создём результирующий список значений
        Collection<AdvHistoryItem> result = new ArrayList<>();
        // Epoch milliseconds; period stays in seconds and is scaled by 1000L wherever it is used.
        long d1 = sd.getTime(), d2 = ed.getTime();
        // если период не задан
        if (period == 0) {
            // вычисляем его по заданному диапазону дат
            long delta = d2 - d1;
            // When period is 0, the step is chosen from the span. For example, a 3-day span (259
            // 200 000 ms) is over a day but within a week, so period becomes 43200 s and the loop
            // below makes 6 twelve-hour intervals.
            if (delta <= 3600_000) {
                period = 300;           // не больше одного часа, шаг 5 минут
            } else if (delta <= 21600_000) {    // не больше 6 часов, шаг 30 минут
                period = 1800;
            } else if (delta <= 43200_000) {    // не больше 12 часов, шаг 1 час
                period = 3600;
            } else if (delta <= 86400_000) {    // не больше суток, шаг 2 часа
                period = 7200;
            } else if (delta <= 604800_000) {   // не больше недели, шаг 12 часов
                period = 43200;
            } else if (delta <= 2592000_000L) {   // не больше месяца, шаг 3 дня
                period = 259200;
            } else if (delta <= 7776000_000L) {   // не больше quarter, шаг 7 дней
                period = 604800;
            } else if (delta <= 15811200_000L) {    // не больше полугода, шаг 14 дней
                period = 1209600;
            } else {
                period = 2592000;   // шаг 30 дней
            }
        }
        // заполняем список нулевыми элементами
        for (long d = d1; d < d2; d += period * 1000L) {
            // The 1000L literal makes the multiplication long, so the 30-day step of 2 592 000 s
            // (2.59e9 ms) does not overflow int. The loop runs while d < d2, so the last interval
            // can end past ed: 90 minutes with period 3600 gives intervals of 0–60 and 60–120
            // minutes.
            AdvHistoryItem i = new AdvHistoryItem();
            i.setBegin(d);
            i.setEnd(d + period * 1000L);
            result.add(i);
        }
        // обновляем результирующий список значениями из запроса
        for (AdvHistoryItem s : list) {
            // A linear scan per stored bucket. The first interval containing the bucket's begin
            // receives its counts, and break stops it being counted twice. Cost grows with stored
            // buckets times intervals.
            for (AdvHistoryItem ti : result) {
                if (s.getBegin() >= ti.getBegin() && s.getBegin() < ti.getBegin() + period * 1000L) {
                    ti.setClickCount(ti.getClickCount() + s.getClickCount());
                    ti.setDisplayCount(ti.getDisplayCount() + s.getDisplayCount());
                    break;
                }
            }
        }
        return result;
    }
    
    /**
     * synchronized serializes this find-increment-save sequence between threads of this instance
     * only. clickStatus 1 counts as a click; any other value counts as a display. add is the
     * amount added to both the bucket and the shared counter.
     */
    public synchronized AdvHistoryItem update(String mac, String apmac, String siteId, String companyId, String blockId, int clickStatus, int add) {
        long now = System.currentTimeMillis();
        // формируем условие для поиска записи в коллекции
        Query query = new Query(new Criteria().andOperator(
                Criteria.where("begin").lte(now).and("end").gte(now),
                Criteria.where("siteId").is(siteId), 
                Criteria.where("companyId").is(companyId),
                Criteria.where("blockId").is(blockId)
        ));
        // The match needs begin <= now <= end with the same site, campaign and block; findOne
        // takes the first if several match.
        AdvHistoryItem ahi = mongoTemplate.findOne(query, AdvHistoryItem.class);
        // Если запись не найдена
        if (ahi == null) {
            // Создаем нулевую запись рекламы за данный диапазон времени
            ahi = new AdvHistoryItem();
            // Определяем диапазон времени, который охватывает текущее время
            long s = now / 3600000;
            // Integer division floors now to the start of its hour. For example, now = 7 200 500
            // ms gives s = 2, begin 7 200 000 and end 10 799 999. The end is inclusive, and the
            // next hour starts one millisecond later without overlap.
            ahi.setBegin(s * 3600000);
            ahi.setEnd((s + 1) * 3600000 - 1);
            ahi.setSiteId(siteId);
            ahi.setCompanyId(companyId);
            ahi.setBlockId(blockId);
        }
        // The bucket and the matching cluster counter are raised by the same amount.
        if (clickStatus == 1) {
            ahi.setClickCount(ahi.getClickCount() + add);
            advClick.addAndGet(add);
        } else {
            ahi.setDisplayCount(ahi.getDisplayCount() + add);
            advShow.addAndGet(add);
        }
        // Inserts the new bucket or overwrites the one found, carrying the updated count.
        repository.save(ahi);
        // записываем запись в журнал
        AdvHistoryLog alo = new AdvHistoryLog(mac, apmac, siteId, companyId, blockId, clickStatus == 1);
        // One log entry is written per call whatever add is, recording the device mac and the
        // access point mac. lastSeenAdv reads these entries back.
        advHistoryLogRepository.save(alo);
        return ahi;
    }

    /**
     * Sums clicks and displays over all time for one site, optionally only for one advertiser's
     * campaigns. The database groups by companyId, and the groups are added here so their number
     * can be returned as well.
     */
    public AdvHistoryItem getSiteAllTimeHistory(String siteId, String advertiser) {
        AdvHistoryItem i = new AdvHistoryItem();
        List<AggregationOperation> ao = new ArrayList<>();
        Criteria criteria;
        if (advertiser == null) {
            criteria = Criteria.where("siteId").is(siteId);
        } else {
            // The advertiser is resolved to its campaign ids, since buckets are filtered by
            // companyId.
            Collection<AdvCompany> ac = companyManager.getRepository().findByAdvertiser(advertiser);
            List<String> cids = new ArrayList<>(ac.size());
            for (AdvCompany a : ac) {
                cids.add(a.getId());
            }
            criteria = new Criteria().andOperator(
                    Criteria.where("siteId").is(siteId),
                    Criteria.where("companyId").in(cids));
        }
        ao.add(Aggregation.match(criteria));
        ao.add(Aggregation.group("companyId").sum("clickCount").as("clickCount").sum("displayCount").as("displayCount"));
        // The collection is named explicitly as advHistory. Grouped rows map onto AdvHistoryItem,
        // so the sums land in clickCount and displayCount.
        AggregationResults<AdvHistoryItem> list = mongoTemplate.aggregate(Aggregation.newAggregation(ao), "advHistory", AdvHistoryItem.class);
        // For example, two campaign groups with 5 and 3 clicks give clickCount 8 and j = 2, which
        // is returned as companyId "2".
        int j = 0;
        for (AdvHistoryItem ii : list) {
            i.setClickCount(i.getClickCount() + ii.getClickCount());
            i.setDisplayCount(i.getDisplayCount() + ii.getDisplayCount());
            j++;
        }
        // в AdvHistoryItem.companyId находится число операций суммирования (количество рекламных компаний)
        i.setCompanyId(j + "");
        return i;
    }

    /**
     * Totals per site for the given campaign ids, over buckets wholly inside the window. The group
     * key becomes _id, and first("siteId") copies it back into siteId so each mapped item names
     * its site.
     */
    public List<AdvHistoryItem> getSitesHistory(Collection<String> advertisers, Collection<String> advCompanyIds, Date sd, Date ed) {
        Criteria criteria = new Criteria().andOperator(
                new Criteria("begin").gte(sd.getTime()),
                new Criteria("end").lte(ed.getTime()));
        criteria = criteria.and("companyId").in(advCompanyIds);
        List<AggregationOperation> ao = new ArrayList<>();
        ao.add(Aggregation.match(criteria));
        ao.add(Aggregation.group("siteId").sum("clickCount").as("clickCount").sum("displayCount").as("displayCount").first("siteId").as("siteId"));
        AggregationResults<AdvHistoryItem> list = mongoTemplate.aggregate(Aggregation.newAggregation(ao), "advHistory", AdvHistoryItem.class);
        return list.getMappedResults();
    }

    /**
     * Totals per campaign over buckets wholly inside the window, limited to both the given
     * campaign ids and the given sites. first("companyId") puts the group key back into companyId.
     */
    public List<AdvHistoryItem> getCompanyHistory(Collection<String> advertisers, Collection<String> advCompanyIds, Collection<String> sites, Date sd, Date ed) {
        Criteria criteria = new Criteria().andOperator(
                new Criteria("begin").gte(sd.getTime()),
                new Criteria("end").lte(ed.getTime()));
        criteria = criteria.and("companyId").in(advCompanyIds);
        criteria = criteria.and("siteId").in(sites);
        List<AggregationOperation> ao = new ArrayList<>();
        ao.add(Aggregation.match(criteria));
        ao.add(Aggregation.group("companyId").sum("clickCount").as("clickCount").sum("displayCount").as("displayCount").first("companyId").as("companyId"));
        AggregationResults<AdvHistoryItem> list = mongoTemplate.aggregate(Aggregation.newAggregation(ao), "advHistory", AdvHistoryItem.class);
        return list.getMappedResults();
    }

    public void removeByCompany(String companyId) {
        // Deletes every bucket of the campaign; log entries and cluster counters are not changed.
        mongoTemplate.remove(new Query(Criteria.where("companyId").is(companyId)), AdvHistoryItem.class);
    }

    public void removeByBlock(String blockId) {
        // Deletes every bucket of the block; log entries and cluster counters are not changed.
        mongoTemplate.remove(new Query(Criteria.where("blockId").is(blockId)), AdvHistoryItem.class);
    }

    public void removeBySite(String siteId) {
        // Deletes every bucket of the site; log entries and cluster counters are not changed.
        mongoTemplate.remove(new Query(Criteria.where("siteId").is(siteId)), AdvHistoryItem.class);
    }
    
    /**
     * Получаем список рекламных блоков которые доступны текущему рекламодателю
     */
    private Collection<String> getAdvertisersBlocks(Collection<String> advertisers) {
        // проходим по всем рекламным блокам
        Set<String> blocks = new HashSet<>();
        // Blocks open to everyone are always included, and user-restricted ones only when an
        // advertiser in the list owns them. Any other permission excludes the block.
        for (PageContainer pc : pageContainerManager.findAll()) {
            if (pc.getPermission() == ContainerPermission.PERMIT_ALL) {
                blocks.add(pc.getId());
            } else if (pc.getPermission() == ContainerPermission.PERMIT_USER && advertisers.contains(pc.getOwner())) {
                blocks.add(pc.getId());
            }
        }
        return blocks;
    }

    public AdvHistoryLog lastSeenAdv(String mac, String blockId) {
        // Looks up the log entry for this device and block. The debug line is written only when
        // one exists, and null is returned otherwise.
        AdvHistoryLog ahl = advHistoryLogRepository.findByMacBlockId(mac, blockId);
        if (ahl != null) {
            log.debug("lastSeenAdv mac={}, block={}, site_id={}, at '{}'", mac, blockId, ahl.getSiteId(), DateUtils.dtf(ahl.getTs()));
        }
        return ahl;
    }

}
