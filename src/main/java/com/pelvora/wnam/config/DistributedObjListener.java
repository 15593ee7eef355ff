/*
 * Logs each creation and destruction of a Hazelcast distributed object at debug level.
 * HazelcastConfig registers this class by its fully qualified name, so that string must change
 * along with any rename or move.
 */
package com.pelvora.wnam.config;

import com.hazelcast.core.DistributedObjectEvent;
import com.hazelcast.core.DistributedObjectListener;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DistributedObjListener implements DistributedObjectListener {
	private final Logger log = LoggerFactory.getLogger(this.getClass());

	@Override
	public void distributedObjectCreated(DistributedObjectEvent event) {
		log.debug("Created object {}", event);
	}

	@Override
	public void distributedObjectDestroyed(DistributedObjectEvent event) {
		log.debug("Destroy object {}", event);
	}
}
