/*
 * Backs a Hazelcast map with a repository. Entries are loaded by id on demand or in bulk, and
 * loadAllKeys supplies every stored id for the initial load. All methods are synchronized on the
 * store instance, so loads run one at a time.
 */
package com.pelvora.wnam.manager;

import com.hazelcast.core.MapStore;
import com.pelvora.wnam.documents.BaseDocument;
import com.pelvora.wnam.repository.BaseRepository;

import java.util.Collection;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

// Read-only map store: writes and deletes are not persisted
public class BaseCacheStore<T extends BaseDocument> implements MapStore<String, T>
{
	private final BaseRepository<T> repository;

	BaseCacheStore(BaseRepository<T> repository)
	{
		this.repository = repository;
	}

	public synchronized void store(String key, T value)
	{
	}

	public synchronized void storeAll(Map<String, T> map)
	{
	}

	public synchronized void delete(String key)
	{
	}

	public synchronized void deleteAll(Collection<String> keys)
	{
	}

	public synchronized T load(String key)
	{
		// An absent id yields null, which Hazelcast reads as no entry.
		return repository.findById(key).orElse(null);
	}

	public synchronized Map<String, T> loadAll(Collection<String> keys)
	{
		return StreamSupport.stream(repository.findAllById(keys).spliterator(), false)
				.collect(Collectors.toMap(BaseDocument::getId, command -> command));
	}

	public synchronized Iterable<String> loadAllKeys()
	{
		// getIds returns documents, so only their ids are kept.
		return repository.getIds().stream().map(BaseDocument::getId).collect(Collectors.toList());
	}
}
