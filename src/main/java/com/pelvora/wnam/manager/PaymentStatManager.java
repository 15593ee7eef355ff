/*
 * Builds payment statistics and reports from the MongoDB payment data: per-customer totals,
 * payment logs per customer or per site, and purchase counts and amounts grouped by time period or
 * by site. Each report queries through the injected MongoOperations, then post-processes the rows
 * in memory. Tariff ids are replaced with display text through TariffManager, and some fields are
 * overwritten with display values. Grouped rows are then handed to SessionReportManager. As a
 * result, returned PaymentStat objects carry display values in fields such as phone, customerId
 * and tariffId rather than their stored values.
 */
package com.pelvora.wnam.manager;

import com.pelvora.wnam.Customer;
import com.pelvora.wnam.PaymentStat;
import com.pelvora.wnam.Site;
import com.pelvora.wnam.documents.paidaccess.PaymentTransaction;
import com.pelvora.wnam.documents.paidaccess.Tariff;
import com.pelvora.wnam.documents.paidaccess.TariffElement;
import com.pelvora.wnam.manager.sessions.SessionReportManager;
import com.pelvora.wnam.reports.PaymentStatInfo;
import com.pelvora.wnam.repository.BaseRepository;
import com.pelvora.wnam.repository.PaymentStatRepository;
import com.pelvora.wnam.services.security.SecurityUtils;
import com.pelvora.wnam.utils.DateUtils;
import com.pelvora.wnam.utils.Utils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Sort;
import org.springframework.data.mongodb.core.MongoOperations;
import org.springframework.data.mongodb.core.aggregation.Aggregation;
import org.springframework.data.mongodb.core.aggregation.AggregationOperation;
import org.springframework.data.mongodb.core.aggregation.AggregationResults;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.stereotype.Service;

@Service
public class PaymentStatManager extends BaseManager<PaymentStat> {
  
    @Autowired
    private PaymentStatRepository repository;

    @Autowired
    private MongoOperations mongoTemplate;

    @Autowired
    private TariffManager tariffManager;
    
    @Autowired
    private SiteManager siteManager;

    @Autowired
    private CustomerManager customerManager;

    @Autowired
    private SessionReportManager sessionManager;

    
    @Override
    public BaseRepository<PaymentStat> getRepository() {
        return repository;
    }

    
    /**
     * Aggregates the customer's payments with a non-zero amount into one group keyed by
     * customerId, then writes the sum and count into the customer's payment object. It does
     * nothing when the customer or its payment is null. If no matching payment exists, the
     * existing totals are left unchanged rather than reset to zero.
     */
    public void fillCustomerStat(Customer cust) {
        if(cust == null || cust.getPayment() == null) return;

        // Sum and count of the customer's non-zero payments
        List<AggregationOperation> ao = new ArrayList<>();
        ao.add(Aggregation.match(
            new Criteria().andOperator(
                new Criteria("customerId").is(cust.getId()),
                new Criteria("amount").ne(0)
            )
        ));

        ao.add(Aggregation.group("customerId").sum("amount").as("amount").count().as("count"));

        AggregationResults<CustomerStatInfo> list = mongoTemplate.aggregate(Aggregation.newAggregation(ao), "payments", CustomerStatInfo.class);
        Iterator<CustomerStatInfo> it = list.iterator();
        // The match stage limits the pipeline to one customerId, so there is at most one group and
        // only the first row is read.
        if(it.hasNext()) {
            CustomerStatInfo csi = it.next();
            if(csi != null) {
                cust.getPayment().setTotalPaymentAmount(csi.amount);
                cust.getPayment().setTotalPaymentCount(csi.count);
            }
        }
    }

    /**
     * Receives one aggregation row; amount and count match the aliases given in the group stage,
     * so the sum and count map onto them.
     */
    class CustomerStatInfo {
        String customerId;
        double amount;
        int count;
    }
    

