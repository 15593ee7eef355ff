/*
 * Keeps Site documents in a Hazelcast map named "site_map", which reads and writes the repository
 * through a map store, and holds two local lookup indexes derived from each site's
 * assigned_subnet: subnet masks by site id and site id by MAC. createCache builds both indexes
 * from the repository, and SiteMapListener keeps them current as cache entries are added, updated,
 * removed or evicted. IP and MAC lookups read those indexes, while several other lookups query
 * MongoDB directly. Auth, redirect and limit parameters are resolved by walking parent sites when
 * the site hierarchy setting is on, falling back to global settings. Last-used timestamps live in
 * a separate SiteLastUsed collection that init seeds and remove(String) cleans up.
 */
package com.pelvora.wnam.manager;

import com.hazelcast.config.Config;
import com.hazelcast.config.EvictionConfig;
import com.hazelcast.config.EvictionPolicy;
import com.hazelcast.config.InMemoryFormat;
import com.hazelcast.config.MapConfig;
import com.hazelcast.config.NearCacheConfig;
import com.hazelcast.core.EntryEvent;
import com.hazelcast.core.IMap;
import com.hazelcast.map.listener.EntryAddedListener;
import com.hazelcast.map.listener.EntryEvictedListener;
import com.hazelcast.map.listener.EntryRemovedListener;
import com.hazelcast.map.listener.EntryUpdatedListener;
import com.hazelcast.query.Predicate;
import com.pelvora.wnam.AccessMethod;
import com.pelvora.wnam.AccessServer;
import com.pelvora.wnam.Settings;
import com.pelvora.wnam.Site;
import com.pelvora.wnam.WebInterfaceUser;
import com.pelvora.wnam.documents.AuthParams;
import com.pelvora.wnam.documents.BaseDocument;
import com.pelvora.wnam.documents.LimitParams;
import com.pelvora.wnam.documents.RedirectParams;
import com.pelvora.wnam.documents.SiteLastUsed;
import com.pelvora.wnam.exceptions.DependException;
import com.pelvora.wnam.repository.SiteRepository;
import com.pelvora.wnam.utils.Utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.MongoOperations;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;

@Service
public class SiteManager extends HzCachedManager<Site> {

    /**
     * Site id to a map of network address to mask, both as longs from Utils.getMatchingSubnetsMap.
     * Only sites with a non-empty assigned_subnet get an entry.
     */
    private final Map<String, Map<Long, Long>> siteSubnets = new ConcurrentHashMap<>();
    /**
     * Normalized upper-case MAC to site id. If two sites list the same MAC, the site indexed last
     * wins.
     */
    private final Map<String, String> siteMacs = new ConcurrentHashMap<>();

    @Autowired
    private SiteRepository repository;

    @Autowired
    private SettingsManager settingsManager;

    @Autowired
    private AdvHistoryManager advHistoryManager;

    @Autowired
    private MongoOperations mongoOperations;


    /**
     * Casts the cache to IMap so the predicate is evaluated by Hazelcast rather than by iterating
     * locally.
     */
    public Collection<Site> findAll(Predicate p) {
        return ((IMap<String, Site>) getCache()).values(p);
    }

    @Override
    public void init() {
        super.init();
        //update site_last_used
        long count = mongoOperations.count(new Query(), SiteLastUsed.class);
        if (count == 0) {
            for (Site s : mongoOperations.find(new Query(), Site.class)) {
                mongoOperations.save(new SiteLastUsed(s.getId(), s.getLastUsed()));
            }
        }
    }

    private Collection<Site> findByAccessServer(String asId) {
        return mongoOperations.find(new Query(Criteria.where("access_server").is(asId)), Site.class);
    }

    @Override
    public Site create(Site t) {
        // A missing id becomes one above the highest numeric id among cached sites; see getNextId.
        if (t.getId() == null) {
            t.setId("" + getNextId());
        }
        return super.create(t);
    }

    @Override
    public SiteRepository getRepository() {
        return repository;
    }

