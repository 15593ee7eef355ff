/*
 * Keeps connection records in a Hazelcast distributed map backed by a MongoDB repository, and both
 * stores expire records after the same configured timeout. init reads the timeout, adds a TTL
 * index on "ts" and configures the map, then a background thread waits for the cluster to become
 * active and reloads every persisted record. Writes go through put, which stores the record in the
 * map with its remaining TTL and then saves it to the repository; the key, MAC, IP and
 * activation-key lookups query the map only. Two local per-node key maps are pruned by a daemon
 * thread every half timeout and are emptied by remove and clear.
 */
package com.pelvora.wnam.services.connection;

import com.hazelcast.cluster.ClusterState;
import com.hazelcast.config.Config;
import com.hazelcast.config.InMemoryFormat;
import com.hazelcast.config.MapIndexConfig;
import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.core.IMap;
import com.hazelcast.core.PartitionAware;
import com.hazelcast.query.Predicate;
import com.hazelcast.query.Predicates;
import com.pelvora.wnam.manager.AppParameterManager;
import com.pelvora.wnam.manager.FlushedCache;
import com.pelvora.wnam.repository.ConnectionInfoRepository;
import com.pelvora.wnam.utils.Utils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.data.domain.Sort;
import org.springframework.data.mongodb.core.MongoOperations;
import org.springframework.data.mongodb.core.index.Index;
import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;

@Component
public class ConnectionInfoCache implements FlushedCache {
    /**
     * Expiry in seconds, shared by the Mongo TTL index, the map TTL, the pruning thread and
     * KeyItem.expired; it is static so the nested KeyItem can read it, and init overwrites it from
     * "connection_cache_timeout".
     */
    private static int cacheTimeout = 5*60; // 5 minutes

    private final Logger log = LoggerFactory.getLogger(getClass());

    /**
     * Per-node map keyed by MAC; entries are pruned once older than cacheTimeout and are dropped
     * together with their connection record in remove.
     */
    private final Map<String, KeyItem> cic_mac_private = new ConcurrentHashMap<>();

    @Autowired
    private MongoOperations mongoOperations;

    @Autowired
    private ConnectionInfoRepository repository;

    @Autowired
    private AppParameterManager environment;

    @Autowired
    private Config config;

    @Qualifier("hazelcastInstance")
    @Autowired
    private HazelcastInstance hazelcastInstance;

    /**
     * Distributed map named "connection_info_map", assigned in createCache, so every lookup needs
     * init to have run first.
     */
    private IMap<CicKey, ConnectionInfo> cic_private;
    /**
     * Map keyed by IP; it stays null unless "non_overlapped_ip" is true, which is why each use
     * checks for null.
     */
    private Map<String, KeyItem> cic_ip_private = null;


    @PostConstruct
    public void init() {
        cacheTimeout = Utils.parseInt(environment.getProperty("connection_cache_timeout","300"));
        createIndex();
        createCache();
    }

    private void createIndex() {
        // Mongo drops a document about cacheTimeout seconds after its "ts" value, so persisted
        // records age at the same rate as map entries.
        mongoOperations.indexOps(ConnectionInfo.class)
                .ensureIndex(new Index().on("ts", Sort.Direction.ASC)
                        .named("ts_idx")
                        .expire(cacheTimeout));
    }

    private void createCache(){
        final boolean nonOverlappedIp = Boolean.parseBoolean(environment.getProperty("non_overlapped_ip","false"));

        // The map config is set before getMap, so the map is created with the TTL, backup settings
        // and the "ip" and "mac" indexes that getByIp and getByMac query.
        this.config
                .getMapConfig("connection_info_map")
                .setTimeToLiveSeconds(cacheTimeout)
                .setAsyncBackupCount(1)
                .setBackupCount(0)
                .setInMemoryFormat(InMemoryFormat.OBJECT)
                .addMapIndexConfig(new MapIndexConfig("ip", false))
                .addMapIndexConfig(new MapIndexConfig("mac", false));

        this.cic_private = hazelcastInstance.getMap("connection_info_map");

        // wait for the cluster to become active before loading persisted entries
        new Thread(() -> {
            // Polls once a second, and an interrupt is swallowed, so loading starts only once the
            // cluster is ACTIVE.
            while(hazelcastInstance.getCluster().getClusterState() != ClusterState.ACTIVE){
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) { /* Ignore */ }
            }
            loadCache();
        }).start();

