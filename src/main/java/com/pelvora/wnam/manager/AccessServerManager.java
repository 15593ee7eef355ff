/*
 * Manages AccessServer records through a Hazelcast map loaded and stored via the repository, plus
 * a per-server RADIUS counter map and a MongoDB collection of last-reachable times. createCache
 * sets a near cache, indexes on ip, realIp and bclient, and a map store, so the finders query the
 * map with predicates rather than MongoDB. Counters are incremented by an entry processor on keys
 * that all share one partition, and each increment also saves a fresh reachable time. remove
 * clears all three stores for an id.
 */
package com.pelvora.wnam.manager;

import com.hazelcast.config.CacheDeserializedValues;
import com.hazelcast.config.EvictionConfig;
import com.hazelcast.config.EvictionPolicy;
import com.hazelcast.config.InMemoryFormat;
import com.hazelcast.config.MapConfig;
import com.hazelcast.config.MapIndexConfig;
import com.hazelcast.config.NearCacheConfig;
import com.hazelcast.core.IMap;
import com.hazelcast.core.PartitionAware;
import com.hazelcast.map.EntryBackupProcessor;
import com.hazelcast.map.EntryProcessor;
import com.hazelcast.query.Predicate;
import com.hazelcast.query.Predicates;
import com.pelvora.wnam.AccessServer;
import com.pelvora.wnam.documents.AccessServerReachable;
import com.pelvora.wnam.exceptions.DependException;
import com.pelvora.wnam.repository.AccessServerRepository;
import com.pelvora.wnam.repository.BaseRepository;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.MongoOperations;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;

@Service
public class AccessServerManager extends HzCachedManager<AccessServer> {

	@Autowired
	private AccessServerRepository accessServerRepository;
	@Autowired
	private MongoOperations mongoOperations;

	private IMap<AccessServerKey, Integer> radiusCounter;

	@Override
	public BaseRepository<AccessServer> getRepository() {
		return accessServerRepository;
	}

	@Override
	public void init() {
		super.init();

		// Gives the counter map one asynchronous backup and no synchronous backup, so increments
		// do not wait for backup acknowledgement.
		config.getMapConfig("access_server_radius_counter_map").setAsyncBackupCount(1).setBackupCount(0);
		radiusCounter = hazelcastInstance.getMap("access_server_radius_counter_map");
		// Seeds the reachable collection only when it is empty, copying each server's
		// lastReachable, so later starts keep existing times.
		long count = mongoOperations.count(new Query(), AccessServerReachable.class);
		if (count == 0) {
			for (AccessServer as : mongoOperations.find(new Query(), AccessServer.class)) {
				mongoOperations.save(new AccessServerReachable(as.getId(), as.getLastReachable()));
			}
		}
	}

	@Override
	public void remove(String id) throws DependException {
		// Base removal runs first, so a DependException leaves the reachable record and counter
		// untouched.
		super.remove(id);
		mongoOperations.remove(new Query(Criteria.where("_id").is(id)), AccessServerReachable.class);
		radiusCounter.remove(new AccessServerKey(id));
	}

	public List<AccessServer> findByClients(Set<String> bclients) {
		final String[] arr = bclients.toArray(new String[bclients.size()]);
		// Matches servers whose bclient equals any given value, using the bclient index.
		return new ArrayList<>(findAll(Predicates.in("bclient", arr)));
	}

	public Collection<AccessServer> findAll(Predicate<?, ?> p) {
		return ((IMap<String, AccessServer>) getCache()).values(p);
	}

	public AccessServer findByIp(String ip) {
		if (StringUtils.isEmpty(ip)) {
			return null;
		}
		// If several servers share an ip, whichever the map yields first is returned.
		return findAll(Predicates.equal("ip", ip)).stream().findFirst().orElse(null);
	}

	public AccessServer findByRealIp(String ip) {
		if (StringUtils.isEmpty(ip)) {
			return null;
		}
		return findAll(Predicates.equal("realIp", ip)).stream().findFirst().orElse(null);
	}

	public int getEnabledCount() {
		int i = 0;
		for (AccessServer s : findAll()) {
			if (s.isEnabled()) {
				i++;
			}
		}
		return i;
	}

	public void setEnabledCount(int enabledCount) {
		List<AccessServer> list = new ArrayList<>(findAll());
		// Sorted by id descending, so the highest ids stay enabled and the rest beyond the limit
		// are disabled. Example: enabled ids a to e with limit 3 keeps e, d and c and disables b
		// and a.
		list.sort((o1, o2) -> o2.getId().compareTo(o1.getId()));
		int c = 0;
		for (AccessServer s : list) {
			if (s.isEnabled()) {
				if (++c > enabledCount) {
					s.setEnabled(false);
					update(s);
				}
			}
		}
	}

