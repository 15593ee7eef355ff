/*
 * Keeps a Hazelcast map of documents alongside the base manager's storage. Reads by id, findAll,
 * isEmpty and getCount come from the map, while create, update and remove call the base manager
 * first and then mirror the change into the map. The subclass's createCache builds the map once at
 * startup and again on each flushCache.
 */
package com.pelvora.wnam.manager;

import com.hazelcast.core.DistributedObject;
import com.hazelcast.core.HazelcastInstance;
import com.pelvora.wnam.documents.BaseDocument;
import com.pelvora.wnam.exceptions.DependException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import javax.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Autowired;

public abstract class HzCachedManager<T extends BaseDocument> extends BaseManager<T> implements FlushedCache {
    @Autowired
    protected com.hazelcast.config.Config config;
    @Autowired
    protected HazelcastInstance hazelcastInstance;
    /**
     * Hazelcast-backed map from document id to document; replaced wholesale by flushCache.
     */
    private Map<String, T> cache;

    @PostConstruct
    void init() {
        cache = createCache();
    }

    protected Map<String, T> getCache() {
        return cache;
    }

    /**
     * Copies the values into a new list, so callers get a snapshot rather than the map's live
     * view.
     */
    public Collection<T> findAll() {
        return new ArrayList<>(getCache().values());
    }

    public T find(String id) {
        if (id == null) return null;
        return getCache().get(id);
    }

    /**
     * Ids with no cached document are skipped, so the result may be shorter than ids and follows
     * their order.
     */
    public Iterable<T> findAll(Iterable<String> ids) {
        List<T> list = new ArrayList<>();
        T t;
        for (String id : ids) {
            t = getCache().get(id);
            if (t != null) list.add(t);
        }
        return list;
    }

    public void deleteAll() {
        super.deleteAll();
        getCache().clear();
    }

    /**
     * The base removal runs first, so when it throws DependException the cached entry is kept.
     */
    public void remove(String id) throws DependException {
        super.remove(id);
        getCache().remove(id);
    }

    public void remove(T t) throws DependException {
        this.remove(t.getId());
    }

    public T update(T t) {
        t = super.update(t);
        put(t);
        return t;
    }

    public T create(T t) {
        t = super.create(t);
        put(t);
        return t;
    }

    protected void put(T t) {
        cache.put(t.getId(), t);
    }

    public boolean isEmpty() {
        return getCache().isEmpty();
    }

    /**
     * Counts cached entries, not stored documents.
     */
    @Override
    public long getCount() {
        return getCache().size();
    }

    /**
     * Requires the map from createCache to be a Hazelcast DistributedObject. It is destroyed and a
     * fresh one is created, and the return value is the entry count before the flush, or 0 when
     * there was no map yet.
     */
    public long flushCache() {
        int j = 0;
        if (cache != null) {
            j = cache.size();
            ((DistributedObject) cache).destroy();
        }
        cache = createCache();
        return j;
    }

    public String getName() {
        return ((DistributedObject) cache).getName();
    }

    protected abstract Map<String, T> createCache();
}
