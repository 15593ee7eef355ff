/*
 * Returns a Hazelcast replicated map of SormDestination documents, keyed by id, as this manager's
 * cache. The map is handed back at once while a background thread loads it from the repository
 * after the cluster becomes active, so early lookups can miss entries.
 */
package com.pelvora.wnam.manager;

import com.hazelcast.cluster.ClusterState;
import com.hazelcast.core.ReplicatedMap;
import com.pelvora.wnam.documents.SormDestination;
import com.pelvora.wnam.repository.SormDestinationRepository;

import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class SormDestinationManager extends HzCachedManager<SormDestination> {

    @Autowired private SormDestinationRepository repository;

    @Override
    public SormDestinationRepository getRepository() {
        return repository;
    }

    @Override
    protected Map<String, SormDestination> createCache() {
        final ReplicatedMap<String, SormDestination> map = hazelcastInstance.getReplicatedMap("sorm_destination_map");

        new Thread(() -> {

            // Polls once per second until the cluster is ACTIVE; an interrupt is swallowed and
            // polling continues.
            while (hazelcastInstance.getCluster().getClusterState() != ClusterState.ACTIVE) {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException ignored) {}
            }

            for (SormDestination p : repository.findAll()) {
                // putIfAbsent keeps any entry already in the map, so repository copies never
                // overwrite values placed earlier.
                map.putIfAbsent(p.getId(), p);
			}
		}).start();

        return map;
    }

}