    @Override
    public Site update(Site t) {
        log.debug("Update site {}", t.getId());
        try {
            // number mirrors the numeric id and drives the sorting in disableSites, findByClients
            // and findAllFiltered. A non-numeric id leaves number unchanged instead of failing the
            // update.
            t.setNumber(Integer.parseInt(t.getId()));
        } catch (Exception ignored) {
        }
        return super.update(t);
    }


    public void updateLastUsed(String siteId) {
        // save keyed by site id replaces any earlier record, so only the most recent time is kept.
        mongoOperations.save(new SiteLastUsed(siteId, System.currentTimeMillis()));
    }

    /**
     * Reads the separate SiteLastUsed collection and returns 0 when the site has no record.
     */
    public long getLastUsed(String siteId) {
        Query query = new Query(Criteria.where("_id").is(siteId));
        SiteLastUsed site = mongoOperations.findOne(query, SiteLastUsed.class);
        if (site == null) {
            return 0L;
        }
        return site.getLastUsed();
    }

    public Map<String, Integer> getLastUsedMin() {
        List<SiteLastUsed> sites = mongoOperations.find(new Query(), SiteLastUsed.class);
        Map<String, Integer> map = new HashMap<>();
        for (SiteLastUsed s : sites) {
            map.put(s.getId(), s.getLastUsedMin());
        }
        return map;
    }

    /**
     * Disables up to count enabled SITE-type sites, highest number first. For example, count 2
     * with enabled sites numbered 1, 3 and 5 disables 5 and then 3. A count of zero or less does
     * nothing.
     */
    public void disableSites(int count) {
        if (count <= 0) {
            return;
        }
        for (Site site : findAll(Comparator.comparingInt(Site::getNumber).reversed())) {
            if (!site.isEnabled() || site.getType() != Site.Type.SITE) {
                continue;
            }
            site.setEnabled(false);
            update(site);
            if (--count == 0) {
                break;
            }
        }
    }

    public List<Site> findByClients(Collection<String> bclients) {
        // Queries MongoDB directly rather than the cache, then sorts by number ascending.
        List<Site> sites = mongoOperations.find(new Query(Criteria.where("bclient").in(bclients)), Site.class);
        sites.sort(Comparator.comparingInt(Site::getNumber));
        return sites;
    }

    public Site findByIp(String sessIp) {
        // Scans the subnet index and returns the first site whose subnet contains the address.
        // ConcurrentHashMap iteration order is unspecified, so with overlapping subnets any
        // containing site may be returned. Errors are logged and yield null.
        long givenIp = Utils.stringToLong(sessIp);
        try {
            for (Map.Entry<String, Map<Long, Long>> entry : siteSubnets.entrySet()) {
                if (findByIp(givenIp, entry.getValue())) {
                    return find(entry.getKey());
                }
            }
        } catch (Exception e) {
            log.error(e.toString());
        }
        return null;
    }

    public Site findByAsExtId(String as, String extId, String clientip) {
        try {
            long clientipLong = Utils.stringToLong(clientip);
            // A null access server means every cached site is a candidate; otherwise only sites
            // whose access_server field matches, read from MongoDB.
            Collection<Site> sites = as == null ? findAll() : findByAccessServer(as);
            for (Site site : sites) {
                if (matchExtId(extId, site.getAccess_server_ext())) {
                    // The first site whose external id matches is accepted as-is when the client
                    // IP converts to 0 or the site has no assigned_subnet. Otherwise its subnets
                    // must contain the IP.
                    if (clientipLong == 0 || StringUtils.isEmpty(site.getAssigned_subnet())) {
                        // backward compatibility
                        return site;
                    } else {
                        // check for ip and return first found
                        if (findByIp(clientipLong, siteSubnets.get(site.getId()))) {
                            return site;
                        }
                    }
                }
            }
        } catch (Exception e) {
            log.error(e.toString());
        }
        return null;
    }

    private boolean findByIp(long clientip, Map<Long, Long> map) {
        if (map == null) {
            return false;
        }
        for (Map.Entry<Long, Long> entry : map.entrySet()) {
            long mask = entry.getValue();
            if (entry.getKey() == (clientip & mask)) {
                return true;
            }
        }
        return false;
    }

