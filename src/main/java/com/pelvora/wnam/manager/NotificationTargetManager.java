/*
 * Chooses which notification targets receive a given notification, reading the targets from a
 * Hazelcast map configured with a near cache and a map store over the repository. Targets are
 * first filtered by notification type, then by site when the notification has one. createCache
 * registers the map's configuration before fetching the map, and put stores entries with IMap.set.
 */
package com.pelvora.wnam.manager;

import com.hazelcast.config.EvictionConfig;
import com.hazelcast.config.EvictionPolicy;
import com.hazelcast.config.InMemoryFormat;
import com.hazelcast.config.MapConfig;
import com.hazelcast.config.NearCacheConfig;
import com.hazelcast.core.IMap;
import com.pelvora.wnam.documents.Notification;
import com.pelvora.wnam.documents.NotificationTarget;
import com.pelvora.wnam.documents.NotificationType;
import com.pelvora.wnam.repository.NotificationTargetRepository;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class NotificationTargetManager extends HzCachedManager<NotificationTarget> {

    @Autowired
    private NotificationTargetRepository repository;

    @Override
    public NotificationTargetRepository getRepository() {
        return repository;
    }

    /**
     * Linear scan of every cached target; a target is kept when its type collection contains the
     * given type.
     */
    private Collection<NotificationTarget> findByType(NotificationType type) {
        List<NotificationTarget> list = new ArrayList<>();
        for (NotificationTarget nt : findAll()) {
            if (nt.getTypes().contains(type)) list.add(nt);
        }
        return list;
    }

    public Collection<NotificationTarget> getNotificationTargets(Notification n) {
        Collection<NotificationTarget> ntList = findByType(n.getType());
        // A notification without a site goes to every target of its type. With a site, a target
        // qualifies when allSites is true (null counts as false) or its site list contains that
        // site id.
        if (n.getSiteId() == null) {
            return ntList;
        } else {
            List<NotificationTarget> result = new ArrayList<>();
            for (NotificationTarget nt : ntList) {
                if ((nt.getAllSites() != null && nt.getAllSites())
                        || (nt.getSites() != null && nt.getSites().contains(n.getSiteId()))) {
                    result.add(nt);
                }
            }
            return result;
        }
    }

    /**
     * The configuration is added before getMap, and both use the name notification_target_map so
     * the fetched map picks up that configuration.
     */
    @Override
    protected Map<String, NotificationTarget> createCache() {
        configureNotificationTargetMap(config);
        return hazelcastInstance.getMap("notification_target_map");
    }

    private void configureNotificationTargetMap(com.hazelcast.config.Config cfg) {
        // The near cache keeps up to 10000 entries as objects and evicts the least recently used
        // beyond that.
        EvictionConfig evictionConfig = new EvictionConfig().
                setEvictionPolicy(EvictionPolicy.LRU).
                setMaximumSizePolicy(EvictionConfig.MaxSizePolicy.ENTRY_COUNT).
                setSize(10000);
        NearCacheConfig nearCacheConfig = new NearCacheConfig().setInMemoryFormat(InMemoryFormat.OBJECT)
                .setEvictionConfig(evictionConfig);
        MapConfig ntConf = new MapConfig("notification_target_map");
        ntConf.setNearCacheConfig(nearCacheConfig);
        // The map store is enabled with a BaseCacheStore built on this manager's repository.
        ntConf.getMapStoreConfig().setEnabled(true).setImplementation(new BaseCacheStore<>(repository));
        cfg.addMapConfig(ntConf);
    }

    /**
     * IMap.set stores the entry without returning the previous value, unlike the base put through
     * Map.put.
     */
    @Override
    protected void put(NotificationTarget t) {
        ((IMap<String, NotificationTarget>) getCache()).set(t.getId(), t);
    }
}
