package com.pelvora.wnam.config;

import com.hazelcast.core.EntryAdapter;
import com.hazelcast.core.EntryEvent;
import com.hazelcast.core.MapEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Attached to three maps only when hazelcast.log_entry_events is true. It logs every entry and
 * map-wide event at debug level, without values.
 */
public class MapListener extends EntryAdapter {
	private final Logger log = LoggerFactory.getLogger(this.getClass());

	/**
	 * Invoked when an entry is added/updated/removed
	 *
	 * @param event event object for entry
	 */
	@Override
	public void onEntryEvent(EntryEvent event) {
		log.debug(event.toString());
	}

	/**
	 * Invoked on map-wide events such as clear or evict
	 *
	 * @param event event object for map
	 */
	@Override
	public void onMapEvent(MapEvent event) {
		log.debug(event.toString());
	}
}