	public void updateBClient(String id, String bclient) {
		AccessServer as = find(id);
		// Writes only when the value changes; Objects.equals treats two nulls as equal.
		if (as != null && !Objects.equals(bclient, as.getBclient())) {
			as.setBclient(bclient);
			update(as);
		}
	}

	public long getRadiusCounter(String asId) {
		Integer count = radiusCounter.get(new AccessServerKey(asId));
		// A server that was never counted reads as 0.
		return count != null ? count : 0;
	}

	public void incRadiusCounter(String asId) {
		// The processor runs on the key's owner, so concurrent increments from several members are
		// applied one at a time without lost updates.
		radiusCounter.submitToKey(new AccessServerKey(asId), new RadiusEntry());
		updateLastReachable(asId);
	}

	public void updateLastReachable(String asId) {
		// Each call stores the current time in milliseconds for the server.
		mongoOperations.save(new AccessServerReachable(asId, System.currentTimeMillis()));
	}

	public List<AccessServerReachable> getLastReachable() {
		return mongoOperations.find(new Query(), AccessServerReachable.class);
	}

	public Map<String, Integer> getLastReachableMin() {
		List<AccessServerReachable> list = mongoOperations.find(new Query(), AccessServerReachable.class);
		Map<String, Integer> map = new HashMap<>();
		for (AccessServerReachable a : list) {
			// Maps each server id to its getLastReachableMin value; a repeated id keeps the last
			// one.
			map.put(a.getId(), a.getLastReachableMin());
		}
		return map;
	}

	@Override
	protected Map<String, AccessServer> createCache() {
		configureAccessServerMap(config);
		return hazelcastInstance.getMap("access_server_map");
	}

	private void configureAccessServerMap(com.hazelcast.config.Config cfg) {
		// The near cache holds up to 5000 entries as objects and evicts the least recently used
		// past that.
		EvictionConfig evictionConfig = new EvictionConfig()
				.setEvictionPolicy(EvictionPolicy.LRU)
				.setMaximumSizePolicy(EvictionConfig.MaxSizePolicy.ENTRY_COUNT)
				.setSize(5000);

		NearCacheConfig nearCacheConfig = new NearCacheConfig()
				.setInMemoryFormat(InMemoryFormat.OBJECT)
				.setEvictionConfig(evictionConfig);

		// Gets may read local backup copies. INDEX_ONLY keeps deserialized values cached only for
		// indexed queries, which the finders' predicates use.
		MapConfig asConf = cfg.getMapConfig("access_server_map")
				.setReadBackupData(true)
				.setNearCacheConfig(nearCacheConfig)
				.addMapIndexConfig(new MapIndexConfig("ip", false))
				.addMapIndexConfig(new MapIndexConfig("realIp", false))
				.addMapIndexConfig(new MapIndexConfig("bclient", false))
				.setCacheDeserializedValues(CacheDeserializedValues.INDEX_ONLY);

		// The map store loads and persists entries through the repository.
		asConf.getMapStoreConfig()
				.setEnabled(true)
				.setImplementation(new BaseCacheStore<>(accessServerRepository));
	}

	@Override
	protected void put(AccessServer t) {
		((IMap<String, AccessServer>) getCache()).set(t.getId(), t);
	}

	private static class RadiusEntry implements EntryProcessor<AccessServerKey, Integer>,
			EntryBackupProcessor<AccessServerKey, Integer> {
		@Override
		public Object process(Map.Entry<AccessServerKey, Integer> entry) {
			Integer v = entry.getValue();
			// An absent entry starts at 1 and existing values gain 1; returning null sends nothing
			// back to the caller.
			entry.setValue(v == null ? 1 : v + 1);
			return null;
		}

		@Override
		public void processBackup(Map.Entry<AccessServerKey, Integer> entry) {
			process(entry);
		}

		@Override
		public EntryBackupProcessor<AccessServerKey, Integer> getBackupProcessor() {
			// The backup copies apply the same increment.
			return this;
		}
	}


	/**
	 * Every key reports the same partition key, so all servers' counters are stored on one
	 * partition and handled by one owner member.
	 */
	private static class AccessServerKey implements Serializable, PartitionAware<String> {
		/* Единый partition для всех счетчиков AccessServer'ов. */
		private static final String partitionKey = "as_key";

		private static final long serialVersionUID = -1618237911795215892L;

		private final String asId;

		public AccessServerKey(String asId) {
			this.asId = asId;
		}

		public String getAsId() {
			return asId;
		}

		@Override
		public String getPartitionKey() {
			return partitionKey;
		}

		@Override
		public String toString() {
			return asId;
		}

	}

}
