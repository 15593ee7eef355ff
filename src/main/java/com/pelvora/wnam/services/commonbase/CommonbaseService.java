/*
 * Keeps local customers in step with a remote customer base over HTTP. findCustomer looks a MAC up
 * through a Hazelcast map that caches both hits and misses. postCustomer sends one customer and
 * stores the remote import result on it. postAllCustomers pages through customers not yet exported
 * and posts each page to the batch endpoint. init must run before any of these: it builds both
 * HTTP templates, loads settings, creates the cache and schedules SyncCustomersTask, whose run
 * calls syncCustomers, which starts postAllCustomers only during the configured minute of the day.
 */
package com.pelvora.wnam.services.commonbase;

import com.hazelcast.config.Config;
import com.hazelcast.config.EvictionPolicy;
import com.hazelcast.config.MapConfig;
import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.spring.context.SpringAware;
import com.pelvora.wnam.CommonbaseSettings;
import com.pelvora.wnam.Customer;
import com.pelvora.wnam.documents.CustomerLogEvent;
import com.pelvora.wnam.exceptions.WnamException;
import com.pelvora.wnam.manager.AppParameterManager;
import com.pelvora.wnam.manager.CommonbaseInfoManager;
import com.pelvora.wnam.manager.CustomerManager;
import com.pelvora.wnam.manager.SettingsManager;
import com.pelvora.wnam.services.ScheduledService;

import java.io.Serializable;
import java.util.Calendar;
import java.util.Map;

import javax.annotation.PostConstruct;

import org.apache.http.impl.client.HttpClientBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Sort;
import org.springframework.http.client.HttpComponentsClientHttpRequestFactory;
import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;
import org.springframework.web.client.HttpClientErrorException;
import org.springframework.web.client.RestTemplate;

@Service
public class CommonbaseService {

	/**
	 * Batch size for postAllCustomers; a page with fewer records than this ends the paging loop.
	 */
	private static final int PAGE_SIZE = 1000;

	private Logger log = LoggerFactory.getLogger(getClass());

	@Autowired
	private SettingsManager settingsManager;

	@Autowired
	private CustomerManager customerManager;

	@Autowired
	private CommonbaseInfoManager commonbaseInfomanager;

	@Autowired
	private AppParameterManager env;

	@Autowired
	private Config config;

	@Autowired
	@Qualifier("hazelcastInstance")
	private HazelcastInstance hazelcastInstance;

	@Autowired
	private ScheduledService scheduledService;

	private RestTemplate restTemplate;

	private RestTemplate batchRestTemplate;

	private CommonbaseSettings settings;

	/**
	 * Hazelcast map keyed by MAC; besides real customers it holds marker customers with balance
	 * -1.0 for MACs the remote side did not return.
	 */
	private Map<String, Customer> cache;

	@PostConstruct
	void init() throws Exception {
		// If commonbase_timeout cannot be parsed, the exception is swallowed and this 1000 ms
		// value is kept.
		int timeout = 1000;
		try {
			timeout = Integer.parseInt(env.getProperty("commonbase_timeout", "1000"));
		} catch (Exception e) {
		}
		restTemplate = createHttpsRestTemplate(timeout);
		// Passing -1 makes createHttpsRestTemplate skip both timeouts, so batch posts run with the
		// request factory defaults instead of the short lookup timeout.
		batchRestTemplate = createHttpsRestTemplate(-1);
		settings = settingsManager.find().getCommonbaseSettings();
		createCache();
		scheduledService.scheduleTask("common_customers_sync_task", new SyncCustomersTask(), 180, 60);
	}

	private void createCache() {
		// The config is added under the same name the map is fetched by, so entries, including
		// miss markers, are evicted LRU and expire after 3600 seconds.
		MapConfig conf = new MapConfig("common_customers_map")
				.setEvictionPolicy(EvictionPolicy.LRU).setTimeToLiveSeconds(3600);
		config.addMapConfig(conf);
		cache = hazelcastInstance.getMap("common_customers_map");
	}

	public Customer findCustomer(String mac) {
		if (settings == null) {
			return null;
		}
		// Lookups happen only when online requests are explicitly true; null counts as off.
		if (settings.getOnlineRequests() == null || !settings.getOnlineRequests()) {
			return null;
		}
		Customer customer = cache.get(mac);
		if (customer == null) {
			// Exceptions from this call, such as a timeout, reach the caller and nothing is cached
			// for the MAC.
			customer = restTemplate.getForObject(settings.getUrl() + "?key=" + settings.getKey() + "&mac=" + mac,
					Customer.class);
			// Counts every remote lookup, flagged by whether a customer came back.
			commonbaseInfomanager.incRequests(customer != null);
			if (customer == null) {
				// negative-cache marker for unknown MACs
				customer = new Customer();
				customer.setMac(mac);
				customer.setBalance(-1.0);
			} else {
				customer.addLogEntry(CustomerLogEvent.CustomerLogEventType.IMPORT, null, customer.getRemotesystem());
			}
			cache.put(mac, customer);
		}
		// A cached marker and a fresh miss both end here, so an unknown MAC costs one remote call
		// and then returns null from the cache until the entry expires or flushCache runs.
		if (customer.getBalance() == -1.0) {
			return null;
		}
		return customer;
	}

	public long getCacheSize() {
		return cache.size();
	}

	public void flushCache() {
		cache.clear();
	}