        if(nonOverlappedIp) {
            this.cic_ip_private = new ConcurrentHashMap<>();
        } else {
            this.cic_ip_private = null;
        }

        // periodically drop expired entries from the local key maps
        Thread t = new Thread(() -> {
            try {
                while(true){
                    // With a 300 s timeout the sweep runs every 150 s, so a key item can outlive
                    // its expiry by up to half a timeout.
                    Thread.sleep(cacheTimeout*1000L/2);
                    // Removing while iterating is allowed here because ConcurrentHashMap iterators
                    // are weakly consistent and never throw ConcurrentModificationException.
                    for(Map.Entry<String, KeyItem> k: cic_mac_private.entrySet() ){
                        if(k.getValue().expired()){
                            cic_mac_private.remove(k.getKey());
                        }
                    }
                    if(cic_ip_private != null) {
                        for (Map.Entry<String, KeyItem> k : cic_ip_private.entrySet()) {
                            if (k.getValue().expired()) {
                                cic_ip_private.remove(k.getKey());
                            }
                        }
                    }
                }
            } catch (InterruptedException e){
                // An interrupt ends the sweep thread, and from then on nothing prunes the key
                // maps.
                log.error(e.toString());
            }
        });
        // A daemon thread does not keep the JVM alive at shutdown.
        t.setDaemon(true);
        t.start();
    }

    /**
     * Copies every repository document into the map under its own key, overwriting cached entries
     * with the same key; plain put applies the map's default TTL, so each reloaded record gets a
     * full cacheTimeout whatever its age.
     */
    private void loadCache(){
        int j = cic_private.size();
        for(ConnectionInfo ci: repository.findAll()){
            cic_private.put(new CicKey(ci.getKey()), ci);
        }
        log.debug("loaded {} cache entries, before was {}", cic_private.size(), j);
    }

    public Collection<ConnectionInfo> getValues(){
        return cic_private.values();
    }

    /**
     * Writes only items flagged as modified and derives the remaining TTL from the previous
     * timestamp: with a 300 s timeout and a previous stamp 120 000 ms before now, ttl = 300 - 120
     * = 180 s; exactly 0 remaining resets to the full timeout.
     */
    public void put(ConnectionInfo item){
        if(!item.isModify()){ // item unchanged - do nothing
            return;
        }
        final long ts = System.currentTimeMillis();
        final long oldTs = item.updateTs();
        int ttl = cacheTimeout;
        if(oldTs>0){
            ttl -= (ts - oldTs) / 1000 ;
            if(ttl == 0){
                ttl = cacheTimeout;
            }
        }
        // The flag is cleared before storing, so both the cached and the saved copy carry false,
        // and a later put on the same item does nothing until the flag is set again.
        item.setModify(false); // reset flag that we modify item
        cic_private.set(new CicKey(item.getKey()), item, ttl, TimeUnit.SECONDS);
        // The map is written first and the repository second.
        repository.save(item);
    }

    public ConnectionInfo get(String key){
        return cic_private.get(new CicKey(key));
    }

    /**
     * Activation key has no index, so the predicate scans every entry; the Serializable
     * intersection lets the lambda be shipped to cluster members, and the first match is returned
     * in no set order.
     */
    public ConnectionInfo getByActivationKey(String key){
        if(key == null){
            return null;
        }
        Predicate predicate = (Predicate & Serializable) entry -> key.equals(((ConnectionInfo)entry.getValue()).getActivationKey());
        return cic_private.values(predicate).stream().findFirst().orElse(null);
    }

    public ConnectionInfo getByMac(String mac){
        if(mac == null) {
            return null;
        }
        // Uses the "mac" index; if several entries share a MAC, which one is returned is not
        // defined.
        return cic_private.values(Predicates.equal("mac", mac)).stream()
                .findFirst().orElse(null);
    }

    public ConnectionInfo getByIp(String ip){
        if(ip == null) return null;
        // Several records may share an IP, so the one with the latest ts wins.
        return cic_private.values(Predicates.equal("ip", ip)).stream()
                .max(Comparator.comparing(ConnectionInfo::getTs))
                .orElse(null);
    }

    /**
     * Also drops the MAC and IP key-map entries, and deletes the document by the same key even
     * when nothing was cached.
     */
    public ConnectionInfo remove(String key){
        ConnectionInfo ci = cic_private.remove(new CicKey(key));
        if(ci != null && ci.getMac() != null)
            cic_mac_private.remove(ci.getMac());
        if(ci != null && cic_ip_private != null && ci.getIp() != null)
            cic_ip_private.remove(ci.getIp());
        repository.deleteById(key);
        return ci;
    }

    /**
     * Returns a snapshot copy, unlike getValues.
     */
    public List<ConnectionInfo> getCache(){
        return new ArrayList<>(cic_private.values());
    }

    /**
     * The repository is left untouched, which lets flushCache reload from it.
     */
    public void clear(){
        cic_private.clear();
        cic_mac_private.clear();
        if(cic_ip_private != null)
            cic_ip_private.clear();
    }

    /**
     * Takes the last "wnam" cookie if several are present; otherwise it accepts the "wnam" request
     * parameter only when it is exactly 36 characters long, and returns null in every other case.
     */
    public String getWnamCookieFromRequest(HttpServletRequest request){
        Cookie[] cooky = request.getCookies();
        String wc = null;
        if(cooky != null && cooky.length>0){
            for(Cookie c: cooky){
                if("wnam".equals(c.getName())){
                    wc = c.getValue();
                }
            }
        }

        if(wc != null){
            return wc;
        } else {
            final String key = request.getParameter("wnam");
            if(key != null && key.length() == 36)
                return key;
            else
                return null;
        }
    }

    /**
     * Decodes the last "persistent" cookie through Utils.readPersistentMacCookie; returns null
     * when there is no such cookie.
     */
    public String getPersistentCookieFromRequest(HttpServletRequest request){
        Cookie[] cooky = request.getCookies();
        String wc = null;
        if(cooky != null && cooky.length>0){
            for(Cookie c: cooky){
                if("persistent".equals(c.getName())){
                    wc = Utils.readPersistentMacCookie(c.getValue());
                }
            }
        }
        return wc;
    }

    public ConnectionInfo getCiFromRequest(HttpServletRequest request) {
        final String key = getWnamCookieFromRequest(request);
        if (key != null) {
            return get(key);
        } else {
            return null;
        }
    }

    /**
     * The key takes precedence, and the username is looked up as a MAC.
     */
    public ConnectionInfo getCiFromCri(String key, String username){
        if (key != null) {
            return get(key);
        } else if(username != null){
            return getByMac(username);
        } else {
            return null;
        }
    }

    /**
     * Finds or creates the record by MAC and sets the username to the MAC; empty optional fields
     * keep their old values, and logging happens only when nas_ip is given.
     */
    public void cacheEntryMac(String mac, String clientId, String nas_ip, String nas_port_id) {
        ConnectionInfo ci = getByMac(mac);
        boolean isNew = false;
        if(ci == null) {
            ci = new ConnectionInfo();
            isNew = true;
        }

        ci.setPhase(ConnectionInfo.Phase.ISG_SESSION)
          .setMac(mac).setUsername(mac);

        if(!StringUtils.isEmpty(clientId)) {
            ci.setClientId(clientId);
        }
        if(!StringUtils.isEmpty(nas_ip)) {
            ci.setServer(nas_ip);
        }
        if(!StringUtils.isEmpty(nas_port_id)) {
            ci.setPortId(nas_port_id);
        }
        this.put(ci);
        if(!StringUtils.isEmpty(nas_ip)) {
            log.debug("cached mac: {}, clientId: {}, ip: {}, nas: {} {} {}", mac, clientId, ci.getIp(), ci.getServer(), ci.getPortId(), isNew?"[N]":"[U]");
        }
    }

    /**
     * Finds the newest record for the IP or creates one; an all-zero MAC is ignored, so it never
     * overwrites a known MAC.
     */
    public void cacheEntryIp(String ip, String mac, String nas_ip, String session_id, String nas_port_id) {
        ConnectionInfo ci = getByIp(ip);
        boolean isNew = false;
        if(ci == null) {
            ci = new ConnectionInfo();
            isNew = true;
        }

        ci.setPhase(ConnectionInfo.Phase.ISG_SESSION)
          .setIp(ip);

        if(!StringUtils.isEmpty(mac) && !"00:00:00:00:00:00".equals(mac)) {
            ci.setMac(mac);
        }
        if(!StringUtils.isEmpty(nas_ip)) {
            ci.setServer(nas_ip);
        }
        if(!StringUtils.isEmpty(nas_port_id)) {
            ci.setPortId(nas_port_id);
        }
        if(!StringUtils.isEmpty(session_id)) {
            ci.setSessionId(session_id);
        }
        this.put(ci);
        log.debug("cached bras ip: {}, mac: {}, nas_ip: {}, session_id: {} {} {}", ip, ci.getMac(), nas_ip, session_id, ci.getClientId()!=null?"'"+ci.getClientId()+"'":"", isNew?"[N]":"[U]");
    }


    /**
     * A new record gets the MAC only when created, while the IP is always overwritten, even with
     * null or empty.
     */
    public void cacheEntryDhcp(String mac, String ip, String clientId) {
        ConnectionInfo ci = getByMac(mac);
        if(ci == null) {
            ci = new ConnectionInfo();
            ci.setMac(mac);
        }
        ci.setIp(ip);
        if(!StringUtils.isEmpty(clientId)) {
            ci.setClientId(clientId);
        }
        this.put(ci);

    }

    /**
     * Updates only a cached record; logs whenever session_id is non-null, even when it is empty.
     */
    public void updateEntryMac(String mac, String ip, String session_id) {
        ConnectionInfo ci = getByMac(mac);
        if(ci == null) return; // out of cache
        if(!StringUtils.isEmpty(ip)) {
            ci.setIp(ip);
        }
        if(!StringUtils.isEmpty(session_id)) {
            ci.setSessionId(session_id);
        }
        this.put(ci);
        if(session_id != null)
            log.debug("updated mac: {}, ip: {}, session_id: {}", mac, ip, session_id);
    }

    /**
     * Returns the updated record, or null when the IP is not cached.
     */
    public ConnectionInfo updateEntryIp(String ip, String mac, String nas_ip) {
        ConnectionInfo ci = getByIp(ip);
        if (ci == null) return null; // out of cache
        if (!StringUtils.isEmpty(mac) && !"00:00:00:00:00:00".equals(mac)) {
            ci.setMac(mac);
        }
        if (!StringUtils.isEmpty(nas_ip)) {
            ci.setServer(nas_ip);
        }
        this.put(ci);
        log.debug("updated ip: {}, mac: {}, mas_ip: {}", ip, mac, nas_ip);
        return ci;
    }


    /**
     * Keeps records that have either a server or a port id.
     */
    public List<ConnectionInfo> getCacheFilled() {
        return cic_private.values().stream()
                .filter(e -> !StringUtils.isEmpty(e.getServer()) || !StringUtils.isEmpty(e.getPortId())
                )
                .collect(Collectors.toList());
    }

    public int getSize(){
        return cic_private.size();
    }

    /**
     * Returns the entry count before the flush; the reload runs synchronously on the caller's
     * thread.
     */
    @Override
    public long flushCache() {
        int j = cic_private.size();
        this.clear();
        loadCache();
        return j;
    }

    @Override
    public String getName() {
        return cic_private.getName();
    }

    /**
     * Stamped at construction; expired reads the current cacheTimeout, so a changed timeout
     * applies to existing items.
     */
    private static class KeyItem {
        private final String key;
        private final long ts;

        public KeyItem(String key){
            this.key = key;
            this.ts = System.currentTimeMillis();
        }

        public String getKey() {
            return key;
        }

        public boolean expired(){
            return ts+(cacheTimeout*1000L) < System.currentTimeMillis();
        }

        @Override
        public String toString() {
            return "KeyItem{" +
                    "key='" + key + '\'' +
                    ", ts=" + ts +
                    '}';
        }
    }

    /**
     * Every key returns the same partition key "cic", so all entries land in one partition; IMap
     * compares keys by their serialized form, so a fresh CicKey with the same string finds the
     * entry.
     */
    public static class CicKey implements Serializable, PartitionAware<String> {
        private static final long serialVersionUID = 3343482435828541319L;
        private static final String partitionKey = "cic";
        private final String key;

        public CicKey(String key) {
            this.key = key;
        }

        public String getKey() {
            return key;
        }

        @Override
        public String getPartitionKey() {
            return partitionKey;
        }

        @Override
        public String toString() {
            return key;
        }
    }

}
