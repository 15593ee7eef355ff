/*
 * Keeps the single Settings document, id settingsid, in the replicated map settings_map with the
 * repository as backing store. init fills the map only when the entry is absent, update saves and
 * refreshes it, and reads go through getSettings.
 */
package com.pelvora.wnam.manager;

import com.hazelcast.core.HazelcastInstance;
import com.pelvora.wnam.Settings;
import com.pelvora.wnam.repository.SettingsRepository;

import java.util.Map;

import javax.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.data.mongodb.core.MongoOperations;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.mongodb.core.query.Update;
import org.springframework.stereotype.Service;

@Service
public class SettingsManager extends BaseManager<Settings> {

	@Autowired
	private SettingsRepository repository;

	@Autowired
	private MongoOperations mongoTemplate;

	@Qualifier("hazelcastInstance")
	@Autowired
	private HazelcastInstance hazelcastInstance;

	private Map<String, Settings> settings;

	@Override
	public SettingsRepository getRepository() {
		return repository;
	}

	@PostConstruct
	void init() {
		settings = hazelcastInstance.getReplicatedMap("settings_map");
		Settings s = settings.get("settingsid");
		// Loads only when the replicated map has no entry yet, so a node joining a populated
		// cluster reuses it.
		if (s == null) {
			load();
		}
	}

	private void load() {
		settings.put("settingsid", findSettings());
	}

	private Settings findSettings() {
		// A missing document yields a fresh default that is cached but not saved.
		return getRepository().findById("settingsid").orElse(new Settings("settingsid"));
	}

	@Override
	public Settings create(Settings t) {
		return update(t);
	}

	@Override
	public Settings update(Settings t) {
		// The id is forced, so create and update both overwrite the one document and its cached
		// copy.
		t.setId("settingsid");
		t = getRepository().save(t);
		settings.put(t.getId(), t);
		return t;
	}

	public Settings find() {
		return getSettings();
	}

	public boolean containsAuthMethod(String id) {
		return getSettings().getAuthMethods() != null && getSettings().getAuthMethods().contains(id);
	}

	public long getLastSormFileTime() {
		Map<String, Object> map = mongoTemplate.findById("sormFileTime", Map.class, "sorm_params");
		if (map != null) {
			// The cast expects saveTime stored as a long, as setLastSormFileTime writes it.
			return (Long) map.get("saveTime");
		} else {
			return 0;
		}
	}

	public void setLastSormFileTime(long saveTime) {
		mongoTemplate.upsert(new Query(Criteria.where("_id").is("sormFileTime")),
				new Update().set("saveTime", saveTime), "sorm_params");
	}

	private Settings getSettings() {
		// Before init has run the map is null, so the repository is read directly.
		if (settings == null) {
			return findSettings();
		}
		Settings s = settings.get("settingsid");
		if (s != null) {
			return s;
		}
		log.warn("No settings object with id {} found", "settingsid");
		// This default is neither cached nor saved.
		return new Settings("settingsid");
	}
}