    /**
     * Both time bounds are inclusive and compared as epoch milliseconds, so startDate and endDate
     * must not be null; rows come back newest first.
     */
    public Collection<PaymentStat> getCustomerPaymentsReport(String customerId, Date startDate, Date endDate) {
        Criteria criteria = new Criteria().andOperator(
            new Criteria("customerId").is(customerId),
            new Criteria("time").gte(startDate.getTime()),
            new Criteria("time").lte(endDate.getTime())
        );
       
        List<PaymentStat> list = 
            mongoTemplate.find(new Query(criteria).with(Sort.by(Sort.Direction.DESC, "time")), PaymentStat.class);

        // The phone field carries the formatted payment time for display
        for(PaymentStat p: list) {
            updateTariffId(p);
            p.setPhone(DateUtils.dtf(p.getTime()));
        }

        return list;
    }


    /**
     * Replaces tariffId with the tariff name and the matching element name separated by an HTML
     * line break, or "-" when no element number matches. For example, tariff "Day" with element 2
     * named "24h" gives "Day<br>24h". If tariffId is null or the tariff is not found, the value
     * stays as stored.
     */
    private void updateTariffId(PaymentStat p) {
        if(p.getTariffId() != null) {
            Tariff tar = tariffManager.find(p.getTariffId());
            if(tar != null) {
                TariffElement te = null;
                for(TariffElement tt: tar.getTariffElements()) {
                    if(tt.getNumber() == p.getTariffElementId()) {
                        te = tt; break;
                    }
                }

                p.setTariffId(tar.getName() + "<br>" + (te != null ? te.getName() : "-"));
                return;
            }
        }
    }


    /**
     * Lists only payments that have an orderId field, oldest first, across all sites when site is
     * null.
     */
    public Collection<PaymentStat> getPaymentsLogReport(Site site, Date startDate, Date endDate) {

        String site_id = (site == null) ? null : site.getId();
        Query query = new Query(new Criteria().andOperator(
            new Criteria("time").gte(startDate.getTime()),
            new Criteria("time").lte(endDate.getTime())
        ));
        
        if(site_id != null) {
            query.addCriteria(new Criteria("siteId").is(site.getId()));
        }

        query.addCriteria(new Criteria("orderId").exists(true));

        List<PaymentStat> list = 
            mongoTemplate.find(query.with(Sort.by(Sort.Direction.ASC, "time")), PaymentStat.class);

        // Fields are reused for display: phone holds the customer id, customerId the formatted time
        for(PaymentStat p: list) {
            updateTariffId(p);
            p.setPhone(p.getCustomerId());
            p.setCustomerId(DateUtils.dtf(p.getTime()));
        }

        // Maps each customer id to that customer's phone; the lookup runs once per payment, so
        // repeated customers are fetched repeatedly. Customers without phone data get no entry,
        // and the next loop sets their phone to null.
        Map<String,String> cust_phone = new HashMap<>(list.size());

        for(PaymentStat p: list) {
            Customer cust = customerManager.find(p.getPhone());
            if(cust != null && Utils.isData(cust.getPhone())) {
                cust_phone.put(p.getPhone(), cust.getPhone());
            }
        }

        for(PaymentStat p: list) {
            p.setPhone(cust_phone.get(p.getPhone()));
        }

        return list;
    }
    
