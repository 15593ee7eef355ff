/*
 * Keeps pending SMS requests in a Hazelcast replicated map named sms_map, keyed by phone number.
 * Each entry expires after a timeout read from connection_cache_timeout, 300 seconds by default.
 * init runs after injection, reads the timeout and obtains the map, so smsq stays null until then.
 * put, get and remove work by phone, while the find methods scan every value for a matching MAC or
 * IP.
 */
package com.pelvora.wnam.services.sms;

import com.hazelcast.config.Config;
import com.hazelcast.config.ReplicatedMapConfig;
import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.core.ReplicatedMap;
import com.pelvora.wnam.SmsRequestItem;
import com.pelvora.wnam.manager.AppParameterManager;
import com.pelvora.wnam.utils.Utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;

@Component
public class SmsQCache {

	@Autowired
	private AppParameterManager environment;

	/**
	 * Entry lifetime in seconds, applied to each entry in put.
	 */
	private int cacheTimeout;

	@Autowired
	private Config config;

	@Autowired
	@Qualifier("hazelcastInstance")
	private HazelcastInstance hazelcastInstance;

	private ReplicatedMap<String, SmsRequestItem> smsq;

	@PostConstruct
	public void init() {
		cacheTimeout = Utils.parseInt(environment.getProperty("connection_cache_timeout", "300"));
		createCache();
	}

	private void createCache() {
		final ReplicatedMapConfig mapConfig = config.getReplicatedMapConfig("sms_map");
		mapConfig.setAsyncFillup(true);
		this.smsq = hazelcastInstance.getReplicatedMap("sms_map");
    }

	public int getCacheTimeout() {
		return cacheTimeout;
	}

	public Collection<SmsRequestItem> findAllByMac(final String mac) {
		// A null or empty MAC returns an empty list, so items whose MAC is empty are never
		// matched.
		if (StringUtils.isEmpty(mac)) {
			return Collections.emptyList();
		}
		// Linear scan over all values, so cost grows with the map size; the result is a new list,
		// empty when nothing matches.
		return smsq.values().stream().filter(s -> mac.equals(s.getMac())).collect(Collectors.toList());
	}

	public SmsRequestItem findByMac(final String mac) {
		if (StringUtils.isEmpty(mac)) {
			return null;
		}
		// Null for empty input or no match; when several entries share the MAC, which one is
		// returned depends on the map's iteration order.
		return smsq.values().stream().filter(s -> mac.equals(s.getMac())).findFirst().orElse(null);
	}

	public SmsRequestItem findByIp(final String ip) {
		if (StringUtils.isEmpty(ip)) {
			return null;
		}
		return smsq.values().stream().filter(s -> ip.equals(s.getIp())).findFirst().orElse(null);
	}

	public void put(final String phone, final SmsRequestItem item) {
		// Stores the item with a lifetime of cacheTimeout seconds (300 by default); a later put
		// under the same phone replaces the earlier item.
		smsq.put(phone, item, cacheTimeout, TimeUnit.SECONDS);
    }
	
    public SmsRequestItem get(final String phone) {
        return smsq.get(phone);
    }

    public void remove(final String phone) {
		smsq.remove(phone);
	}

	public List<SmsRequestItem> getCache() {
		// Copies the current values into a new list, so changes to the result do not touch the
		// map.
		return new ArrayList<>(smsq.values());
    }
}
