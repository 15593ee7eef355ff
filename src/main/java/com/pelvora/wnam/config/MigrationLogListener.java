/*
 * Logs Hazelcast partition migration start and completion at debug level and failures at error
 * level. HazelcastConfig registers it by its fully qualified class name, so that string must track
 * any rename.
 */
package com.pelvora.wnam.config;

import com.hazelcast.core.MigrationEvent;
import com.hazelcast.core.MigrationListener;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MigrationLogListener implements MigrationListener {
	private final Logger log = LoggerFactory.getLogger(this.getClass());

	@Override
	public void migrationStarted(MigrationEvent event) {
		log.debug("Start migration {}", event);
	}

	@Override
	public void migrationCompleted(MigrationEvent event) {
		log.debug("Migration complete {}", event);
	}

	@Override
	public void migrationFailed(MigrationEvent event) {
		log.error("Migration failed {}", event);
	}
}