    /**
     * A comma anywhere switches to list mode, and the value is then split on commas and
     * semicolons. For example, "10,20;30" matches id "30". Without a comma the whole string must
     * equal id. Either value lacking data gives false.
     */
    private boolean matchExtId(String id, String asExtId) {
        if (Utils.isData(asExtId) && Utils.isData(id)) {
            if (asExtId.contains(",")) {
                String[] ids = asExtId.split("[,;]");
                for (String s : ids) {
                    if (id.equals(s)) {
                        return true;
                    }
                }
                return false;
            } else {
                return id.equals(asExtId);
            }
        }
        return false;
    }

    /**
     * Strips the ad unit from every cached site that lists it and saves each changed site through
     * update.
     */
    public void removeAdUnit(String adUnit) {
        for (Site site : findAll()) {
            if (site.getAdUnits() != null && site.getAdUnits().contains(adUnit)) {
                site.getAdUnits().remove(adUnit);
                update(site);
            }
        }
    }

    /**
     * Returns null rather than an empty map when no subnet is assigned, which keeps the site out
     * of siteSubnets.
     */
    private Map<Long, Long> getSubnets(Site site) {
        if (!StringUtils.isEmpty(site.getAssigned_subnet())) {
            return Utils.getMatchingSubnetsMap(site.getAssigned_subnet());
        }
        return null;
    }

    public Set<String> getMacs(Site site) {
        //check for mac address
        if (Utils.isData(site.getAssigned_subnet())) {
            // assigned_subnet may mix subnets and MACs separated by commas, pipes, semicolons or
            // whitespace. Only tokens Utils.isMac accepts are kept here.
            String[] parts = site.getAssigned_subnet().split("[,|;\\s]+");
            Set<String> macs = new HashSet<>();
            for (String part : parts) {
                if (Utils.isMac(part)) {
                    macs.add(Utils.macAddressNormalize(part).toUpperCase());
                }
            }
            // Returns null rather than an empty set, so callers skip sites with no MACs.
            if (!macs.isEmpty()) {
                return macs;
            }
        }
        return null;
    }

    /**
     * Returns the highest numeric id plus one, or 1 when the cache is empty. Utils.parseInt
     * decides what a non-numeric id counts as.
     */
    public int getNextId() {
        int last = 0;
        for (Site site : findAll()) {
            int id = Utils.parseInt(site.getId());
            if (id > last) {
                last = id;
            }
        }
        return last + 1;
    }

    /**
     * Counts only enabled sites of the given type.
     */
    public int getCount(Site.Type t) {
        int count = 0;
        for (Site site : findAll()) {
            if (site.getType() == t && site.isEnabled()) {
                count++;
            }
        }
        return count;
    }

    @Deprecated
    public Site findByAp(String ap_id) {
        if (ap_id == null) return null;
        for (Site site : findAll()) {
            if (site.getType() == Site.Type.WAP && site.getAp_mac() != null) {
                // Matches a WAP site either by exact AP name or when the upper-cased id starts
                // with the stored ap_mac.
                if (ap_id.equals(site.getAp_name()) || ap_id.toUpperCase().startsWith(site.getAp_mac())) {
                    return site;
                }
            }
        }
        return null;
    }

    /**
     * Walks from the site up through its parents until one has auth params with a method. This
     * only happens while site hierarchy is on; otherwise one pass is made. A FORMREP entry with a
     * form name is remembered but not used as the result, and the walk continues to its parent. If
     * nothing is found, a clone of the global params is used. The remembered form name and
     * redirect flag are then copied onto the result. For example, a FORMREP site with form "f"
     * under a parent using another method yields the parent's params with form "f".
     */
    public AuthParams getAuthParams(Site site) {
        AuthParams ap = null, app = null;
        Settings settings = settingsManager.find();

        do {
            if (site.getAuthParams() != null && site.getAuthParams().getMethod() != null) {
                ap = site.getAuthParams();
                if (ap.getMethod() == AccessMethod.FORMREP && ap.getFormName() != null) {
                    //also keep redir
                    app = ap;
                    ap = null;
                    // "-1" stands in for a missing parent. The loop ends once find returns null
                    // for the id.
                    site = find(site.getParent() == null ? "-1" : site.getParent());
                }
            } else {
                site = find(site.getParent() == null ? "-1" : site.getParent());
            }
        } while (ap == null && site != null && settings.isSiteHierarchy());

        // check global
        if (ap == null) {
            ap = settings.getAuthParams().clone();
        }

        // add formrep if present
        if (app != null) {
            ap.setFormName(app.getFormName());
            ap.setFormAlsoRedir(app.isFormAlsoRedir());
        }

        return ap;
    }