	public void postCustomer(Customer customer) {
		// Reads settings fresh from SettingsManager rather than the field that updateSettings
		// replaces.
		CommonbaseSettings settings = settingsManager.find().getCommonbaseSettings();
		if (settings == null) {
			log.error("Commonbase settings are not defined");
			return;
		}
		ImportedData data = restTemplate.postForObject(settings.getUrl() + "?key=" + settings.getKey(), customer,
				ImportedData.class);
		// A null response leaves the customer unchanged and unsaved.
		if (data != null) {
			customer.setImported(data.getImported());
			customer.setRemotesystem(data.getRemotesystem());
			customerManager.update(customer);
		}
	}

	public void postAllCustomers() throws WnamException {
		CommonbaseSettings settings = settingsManager.find().getCommonbaseSettings();
		if (settings == null) {
			log.error("Commonbase settings are not defined");
			throw new WnamException("Commonbase settings are not defined");
		}
		log.info("Start syncronizing customers database...");
		Page<Customer> page;
		int pageIdx = 0;
		int count = 0;
		int exported = 0;
		try {
			do {
				// Pages are ordered by _id ascending. Example with 2500 pending customers: pages
				// of 1000, 1000 and 500 are posted and the 500 page stops the loop; with exactly
				// 1000, one more empty page is fetched and nothing is posted for it.
				PageRequest pageable = PageRequest.of(pageIdx++, PAGE_SIZE, Sort.Direction.ASC, "_id");
				page = customerManager.findNotExported(pageable);
				// count tallies records sent, while exported sums what the remote side reports as
				// imported.
				count += page.getNumberOfElements();
				if (page.getNumberOfElements() > 0) {
					UpdateData updateData = batchRestTemplate.postForObject(settings.getUrl() + "/batch?key="
							+ settings.getKey(), page.getContent(), UpdateData.class);
					if (updateData != null) {
						exported += updateData.getImported();
					}
				}
			} while (page.getNumberOfElements() == PAGE_SIZE);
			commonbaseInfomanager.updateSync(true, exported);
		} catch (Exception e) {
			String error;
			// For 4xx responses the server's body is appended, so the logged and thrown message
			// carries its reason.
			if (e instanceof HttpClientErrorException) {
				error = e.toString() + ". " + ((HttpClientErrorException) e).getResponseBodyAsString();
			} else {
				error = e.toString();
			}
			log.error(error);
			// Records the failure with the number exported by pages that succeeded before the
			// error.
			commonbaseInfomanager.updateSync(false, exported);
			throw new WnamException(error);
		}
		log.info("Finish syncronizing customers database. Sent {} records, exported {}", count, exported);
	}

	public void syncCustomers() {
		if (scheduledService.isDenyRunTasks()) {
			return;
		}
		CommonbaseSettings settings = settingsManager.find().getCommonbaseSettings();
		if (settings == null || StringUtils.isEmpty(settings.getSyncTime())
				|| StringUtils.isEmpty(settings.getUrl())) {
			return;
		}
		// Sync time is expected as "HH:MM"; any text that splits into other than two parts is
		// rejected.
		String[] parts = settings.getSyncTime().split(":");
		if (parts.length != 2) {
			log.error("Invalid sync time");
			return;
		}
		try {
			int hour = Integer.parseInt(parts[0]);
			int minute = Integer.parseInt(parts[1]);
			// Only hour and minute are replaced, so seconds and milliseconds stay at now and
			// elapsed is whole minutes since the target times 60000 plus a few ms. Example: target
			// 03:15, now 03:15:42 gives about 0 and posts; at 03:16:05 it gives about 60000 and
			// does not.
			Calendar calendar = Calendar.getInstance();
			calendar.set(Calendar.HOUR_OF_DAY, hour);
			calendar.set(Calendar.MINUTE, minute);
			long elapsed = System.currentTimeMillis() - calendar.getTimeInMillis();
			if (elapsed >= 0 && elapsed < 60000) {
				postAllCustomers();
			}
		} catch (Exception e) {
			// WnamException from postAllCustomers also lands here and is logged with this same
			// message.
			log.error("Failed to parse sync time " + e.toString());
		}
	}

	private HttpClientBuilder createClientBuilder() throws Exception {
		HttpClientBuilder client = HttpClientBuilder.create();
		return client;
	}

	private RestTemplate createHttpsRestTemplate(int timeout) throws Exception {
		RestTemplate template = new RestTemplate();
		HttpClientBuilder client = createClientBuilder();
		HttpComponentsClientHttpRequestFactory factory = new HttpComponentsClientHttpRequestFactory();
		factory.setHttpClient(client.build());
		// A negative timeout leaves connect and read timeouts at the factory defaults.
		if (timeout >= 0) {
			factory.setConnectTimeout(timeout);
			factory.setReadTimeout(timeout);
		}
		template.setRequestFactory(factory);
		return template;
	}

	public void updateSettings(CommonbaseSettings commonbaseSettings) {
		// Replaces the settings used by findCustomer; postCustomer, postAllCustomers and
		// syncCustomers read SettingsManager directly instead.
		this.settings = commonbaseSettings;
	}

	@SpringAware
	static class SyncCustomersTask implements Runnable, Serializable {

		private static final long serialVersionUID = -7856816370135708147L;

		private transient CommonbaseService commonbaseService;

		@Autowired
		public void setCommonbaseService(CommonbaseService commonbaseService) {
			this.commonbaseService = commonbaseService;
		}

		@Override
		public void run() {
			commonbaseService.syncCustomers();
		}

	}

}