    /**
     * Groups payments by period when expand_by is "time" and by site when it is "site" or null.
     * Any other value, or any exception (which is logged), yields an empty list. An explicit site
     * overrides filtered_sites, and a null filtered_sites leaves sites unrestricted.
     */
    public Collection<PaymentStatInfo> getPaymentStat(Date startDate, Date endDate, Site site, String expand_by, Collection<String> filtered_sites) {
        try {
            if(expand_by == null) {
                expand_by = "site";
            }

            String site_id = (site == null) ? null : site.getId();

            Query query = new Query(new Criteria().andOperator(
                new Criteria("time").gte(startDate.getTime()),
                new Criteria("time").lte(endDate.getTime())
            ));
            
            if(site_id != null) {
                query.addCriteria(new Criteria("siteId").is(site.getId()));
            } else {
                if(filtered_sites != null) {
                    query.addCriteria(new Criteria("siteId").in(filtered_sites));
                }
            }


            List<PaymentStat> list = 
                mongoTemplate.find(query.with(Sort.by("time")), PaymentStat.class);

            if("time".equals(expand_by)) {
                List<PaymentStatInfo> result = getPeriods(startDate, endDate);
                PaymentStatInfo summ = new PaymentStatInfo(0, "- Все время -");
                // Each payment goes to the first period ending after it
                for(PaymentStat stat: list) {
                    for(PaymentStatInfo info: result) {
                        // Period time is its last second, so the comparison is strict. With hour
                        // periods starting at 0, the first period ends at 3599000, and a payment
                        // at 3599500 lands in the second period. Payments later than the last
                        // period's end are counted nowhere, not even in the total.
                        if(stat.getTime() < info.getTime()) {
                            info.incPurchases();
                            info.incAmount(stat.getAmount());
                            summ.incPurchases();
                            summ.incAmount(stat.getAmount());
                            break;
                        }
                    }
                }
                // The total row is appended after all period rows, so SessionReportManager
                // receives it as the last element.
                result.add(summ);
                sessionManager.fillPaymentStat(startDate, endDate,site_id, expand_by, filtered_sites, result);
                return result;
            } 

            if("site".equals(expand_by)) {
                List<PaymentStatInfo> result = new ArrayList<>();
                PaymentStatInfo summ = new PaymentStatInfo(0, "- Все площадки -");
                // Only sites visible to the current principal are listed, and sites with no
                // payments still get a zero row. Payments whose siteId matches none of the listed
                // sites are left out of the total.
                Collection<Site> site_list = siteManager.findAllFiltered(SecurityUtils.principal());
                for(Site s: site_list) {
                    if(site_id == null || site_id.equals(s.getId())) {
                        PaymentStatInfo asi = new PaymentStatInfo(0, s.getId() + " " + s.getAddress());
                        for(PaymentStat a: list) {
                            if(s.getId().equals(a.getSiteId())) {
                                asi.incPurchases();
                                asi.incAmount(a.getAmount());
                                summ.incPurchases();
                                summ.incAmount(a.getAmount());
                            }
                        }

                        result.add(asi);
                    }

                }
                result.add(summ);
                sessionManager.fillPaymentStat(startDate, endDate,site_id, expand_by, filtered_sites, result);
                return result;
            }

        } catch(Exception e) {
            log.error(e.getMessage(), e);
        }

        return Collections.emptyList();
    }

    /**
     * Splits the range into consecutive periods from startTime until one reaches endTime. Each
     * entry's time is its last second (start + period - 1000), and its label joins the two
     * formatted ends. The range length is whole hours plus one, so 24 hours gives 25. The last
     * period may extend past endTime, and an empty list results when endTime is not after
     * startTime.
     */
    private List<PaymentStatInfo> getPeriods(Date startTime, Date endTime) {
        List<PaymentStatInfo> result = new ArrayList<>();

        // Whole range length in hours, used to pick the period size and formats
        long allPeriod = 1 + (endTime.getTime() - startTime.getTime()) / 1000 / 3600;
        DateUtils.PeriodFormats formats = DateUtils.getPeriodFormats(allPeriod);
        SimpleDateFormat format1 = formats.getFormat1();
        SimpleDateFormat format2 = formats.getFormat2();
        long period = formats.getPeriod();

        long time = startTime.getTime();
        while(endTime.getTime() > time) {
            result.add(new PaymentStatInfo(time + period - 1000, format1.format(new Date(time)) + " - " + format2.format(new Date(time + period - 1000))));

            time += period;
        }

        return result;
    }
    
    /**
     * Both bounds are inclusive epoch milliseconds, and no sort order is applied.
     */
    public Collection<PaymentStat> findByTime(long from, long to) {
        return mongoTemplate.find(new Query(new Criteria("time").gte(from).lte(to)), PaymentStat.class);
    }

    /**
     * Looks the payment up by invoice id and wraps it in a PaymentTransaction, returning null when
     * none exists.
     */
    public PaymentTransaction getByTransactionId(String id) {
        PaymentStat ps = repository.findByInvoiceId(id);
        if(ps != null) {
            return new PaymentTransaction(ps);
        }

        return null;
    }

}
