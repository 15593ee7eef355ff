/*
 * Keeps a cluster-shared Hazelcast map of caller-ID phone entries, keyed by phone number, and
 * lends them to devices identified by MAC address. At startup a background thread waits for the
 * cluster to become ACTIVE. It then loads the configured numbers into the map, guarded by a lock
 * and a counter in "lock_map", so that only the first member to get there does the load. next
 * binds an entry to a MAC, verify records the calling number and counts a confirmation, and get
 * returns an entry only once verify has run. A scheduled task frees bindings older than one
 * minute. Each change to an entry is written back with put so the map holds it.
 */
package com.pelvora.wnam.services;

import com.hazelcast.cluster.ClusterState;
import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.core.IMap;
import com.hazelcast.spring.context.SpringAware;
import com.pelvora.wnam.CallIDPoolItem;
import com.pelvora.wnam.manager.SettingsManager;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
public class CallerIDPoolService {

	private final Logger log = LoggerFactory.getLogger(getClass());

	@Autowired
	private SettingsManager settingsManager;

	@Autowired
	private ScheduledService scheduledService;

	@Qualifier("hazelcastInstance")
	@Autowired
	private HazelcastInstance hazelcastInstance;

	private Map<String, CallIDPoolItem> pool;

	@PostConstruct
	public void init() {
		// Any member that asks for the same map name gets the same shared map.
		pool = hazelcastInstance.getMap("caller_id_pool_map");
		// The wait runs on its own thread so init returns at once. An interrupt is ignored and
		// polling goes on every 3 s until the state is ACTIVE.
		new Thread(() -> {
			while(hazelcastInstance.getCluster().getClusterState() != ClusterState.ACTIVE) {
				try {
					Thread.sleep(3000);
				} catch (InterruptedException e) {}
			}
			executeTask();
		}).start();
		// The expiry task is registered straight away and does not wait for the cluster thread.
		scheduledService.scheduleTask("caller_id_pool_task", new RemoveExpiredTask(), 30, 10);
	}

	private void executeTask() {
		IMap<String, Integer> lockMap = hazelcastInstance.getMap("lock_map");
		// tryLock does not wait: if another member holds the lock, this member skips the load.
		if(lockMap.tryLock("caller_id_pool_update"))
			try {
				Integer count = lockMap.get("caller_id_pool_update");
				// Once any member has stored 1 here, every later run returns early, so the
				// settings are loaded into the pool once for as long as that entry exists.
				if(count != null && count > 0)
					return;
				lockMap.put("caller_id_pool_update", 1);
				updatePool(settingsManager.find().getCallerIdNumbers());
			} finally {
				lockMap.unlock("caller_id_pool_update");
			}
	}

	public String next(String mac, String ip, String site_id) {
		// Selection and binding run under a cluster-wide lock so one free entry goes to one caller.
		IMap<String, Integer> lockMap = hazelcastInstance.getMap("lock_map");
		lockMap.lock("caller_id_pool_next");
		try {
			return nextUnderLock(mac, ip, site_id);
		} finally {
			lockMap.unlock("caller_id_pool_next");
		}
	}

	/**
	 * An entry already bound to this MAC wins, taking the first match in map iteration order.
	 * Otherwise one entry is picked at random from those with ts 0, which are free. For example,
	 * with 4 free entries j is 4, and Math.random()*4 lies in [0,4), which truncates to k in 0..3.
	 * It returns null when nothing is free and nothing is bound to the MAC, and mac must not be
	 * null.
	 */
	private String nextUnderLock(String mac, String ip, String site_id) {
		Vector<CallIDPoolItem> to_offer = new Vector<>();
		// First, try to find phone entry for same MAC
		for(CallIDPoolItem cpi : pool.values()) {
			if(mac.equals(cpi.getMac())) {
				to_offer.add(cpi);
				break;
			}
		}
		// Then try to find not-busy phone entries
		if(to_offer.isEmpty()) {
			for(CallIDPoolItem cpi : pool.values()) {
				if(cpi.getTs() == 0) {
					to_offer.add(cpi);
				}
			}
		}
		int j = to_offer.size();
		if(j == 0) {
			return null;
		}
		int k = (int) (Math.random() * j);
		CallIDPoolItem offered = to_offer.elementAt(k);
		offered.incAttempts();
		offered.setMac(mac);
		offered.setIp(ip);
		offered.setSite_id(site_id);
		// A nonzero ts marks the entry busy. removeExpired clears it 60 s after this time.
		offered.setTs(System.currentTimeMillis());
		pool.put(offered.getPhone(), offered);
		log.debug("Offered phone {} for MAC {}, a={}, c={}, k={}, j={}",
				offered.getPhone(), mac, offered.getAttempts(), offered.getConfirms(), k, j);
		return offered.getPhone();
	}

	/**
	 * It succeeds only for a bound entry that verify has given a calling number; the entry is then
	 * rebound to the new MAC.
	 */
	public CallIDPoolItem get(String called, String mac) {
		CallIDPoolItem cpi = pool.get(called);
		if(cpi != null && cpi.getTs() != 0 && cpi.getCalling_phone() != null) {
			cpi.setMac(mac);
			pool.put(called, cpi);
			return cpi;
		}
		return null;
	}

	/**
	 * The check fails for unknown or free numbers; a bound entry gets the caller stored and its
	 * confirm count raised.
	 */
	public CallIDPoolItem verify(String called, String calling) {
		CallIDPoolItem cpi = pool.get(called);
		if(cpi != null && cpi.getTs() != 0) {
			cpi.setCalling_phone(calling);
			cpi.incConfirms();
			pool.put(called, cpi);
			return cpi;
		}
		return null;
	}

	/**
	 * Synchronises the map with the given list. A null list changes nothing, and an empty list
	 * removes every entry. Numbers that are still listed keep their binding and counters; only new
	 * numbers get a fresh item.
	 */
	public void updatePool(Collection<String> phones) {
		if(phones == null)
			return;
		for(String p : pool.keySet()) {
			if(!phones.contains(p)) {
				pool.remove(p);
			}
		}
		for(String r : phones) {
			if(!pool.containsKey(r)) {
				CallIDPoolItem cpi = new CallIDPoolItem(r);
				pool.put(r, cpi);
			}
		}
	}

	public List<CallIDPoolItem> getCache() {
		return new ArrayList<CallIDPoolItem>(pool.values());
	}

	public void removeExpired() {
		if(scheduledService.isDenyRunTasks())
			return;
		long now = System.currentTimeMillis();
		for(CallIDPoolItem cpi : pool.values()) {
			// Free entries have ts 0, so they always pass this test and are reset and written
			// again on each run. A binding made 61 s ago gives 61000 > 60000 and is cleared.
			if(now - cpi.getTs() > 60 * 1000) {
				cpi.setTs(0);
				cpi.setMac(null);
				cpi.setCalling_phone(null);
				pool.put(cpi.getPhone(), cpi);
			}
		}
	}

	/**
	 * The task is Serializable so the scheduler can take it. The service reference is transient
	 * and is not serialized, so it is supplied through the autowired setter.
	 */
	@SpringAware
	public static class RemoveExpiredTask implements Runnable, Serializable {

		private static final long serialVersionUID = -7524431743679634138L;

		private transient CallerIDPoolService callerIDPoolService;

		@Override
		public void run() {
			callerIDPoolService.removeExpired();
		}

		@Autowired
		public void setCallerIDPoolService(CallerIDPoolService callerIDPoolService) {
			this.callerIDPoolService = callerIDPoolService;
		}
	}
}