    /**
     * Uses the same parent walk as getAuthParams, without FORMREP handling. A site's own params
     * are returned directly; only the global fallback is cloned.
     */
    public RedirectParams getRedirectParams(Site site) {
        RedirectParams rp = null;
        Settings settings = settingsManager.find();

        do {
            if (site.getRedirectParams() != null && site.getRedirectParams().getMethod() != null) {
                rp = site.getRedirectParams();
            } else {
                site = find(site.getParent() == null ? "-1" : site.getParent());
            }
        } while (rp == null && site != null && settings.isSiteHierarchy());

        // check global
        if (rp == null) {
            rp = settings.getRedirectParams().clone();
        }

        return rp;
    }

    /**
     * Starts from the site's own limits. With hierarchy on, it folds in every ancestor up to the
     * root, ancestor first in each join, and finally joins the global limits. A null site gets
     * only the global join with null.
     */
    public LimitParams getLimitParams(Site site) {
        Site s;
        LimitParams lp = null;
        if (site != null) {
            lp = site.getLimitParams();
        }
        Settings settings = settingsManager.find();
        if (site != null && settings.isSiteHierarchy()) {
            do {
                s = find(site.getParent() == null ? "-1" : site.getParent());
                if (s != null && s.getLimitParams() != null) {
                    lp = LimitParams.join(s.getLimitParams(), lp);
                }
                site = s;
            } while (site != null);
        }
        lp = LimitParams.join(settings.getLimitParams(), lp);
        return lp;
    }

    public Collection<Site> findAllFiltered(WebInterfaceUser user) {
        return findAllFiltered(Comparator.comparingInt(Site::getNumber), user, null);
    }

    public Collection<Site> findAllFiltered(WebInterfaceUser user, Collection<String> bclients) {
        return findAllFiltered(Comparator.comparingInt(Site::getNumber), user, bclients);
    }

    /**
     * The comparator applies only when no client filter is given; client-filtered results come
     * from findByClients sorted by number. VIEWER and SITEOWNER users with allowed areas are then
     * narrowed to those ids, keeping the existing order.
     */
    public Collection<Site> findAllFiltered(Comparator<Site> sort, WebInterfaceUser user, Collection<String> bclients) {
        Collection<Site> sites = CollectionUtils.isEmpty(bclients) ? findAll(sort) : findByClients(bclients);
        if ((user.getRole() == WebInterfaceUser.Role.VIEWER || user.getRole() == WebInterfaceUser.Role.SITEOWNER)
                && user.getAllowedAreas() != null) {
            Collection<Site> allowedSites = new LinkedHashSet<>(user.getAllowedAreas().size());
            for (Site s : sites) {
                if (user.getAllowedAreas().contains(s.getId())) {
                    allowedSites.add(s);
                }
            }
            sites = allowedSites;
        }
        return sites;
    }

