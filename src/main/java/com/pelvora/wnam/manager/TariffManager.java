/*
 * Keeps pending paid-access payment transactions in a distributed Hazelcast map keyed by customer
 * MAC, applies completed payments to customers, and stops sessions whose paid time has run out.
 * performTransaction writes a PAYMENT service log, updates the customer's PaymentData and limits,
 * marks the active session paid and records a PaymentStat. Short payments stay in the map with an
 * expire time. A scheduled ClearTransactionsTask calls clearTransactions, which stops the active
 * session of each expired entry and drops it from the map. init must run before any lookup,
 * because every map method uses the unprocessed field it sets.
 */
package com.pelvora.wnam.manager;

import com.hazelcast.config.EvictionConfig;
import com.hazelcast.config.EvictionPolicy;
import com.hazelcast.config.InMemoryFormat;
import com.hazelcast.config.MapConfig;
import com.hazelcast.config.MapIndexConfig;
import com.hazelcast.config.NearCacheConfig;
import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.core.IMap;
import com.hazelcast.query.Predicates;
import com.hazelcast.spring.context.SpringAware;
import com.pelvora.wnam.CmdServiceLog;
import com.pelvora.wnam.Customer;
import com.pelvora.wnam.PaymentStat;
import com.pelvora.wnam.Session;
import com.pelvora.wnam.documents.PaymentData;
import com.pelvora.wnam.documents.paidaccess.PaymentTransaction;
import com.pelvora.wnam.documents.paidaccess.Tariff;
import com.pelvora.wnam.documents.paidaccess.TariffElement;
import com.pelvora.wnam.manager.sessions.SessionManager;
import com.pelvora.wnam.repository.TariffRepository;
import com.pelvora.wnam.services.ScheduledService;
import com.pelvora.wnam.utils.DateUtils;
import com.pelvora.wnam.utils.Utils;

import java.io.Serializable;
import java.util.Collection;
import java.util.Date;
import java.util.Properties;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

@Service
public class TariffManager extends BaseManager<Tariff> {

    @Autowired
    private TariffRepository repository;
    @Autowired
    private CustomerManager customerManager;
    @Autowired
    private PaymentStatManager paymentStatManager;
    @Autowired
    private CmdServiceLogManager cmdServiceLogManager;
    @Autowired
    private SessionManager sessionManager;
    
    @Autowired
    private com.hazelcast.config.Config config;
    @Qualifier("hazelcastInstance")
    @Autowired
    private HazelcastInstance hazelcastInstance;
    @Autowired
    private ScheduledService scheduledService;
    
    /**
     * Shared cluster-wide map of transactions keyed by customer MAC; set once in init.
     */
    private IMap<String, PaymentTransaction> unprocessed;

    @PostConstruct
    void init() {
        // The cache is created before the task is scheduled, so the task never runs against a map
        // whose settings are not yet registered.
        this.unprocessed = createCache();
        scheduledService.scheduleTask("clear_payment_transaction_task", new ClearTransactionsTask(), 10, 10);
	}
    
	private IMap<String, PaymentTransaction> createCache() {
        // The map settings are added to the Hazelcast Config before the map is requested by the
        // same name.
        configureMap(config);
        return hazelcastInstance.getMap("unprocessed_payment_transaction_map");
	}

    private void configureMap(com.hazelcast.config.Config cfg) {
        // Near-cache entries are evicted least-recently-used once a member holds 100 of them.
        EvictionConfig evictionConfig = new EvictionConfig()
                .setEvictionPolicy(EvictionPolicy.LRU)
                .setMaximumSizePolicy(EvictionConfig.MaxSizePolicy.ENTRY_COUNT)
                .setSize(100);
        NearCacheConfig nearCacheConfig = new NearCacheConfig()
                .setInMemoryFormat(InMemoryFormat.OBJECT)
                .setEvictionConfig(evictionConfig);

        MapConfig mapConfig = new MapConfig("unprocessed_payment_transaction_map")
                .setInMemoryFormat(InMemoryFormat.OBJECT)
                .setNearCacheConfig(nearCacheConfig);

        // Unordered indexes on the fields that getByTransactionId and clearTransactions filter on.
        mapConfig.addMapIndexConfig(new MapIndexConfig("transactionId", false));
        mapConfig.addMapIndexConfig(new MapIndexConfig("expire", false));
        cfg.addMapConfig(mapConfig);
    }

    @Override
    public TariffRepository getRepository() {
	return repository;
    }

    /**
     * Keyed by customer number, which performTransaction and clearTransactions treat as the MAC,
     * so a second transaction for the same customer replaces the first.
     */
    public void addTransaction(String customerNumber, PaymentTransaction tr) {
	unprocessed.put(customerNumber, tr);
    }
    
    public PaymentTransaction getByCustomer(String mac) {
	return unprocessed.get(mac);
    }
    
    /**
     * Looks in the pending map first; if no entry has this transactionId, the result comes from
     * the stored payment statistics instead, which may also find nothing.
     */
    public PaymentTransaction getByTransactionId(String id) {
	Collection<PaymentTransaction> transactions = unprocessed.values(Predicates.equal("transactionId", id));
	if (!transactions.isEmpty())
	    return transactions.iterator().next();

	return paymentStatManager.getByTransactionId(id);
    }

    /** Payme transactions still kept here that were created within from..to. */
    public Collection<PaymentTransaction> findCreated(long from, long to) {
	return unprocessed.values(Predicates.between("createTime", from, to));
    }

    public void removeTransaction(String customerNumber) {
	unprocessed.remove(customerNumber);
    }

