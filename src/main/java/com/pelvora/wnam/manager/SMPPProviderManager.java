/*
 * Picks an SMPP provider for a phone number from the provider set and keeps that set in a
 * Hazelcast replicated map filled from the repository. selectProvider ranks enabled providers with
 * positive priority by route and resend ability, then by priority alone if none fit; findByName
 * scans the same set.
 */
package com.pelvora.wnam.manager;

import com.hazelcast.cluster.ClusterState;
import com.hazelcast.core.ReplicatedMap;
import com.pelvora.wnam.SMPPProvider;
import com.pelvora.wnam.repository.SMPPProviderRepository;

import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.Map.Entry;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class SMPPProviderManager extends HzCachedManager<SMPPProvider> {
    private final Logger log = LoggerFactory.getLogger(getClass());
    @Autowired
    private SMPPProviderRepository repository;

    @Override
    public SMPPProviderRepository getRepository() {
        return repository;
    }

    @Override
    void init() {
        super.init();
    }

    public SMPPProvider selectProvider(String phone, boolean isResend) {
        HashMap<SMPPProvider, Integer> matched = new HashMap<>();

        for (SMPPProvider p : findAll())
            if (p.isEnabled() && p.getPriority() > 0 && (!isResend || p.isUse_resend()) && phone.matches(p.getRoute())) {
                matched.put(p, p.getPriority());
            }

        SMPPProvider r = null;

        try {
            // Highest priority wins, and ties fall to HashMap order; an empty map makes get()
            // throw, which is caught and leaves r null.
            r = matched.entrySet().stream().sorted(Entry.comparingByValue(Comparator.reverseOrder())).limit(1).findFirst().get().getKey();
        } catch (Exception e) {
        }

        if (r != null) {
            log.debug("selectProvider selected '" + r.getName() + "'");
        } else {
            // The fallback ignores route and resend flag, so any enabled provider with positive
            // priority can be picked.
            for (SMPPProvider p : findAll())
                if (p.isEnabled() && p.getPriority() > 0) {
                    matched.put(p, p.getPriority());
                }

            try {
                r = matched.entrySet().stream().sorted(Entry.comparingByValue(Comparator.reverseOrder())).limit(1).findFirst().get().getKey();
            } catch (Exception e) {
            }
            log.debug("selectProvider selected fallback '" + (r == null ? "-" : r.getName()) + "'");
        }

        return r;
    }

    public SMPPProvider findByName(final String name) {
        for (SMPPProvider p : findAll())
            if (name.equals(p.getName())) {
                return p;
            }

        return null;
    }

    @Override
    protected Map<String, SMPPProvider> createCache() {
        ReplicatedMap<String, SMPPProvider> map = hazelcastInstance.getReplicatedMap("smpp_provider_map");
        // fill the cache from the repository once the cluster becomes active
        new Thread(() -> {
        	while(hazelcastInstance.getCluster().getClusterState() != ClusterState.ACTIVE) {
        		try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
				}
        	}
			for (SMPPProvider p : repository.findAll()) {
				map.putIfAbsent(p.getId(), p);
			}
		}).start();
        return map;
    }
}