    /**
     * For VIEWER and SITEOWNER: null when all areas are allowed, an empty list when allowedAreas
     * is null, and otherwise the allowed ids intersected with the clients' site ids when clients
     * are given. Other users and a null user get null without clients, or the clients' site ids.
     */
    public Collection<String> filterByUser(WebInterfaceUser user, Collection<String> bclients) {
        if (user != null && (user.getRole() == WebInterfaceUser.Role.VIEWER
                || user.getRole() == WebInterfaceUser.Role.SITEOWNER)) {
            if (user.getAllowedAreas() != null) {
                if (user.isAllAreas()) {
                    return null;
                }
                LinkedHashSet<String> sites = new LinkedHashSet<>(user.getAllowedAreas());
                if (!CollectionUtils.isEmpty(bclients)) {
                    Set<String> clientSites =
                            findByClients(bclients).stream().map(BaseDocument::getId).collect(Collectors.toSet());
                    sites.retainAll(clientSites);
                }
                return sites;
            } else {
                return Collections.emptyList();
            }
        } else {
            if (!CollectionUtils.isEmpty(bclients)) {
                return findByClients(bclients).stream().map(BaseDocument::getId).collect(Collectors.toList());
            }
            return null;
        }
    }

    /**
     * SITEOWNER, ADVAGENT and ADVERTISER users get all sites or only their allowed ones, and
     * nothing when allowedAreas is null or empty. ADMIN gets every site; any other role gets an
     * empty list.
     */
    public List<Site> findByUser(WebInterfaceUser user) {
        List<Site> result = new ArrayList<>();
        if (user.getRole() == WebInterfaceUser.Role.SITEOWNER || user.getRole() == WebInterfaceUser.Role.ADVAGENT
                || user.getRole() == WebInterfaceUser.Role.ADVERTISER) {
            if (user.getAllowedAreas() != null && !user.getAllowedAreas().isEmpty()) {
                if (user.isAllAreas()) {
                    result.addAll(findAll());
                } else
                    for (Site site : findAll(user.getAllowedAreas())) {
                        result.add(site);
                    }
            }
        } else if ((user.getRole() == WebInterfaceUser.Role.ADMIN)) {
            result.addAll(findAll());
        }
        return result;
    }

    public Site findByIpAndAsAndPort(String ip, AccessServer as, String port_id) {
        if (as != null) {
            // Returns the first site on the access server with an empty external id or one equal
            // to port_id, otherwise falls back to the subnet lookup on ip.
            for (Site s : findByAccessServer(as.getId())) {
                if (StringUtils.isEmpty(s.getAccess_server_ext()) || s.getAccess_server_ext().equals(port_id))
                    return s;
            }
        }
        return findByIp(ip);
    }

    public Site findByAs(String id) {
        // Returns the first MongoDB match for the access server, or null when there is none.
        for (Site s : findByAccessServer(id)) {
            return s;
        }
        return null;
    }

    @Override
    public void remove(Site site) throws DependException {
        // Ad history is deleted before the site itself, so it goes even if super.remove then
        // throws DependException.
        advHistoryManager.removeBySite(site.getId());
        super.remove(site);
    }

    @Override
    public void remove(String siteId) throws DependException {
        super.remove(siteId);
        // Runs only after super.remove returns without throwing, so a dependency failure leaves
        // the last-used record in place.
        mongoOperations.remove(new Query(Criteria.where("_id").is(siteId)), SiteLastUsed.class);
    }

    public Collection<Site> findByAuthMethod(String authMethodId) {
        List<Site> result = new ArrayList<>();
        for (Site site : findAll()) {
            if (site.getAuthMethods() != null && site.getAuthMethods().contains(authMethodId))
                result.add(site);
        }
        return result;
    }

    /**
     * Reads MongoDB directly and returns the first site with the SSID, or null.
     */
    public Site findBySsid(String ssid) {
        return mongoOperations.find(new Query(Criteria.where("ssid").is(ssid)), Site.class).stream().findFirst()
                .orElse(null);
    }

    public void updateBClient(String id, String bclient) {
        Site site = find(id);
        if (site != null) {
            site.setBclient(bclient);
            // Calls super.update, so the number refresh and debug log in this class's update are
            // skipped.
            super.update(site);
        }
    }

    public Site findByMac(String siteMac) {
        if (Utils.isMac(siteMac)) {
            // The input is normalized and upper-cased to match the keys stored by getMacs.
            String siteId = siteMacs.get(Utils.macAddressNormalize(siteMac).toUpperCase());
            if (siteId != null)
                return find(siteId);
        }
        return null;
    }