    /**
     * Applies a paid transaction; the tariff and a customer with the transaction's MAC must exist,
     * since both are dereferenced without checks.
     */
    public void performTransaction(PaymentTransaction trans) {
	Tariff tar = find(trans.getTariffId());
	String amount = trans.getAmount() + "";
	long now = System.currentTimeMillis(); 
	// Period is in hours, e.g. period 3 gives now + 3*3600000 = now + 10800000 ms.
	long paidUntil = trans.getPeriod() * 60*60*1000L + now; 
	Properties paylog = new Properties();
	paylog.put("MAC", trans.getMac());
	paylog.put("Phone", trans.getPhone());
	paylog.put("Site", trans.getSite());
	paylog.put("InvoiceId", trans.getTransactionId());
	paylog.put("OrderNumber", trans.getOrderId());
	paylog.put("Until", DateUtils.getYandexDateTimeFormat().format(new Date(paidUntil)));
	paylog.put("Amount", amount);
	cmdServiceLogManager.create(new CmdServiceLog("PAYMENT", paylog));
	log.debug("Transaction customerNumber="+trans.getMac()+", amount="+amount+", payment ID="+trans.getTransactionId()+" for tariff '"+tar.getName() + "' until "+paidUntil+" (+ "+trans.getPeriod()+" hours)");
	// Payments of 12 hours or less stay in the map with their end time, so clearTransactions later
	// stops the session; longer ones are removed and are not expired here.
	if (trans.getPeriod() <= 12) {
	    trans.setExpire(paidUntil);
	    unprocessed.put(trans.getMac(), trans);
	} else {
	    unprocessed.remove(trans.getMac());
    }
	Customer cust = customerManager.findByMac(trans.getMac());
	// Resets the failed-payment counter after a successful payment.
	cust.setPaymentAttempt(0);
	Session sess = sessionManager.findActiveByMac(cust.getMac()); // find active session for customer
	if (sess != null) {
	    sess.setPaid(true);
	    sessionManager.update(sess);
	}
	PaymentData pd = cust.getPayment(); 
	// A customer with no earlier payment gets a fresh PaymentData.
	if (pd == null)
	    pd = new PaymentData();
	pd.setLastPaymentAmount(Utils.parseDouble(amount));
	pd.setLastPaymentInvoice(trans.getTransactionId());
	pd.setLastPaymentOrder(trans.getOrderId());
	pd.setLastPaymentTime(now);
	pd.setPaidUntil(paidUntil);
	// Only the element whose number equals the transaction's tariffElementId applies. A zero limit
	// leaves the customer's current value, and volume limits add to the existing totals, so two
	// purchases of 500 give 1000.
	for (TariffElement tt : tar.getTariffElements()) {
	    if (tt.getNumber() == trans.getTariffElementId()) {
		if (tt.getSpeedLimitRx() != 0)
		    cust.setSpeedLimitRx(tt.getSpeedLimitRx());
		if (tt.getSpeedLimitTx() != 0)
		    cust.setSpeedLimitTx(tt.getSpeedLimitTx());
		if (tt.getSessionLengthLimit() != 0)
		    cust.setSessLength(tt.getSessionLengthLimit());
		if (tt.getVolumeLimitRx() != 0)
		    pd.setVolumeLimitRx(tt.getVolumeLimitRx()+ pd.getVolumeLimitRx());
		if (tt.getVolumeLimitTx() != 0)
		    pd.setVolumeLimitTx(tt.getVolumeLimitTx() + pd.getVolumeLimitTx());
	    }
	}
	pd.setPaidAtSite(trans.getSite());
	pd.setTariffElementId(trans.getTariffElementId());
	pd.setTariffId(trans.getTariffId());
	pd.setShowAdv(tar.isVipShowAdv());
	cust.setPayment(pd);
	customerManager.update(cust);
	PaymentStat ps = new PaymentStat();
	ps.setAmount(Utils.parseDouble(amount));
	ps.setCustomerId(cust.getId());
	ps.setInvoiceId(trans.getTransactionId());
	ps.setOrderId(trans.getOrderId());
	ps.setPhone(cust.getPhone());
	ps.setSiteId(trans.getSite());
	ps.setTariffElementId(trans.getTariffElementId());
	ps.setTariffId(trans.getTariffId());
	ps.setTime(now);
	paymentStatManager.update(ps);
    }
    
    /**
     * Runs on each tick of ClearTransactionsTask and does nothing while ScheduledService denies
     * tasks.
     */
    public void clearTransactions() {
	if (scheduledService.isDenyRunTasks())
		return;
		
    Logger log = LoggerFactory.getLogger(ClearTransactionsTask.class);
	long now = System.currentTimeMillis();
	IMap<String, PaymentTransaction> unprocessed = hazelcastInstance.getMap("unprocessed_payment_transaction_map");
	int i = 0;
	// Selects entries whose expire is before now; entries removed by performTransaction are not in
	// the map and are never seen here.
	for (PaymentTransaction pt : unprocessed.values(Predicates.lessThan("expire", now))) {
	    Session s = sessionManager.findActiveByMac(pt.getMac());
	    if (s != null)
		i = sessionManager.stopSession("-", s, false);
	    log.debug("clearUnprocessed MAC="+pt.getMac()+", result=" + i+", t="+pt.getExpire()+", now="+now);
	    // The entry is removed whether or not an active session was found.
	    unprocessed.remove(pt.getMac());
	}
    }
    
    /**
     * Hazelcast injects the Spring bean into this task after deserialization; the field is
     * transient, so it is never serialized with the task.
     */
    @SpringAware
    public static class ClearTransactionsTask implements Runnable, Serializable {
        
        private static final long serialVersionUID = 6238255972879083323L;

        private transient TariffManager tariffManager;
        
        @Override
        public void run() {
            tariffManager.clearTransactions();
        }
        
        @Autowired
        public void setTariffManager(TariffManager tariffManager) {
            this.tariffManager = tariffManager;
        }
    }
}