    public Collection<Site> findAll(Comparator<Site> sort) {
        // Copies the cached values into a new list so sorting does not touch the cache's
        // collection.
        List<Site> list = new ArrayList<>(findAll());
        list.sort(sort);
        return list;
    }

    @Override
    protected Map<String, Site> createCache() {
        // The map config must be set before getMap creates the map, so the near cache and map
        // store apply to it.
        configureSiteMap(config);
        IMap<String, Site> cache = hazelcastInstance.getMap("site_map");
        // Passing true includes values in events, which SiteMapListener needs to read old and new
        // sites.
        cache.addEntryListener(new SiteMapListener(), true);
        // Both indexes are cleared and rebuilt from the repository so a rebuilt cache doesn't keep
        // stale entries.
        siteSubnets.clear();
        siteMacs.clear();
        for (Site site : repository.findAll()) {
            Map<Long, Long> subnets = getSubnets(site);
            if (subnets != null) {
                siteSubnets.put(site.getId(), subnets);
            }
            Set<String> macSet = getMacs(site);
            if (macSet != null) {
                for (String mac : macSet) {
                    siteMacs.put(mac, site.getId());
                }
            }
        }
        return cache;
    }

    private void configureSiteMap(Config cfg) {
        // The near cache holds up to 10000 entries as objects with LRU eviction. The map store
        // loads and persists sites through BaseCacheStore over the repository.
        EvictionConfig evictionConfig = new EvictionConfig().setEvictionPolicy(EvictionPolicy.LRU)
                .setMaximumSizePolicy(EvictionConfig.MaxSizePolicy.ENTRY_COUNT).setSize(10000);
        NearCacheConfig nearCacheConfig =
                new NearCacheConfig().setInMemoryFormat(InMemoryFormat.OBJECT).setEvictionConfig(evictionConfig);
        MapConfig siteConf = cfg.getMapConfig("site_map").setNearCacheConfig(nearCacheConfig);
        siteConf.getMapStoreConfig().setEnabled(true).setImplementation(new BaseCacheStore<>(getRepository()));
    }

    @Override
    protected void put(Site t) {
        ((IMap<String, Site>) getCache()).set(t.getId(), t);
    }

    /**
     * Keeps siteSubnets and siteMacs in step with the Hazelcast map. Both indexes are derived only
     * from assigned_subnet.
     */
    private class SiteMapListener implements EntryEvictedListener<String, Site>, EntryAddedListener<String, Site>,
            EntryRemovedListener<String, Site>, EntryUpdatedListener<String, Site> {

        @Override
        public void entryEvicted(EntryEvent<String, Site> event) {
            // An evicted site drops out of both indexes, the same as a removed one.
            remove(event.getOldValue());
        }

        @Override
        public void entryAdded(EntryEvent<String, Site> event) {
            add(event.getValue());
        }

        @Override
        public void entryRemoved(EntryEvent<String, Site> event) {
            remove(event.getOldValue());
        }

        @Override
        public void entryUpdated(EntryEvent<String, Site> event) {
            // Re-indexes only when assigned_subnet changed, since neither index depends on any
            // other field.
            if (!Objects
                    .equals(event.getOldValue().getAssigned_subnet(), event.getValue().getAssigned_subnet())) {
                remove(event.getOldValue());
                add(event.getValue());
            }
        }

        private void remove(Site site) {
            if (site != null) {
                siteSubnets.remove(site.getId());
                // The MAC index is keyed by MAC, so all entries are scanned to drop those pointing
                // at this site.
                siteMacs.entrySet().removeIf(e -> e.getValue().equals(site.getId()));
            }
        }

        private void add(Site site) {
            if (site != null) {
                Map<Long, Long> subnets = getSubnets(site);
                if (subnets != null) {
                    siteSubnets.put(site.getId(), subnets);
                }
                Set<String> macSet = getMacs(site);
                if (macSet != null) {
                    for (String mac : macSet) {
                        siteMacs.put(mac, site.getId());
                    }
                }
            }
        }
    }
}
