/*
 * Keeps a cluster-wide cache of wireless access points and records which customer MACs each access
 * point has recently served. The access point records live in a Hazelcast replicated map, which a
 * background thread fills from the repository once the cluster is active. Customer activity lives
 * in a separate distributed map. updateActive changes it under a per-AP lock, and a scheduled task
 * prunes it with an entry processor. importAps pulls access point lists from an access server and
 * stores them through update. It either scrapes a controller's telnet command output or walks
 * three SNMP v2c table columns and joins them by row index.
 */
package com.pelvora.wnam.manager;

import com.hazelcast.cluster.ClusterState;
import com.hazelcast.config.InMemoryFormat;
import com.hazelcast.core.IMap;
import com.hazelcast.map.EntryBackupProcessor;
import com.hazelcast.map.EntryProcessor;
import com.hazelcast.spring.context.SpringAware;
import com.pelvora.wnam.AccessServer;
import com.pelvora.wnam.Site;
import com.pelvora.wnam.WirelessAccessPoint;
import com.pelvora.wnam.repository.WirelessAccessPointRepository;
import com.pelvora.wnam.services.OuiService;
import com.pelvora.wnam.services.ScheduledService;
import com.pelvora.wnam.utils.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.net.telnet.EchoOptionHandler;
import org.apache.commons.net.telnet.SuppressGAOptionHandler;
import org.apache.commons.net.telnet.TelnetClient;
import org.apache.commons.net.telnet.TerminalTypeOptionHandler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.snmp4j.CommunityTarget;
import org.snmp4j.Snmp;
import org.snmp4j.Target;
import org.snmp4j.mp.SnmpConstants;
import org.snmp4j.smi.GenericAddress;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.VariableBinding;
import org.snmp4j.transport.DefaultUdpTransportMapping;
import org.snmp4j.util.DefaultPDUFactory;
import org.snmp4j.util.TreeEvent;
import org.snmp4j.util.TreeUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class WirelessAccessPointManager extends HzCachedManager<WirelessAccessPoint> {
    private final Logger log = LoggerFactory.getLogger(getClass());

    /**
     * Seconds without a sighting before a customer MAC is dropped; the processor turns 1800 into
     * 1,800,000 ms, i.e. 30 minutes.
     */
    private static final int ACTIVE_TIMEOUT = 1800;

    @Autowired
    private WirelessAccessPointRepository repository;
    @Autowired
    private OuiService ouiService;
    @Autowired
    private SiteManager siteManager;
    @Autowired
    private ScheduledService scheduledService;

    // AP MAC -> (customer MAC -> last seen millis)
    private IMap<String, Map<String, Long>> active;

    @Override
    public WirelessAccessPointRepository getRepository() {
        return repository;
    }

    /**
     * The activity map is created before the cleanup task is scheduled, since the task's processor
     * runs against that map; 30 and 60 are passed as the start delay and period in whatever units
     * ScheduledService uses.
     */
    @Override
    public void init() {
        super.init();
        createActive();
        scheduledService.scheduleTask("clear_expired_wapmac_task", new ClearExpiredMacTask(), 30, 60);
    }

    private void createActive() {
        // The map config is set before getMap so that the object format and backup reads apply
        // when the map is created; readBackupData lets get answer from a local backup copy.
        config.getMapConfig("active_access_point_map").setInMemoryFormat(InMemoryFormat.OBJECT).setReadBackupData(true);
        active = hazelcastInstance.getMap("active_access_point_map");
    }

    @Override
    protected Map<String, WirelessAccessPoint> createCache() {
        // The map is returned at once while the thread waits, polling every 3 seconds, for the
        // cluster to become ACTIVE; interruptions are ignored so the wait continues.
        Map<String, WirelessAccessPoint> map = hazelcastInstance.getReplicatedMap("access_point_map");

        new Thread(() -> {
            while (hazelcastInstance.getCluster().getClusterState() != ClusterState.ACTIVE) {
                try {
                    Thread.sleep(3000);
                } catch (InterruptedException e) {
                }
            }
            // Loading only into an empty map stops a node that joins a populated cluster from
            // reloading everything, and putIfAbsent keeps entries that another member already
            // wrote.
            if (map.size() == 0) {
                Iterable<WirelessAccessPoint> iter = repository.findAll();
                for (WirelessAccessPoint wap : iter) {
                    map.putIfAbsent(wap.getId(), wap);
                }
            }
        }).start();
        return map;
    }

    @Override
    public long flushCache() {
        long count = super.flushCache();
        // Clearing the activity map too makes active counts restart from zero along with the
        // flushed cache.
        active.clear();
        return count;
    }

    /**
     * A wap_mac that Utils.isMac rejects is ignored. The MAC is upper-cased so that every sighting
     * of one access point takes the same lock key, whatever case the caller used.
     */
    public void updateActive(String wap_mac, String cust_mac, String nas_ip, String name, String siteId) {
        if (!Utils.isMac(wap_mac)) {
            return;
        }
        wap_mac = wap_mac.toUpperCase();
        // The outer lock makes find-or-create and the final update one step per access point, so
        // two concurrent first sightings cannot both build a new record. The inner lock on
        // wap.getMac() takes the same key again when the stored MAC is upper case, which
        // Hazelcast's reentrant map lock allows.
        active.lock(wap_mac);
        try {
        WirelessAccessPoint wap = findByMac(wap_mac);
        long now = System.currentTimeMillis();
        if (wap == null) {
            wap = new WirelessAccessPoint();
            wap.setAccessServer(nas_ip);
            wap.setActiveCustomers(0);
            wap.setTotalCustomers(0);
            wap.setEnabled(true);
            wap.setFirstSeen(now);
            wap.setMac(wap_mac);
            // The vendor comes from the OUI lookup, cut down by trimVendor.
            String vendor = trimVendor(ouiService.get(wap_mac));
            wap.setVendor(vendor);
            wap.setName(name);
        }

        wap.setLastSeen(now);
        // A null or empty siteId leaves any site already set on the record unchanged.
        if (siteId != null && siteId.length() > 0) wap.setSiteId(siteId);

        active.lock(wap.getMac());
        try {
            Map<String, Long> ac = active.get(wap.getMac());
            if (ac == null) ac = new HashMap<>();
            // totalCustomers counts customers not currently in the activity window. For example,
            // with {A} active, a sighting of B raises total by 1 and active to 2. A repeat of A
            // only refreshes its timestamp, but A counts again if it expired first.
            if (!ac.containsKey(cust_mac))
                wap.setTotalCustomers(wap.getTotalCustomers() + 1);
            ac.put(cust_mac, now);
            wap.setActiveCustomers(ac.size());
            // The put is what stores the changed map back under the AP key, and the lock keeps a
            // concurrent sighting from overwriting it.
            active.put(wap.getMac(), ac);
        } finally {
            active.unlock(wap.getMac());
        }
        update(wap);
        } finally {
            active.unlock(wap_mac);
        }
    }

    /**
     * Each record's activeCustomers is refreshed from the activity map, or left as stored when the
     * AP has no entry. Its site label becomes "id address", or the raw siteId when the site is not
     * found.
     */
    public Collection<WirelessAccessPoint> findAllUpdatedCounters() {
        Collection<WirelessAccessPoint> waps = findAll();
        for (WirelessAccessPoint wap : waps) {
            Map<String, Long> ac = active.get(wap.getMac());
            if (ac != null) wap.setActiveCustomers(ac.size());
            if (wap.getSiteId() != null) {
                Site site = siteManager.find(wap.getSiteId());
                if (site != null)
                    wap.setSite(site.getId() + " " + site.getAddress());
                else
                    wap.setSite(wap.getSiteId());
            }
        }
        return waps;
    }

    /**
     * This is a linear, case-insensitive scan over all records that returns the first match; mac
     * must be non-null.
     */
    public WirelessAccessPoint findByMac(String mac) {
        for (WirelessAccessPoint ap : findAll()) {
            if (mac.equalsIgnoreCase(ap.getMac()))
                return ap;
        }
        return null;
    }

    /**
     * An unknown MAC yields the number of enabled access points and a known one yields 0. For
     * example, an unknown MAC with 12 enabled APs returns 12.
     */
    public long getOverLimit(String mac) {
        WirelessAccessPoint wap = findByMac(mac);
        if (wap == null)
            return getCount(true);
        return 0;
    }

    /**
     * Sums customer entries over all APs, so a customer seen on two access points counts twice.
     */
    public int getActive() {
        int total = 0;
        Collection<Map<String, Long>> macs = active.values();
        for (Map<String, Long> ac : macs)
            total += ac.size();
        return total;
    }


    /**
     * Entries left empty by the cleanup processor stay in the map but are not counted.
     */
    public int getActiveAp() {
        int total = 0;
        Collection<Map<String, Long>> macs = active.values();
        for (Map<String, Long> ac : macs) {
            if (ac.size() > 0)
                total++;
        }
        return total;
    }

    /**
     * Returns the number of newly added access points as a string. An unsupported server type
     * gives "0", and an exception is logged and returns the count reached so far.
     */
    public String importAps(AccessServer as, String serverKey) {

        log.debug("import AccessPoints from AS=" + as.getIpOrRealIp() + " (" + as.getType() + "), key=" + serverKey);
        int newCount = 0;
        if ("Cisco WLC".equals(as.getType())) {
            TelnetClient telnet = new TelnetClient();

            try {
                TerminalTypeOptionHandler ttopt = new TerminalTypeOptionHandler("VT100", false, false, true, false);
                SuppressGAOptionHandler gaopt = new SuppressGAOptionHandler(true, true, true, true);
                EchoOptionHandler echoopt = new EchoOptionHandler(true, false, true, false);
                telnet.addOptionHandler(ttopt);
                telnet.addOptionHandler(gaopt);
                telnet.addOptionHandler(echoopt);

                // The login dialog follows the controller's prompts in order; each readUntil
                // blocks until its prompt arrives or the stream ends.
                telnet.connect(as.getIpOrRealIp(), 23);
                InputStream in = telnet.getInputStream();
                PrintStream out = new PrintStream(telnet.getOutputStream());

                String res = readUntil(in, "User: ");
                write(out, as.getLogin());
                res = readUntil(in, "Password:");
                write(out, as.getPassword());
                res = readUntil(in, "(Cisco Controller) >");
                write(out, "config paging disable");
                res = readUntil(in, "(Cisco Controller) >");
                write(out, "show ap summary");
                res = readUntil(in, "(Cisco Controller) >");
                // A null here means the stream ended before the prompt.
                if (res == null) return "0";
                // Data rows follow the dashed line under the table header; splitting on runs of
                // newlines drops blank lines.
                String separator = "------------------  -----  --------------------  -----------------  ----------------  -------  ---------------  -------";
                int index = res.indexOf(separator);
                res = res.substring(index + separator.length());
                String res2[] = res.split("\n+");

                HashMap<String, WirelessAccessPoint> waptmp = new HashMap<String, WirelessAccessPoint>();
                for (String res3 : res2) {
                    if (res3.length() < 5) continue;
                    // Whitespace-separated fields are read as name (0), model (2) and MAC (3);
                    // rows with fewer than four fields or a non-MAC fourth field are skipped.
                    String[] res4 = res3.split("\\s+");
                    if (res4.length < 4) continue;
                    WirelessAccessPoint wap = new WirelessAccessPoint();
                    wap.setEnabled(true);
                    wap.setFirstSeen(System.currentTimeMillis());
                    wap.setMac(res4[3].toUpperCase());
                    if (Utils.isMac(wap.getMac())) {
                        String vendor = trimVendor(ouiService.get(res4[3]));
                        wap.setVendor(vendor);
                        wap.setModel(res4[2]);
                        wap.setAccessServer(as.getIp());
                        wap.setName(res4[0].trim());
                        // location column of the summary table
                        try {
                            // The place is read from fixed character columns 68 to 86, clipped to
                            // the row length. A row shorter than 68 characters throws here, which
                            // is caught, and leaves the place unset.
                            int placeEnd = Math.min(68 + 18, res3.length());
                            wap.setPlace(res3.substring(68, placeEnd).trim());
                        } catch (Exception x) {
                        }
                        waptmp.put(wap.getMac(), wap);
                        log.debug("waptmp: " + wap);
                    }
                }

                // The join stats rows are matched to the summary by their second column. The first
                // column then replaces the access point's MAC before the lookup, so the stored
                // record uses that MAC.
                write(out, "show ap join stats summary all");

                res = readUntil(in, "(Cisco Controller) >");
                if (res == null) return "0";
                // Data starts after the six-character word "Status" in the header.
                index = res.indexOf("Status");
                res = res.substring(index + 6);
                res2 = res.split("\\n+");
                for (String res3 : res2) {
                    if (res3.length() < 5) continue;
                    String[] res4 = res3.trim().split("\\s+");
                    WirelessAccessPoint wap = waptmp.get(res4[1].toUpperCase());
                    if (wap != null) {
                        wap.setMac(res4[0].toUpperCase());
                        // Only access points not already known are saved and counted; existing
                        // ones are left untouched on this path.
                        WirelessAccessPoint oldwap = findByMac(wap.getMac());
                        if (oldwap == null) {
                            newCount++;
                            update(wap);
                        }
                    }
                }
            } catch (Exception x) {
                log.error(x.toString());
            } finally {
                try {
                    telnet.disconnect();
                } catch (IOException e) {
                }
            }
        } else
            // HUAWEI
            if ("Huawei".equals(as.getType())) {
                try {
                    // The server's password doubles as the SNMP community; the agent is queried on
                    // UDP 161 with 2 retries and a 5000 ms timeout.
                    CommunityTarget target = new CommunityTarget();
                    target.setCommunity(new OctetString(as.getPassword()));
                    target.setAddress(GenericAddress.parse("udp:" + as.getIpOrRealIp() + "/161"));
                    target.setRetries(2);
                    target.setTimeout(5000);
                    target.setVersion(SnmpConstants.version2c);

                    long now = System.currentTimeMillis();

                    // walk
                    final String mac_oid = ".1.3.6.1.4.1.2011.6.139.13.3.10.1.2"; // HUAWEI-WLAN-AP-MIB::hwApInfoApMac
                    final String type_oid = ".1.3.6.1.4.1.2011.6.139.13.3.10.1.4"; // HUAWEI-WLAN-AP-MIB::hwApInfoApType
                    final String name_oid = ".1.3.6.1.4.1.2011.6.139.13.3.10.1.5"; // HUAWEI-WLAN-AP-MIB::hwApInfoApName

                    // Each column is walked separately, and results are keyed by full OID with a
                    // leading dot.
                    Map<String, String> h_mac = doWalk(mac_oid, target);
                    Map<String, String> h_type = doWalk(type_oid, target);
                    Map<String, String> h_name = doWalk(name_oid, target);

                    log.debug("walk tables: h_mac {}, h_type {}, h_name {}", h_mac.size(), h_type.size(), h_name.size());

                    for (String oid2 : h_mac.keySet()) {
                        String mac = h_mac.get(oid2);
                        // The other columns are found by swapping the column number in the OID, so
                        // they share the row index; for example ...13.3.10.1.2.7 maps to
                        // ...13.3.10.1.4.7 and ...13.3.10.1.5.7. A missing row gives a null type
                        // or name.
                        String oid4 = oid2.replace("13.3.10.1.2", "13.3.10.1.4");
                        String type = h_type.get(oid4);
                        String oid5 = oid2.replace("13.3.10.1.2", "13.3.10.1.5");

                        final String mac_oid_sub = ".1.3.6.1.4.1.2011.6.139.13.3.10.1.2.";
                        final int pos = mac_oid_sub.length();

                        // The row index after the MAC column prefix is used only in the log line.
                        String oid_last = oid2.substring(pos);

                        String name = h_name.get(oid5);
                        mac = mac.toUpperCase();
                        log.debug("Huawei SNMP entry oid: {} mac: {} type: {} name: '{}'", oid_last, mac, type, name);

                        // Known access points are refreshed with model, name, access server and
                        // last-seen time and saved again; only new ones raise newCount.
                        WirelessAccessPoint wap = findByMac(mac);
                        if (wap == null) {
                            wap = new WirelessAccessPoint();
                            wap.setMac(mac);
                            wap.setEnabled(true);
                            wap.setVendor("Huawei");
                            wap.setFirstSeen(now);
                            newCount++;
                        }
                        wap.setModel(type);
                        wap.setName(name);
                        wap.setAccessServer(as.getIp());
                        wap.setLastSeen(now);
                        update(wap);
                    }

                } catch (Exception x) {
                    log.error(x.toString());
                }
            }

        return newCount + "";
    }

    /**
     * A null vendor becomes "unknown". A multi-word vendor keeps only its first word unless it
     * starts with "Hewlett Packard", so "Cisco Systems, Inc" becomes "Cisco". A single word is
     * returned unchanged.
     */
    private String trimVendor(String v) {
        if (v != null) {
            int j = v.indexOf(' ');
            if (j != -1) {
                if (v.startsWith("Hewlett Packard")) return v;
                return v.substring(0, j);
            }
        } else
            return "unknown";
        return v;
    }

    /**
     * Bytes are read one at a time and cast to char; the suffix is tested only when the pattern's
     * last character arrives. The text before the pattern is returned, or null if the stream ends
     * first.
     */
    private String readUntil(InputStream in, String pattern) throws IOException {
        char lastChar = pattern.charAt(pattern.length() - 1);
        StringBuilder sb = new StringBuilder();
        int c;
        while ((c = in.read()) != -1) {
            char ch = (char) c;
            sb.append(ch);
            if (ch == lastChar) {
                String str = sb.toString();
                if (str.endsWith(pattern))
                    return str.substring(0, str.length() - pattern.length());
            }
        }
        return null;
    }

    /**
     * flush sends the command immediately instead of leaving it buffered.
     */
    private void write(PrintStream out, String value) {
        out.println(value);
        out.flush();
    }

    /**
     * With true, enabled records are counted by scanning the cache; with false, the base class
     * count is used.
     */
    public long getCount(boolean countEnabled) {
        if (countEnabled) {
            long j = 0;
            Collection<WirelessAccessPoint> list = findAll();
            for (WirelessAccessPoint wap : list)
                if (wap.isEnabled()) j++;
            return j;
        } else
            return super.getCount();
    }


    /**
     * A fresh UDP transport is opened per walk and closed on both return paths. Failed or empty
     * events are logged or skipped, so a partial or empty map can come back.
     */
    private Map<String, String> doWalk(String tableOid, Target target) throws IOException {
        Map<String, String> result = new TreeMap<String, String>();
        DefaultUdpTransportMapping transport = new DefaultUdpTransportMapping();
        transport.setSocketTimeout(5000);
        Snmp snmp = new Snmp(transport);
        transport.listen();
        TreeUtils treeUtils = new TreeUtils(snmp, new DefaultPDUFactory());
        List<TreeEvent> events = treeUtils.getSubtree(target, new OID(tableOid));
        if (events == null || events.size() == 0) {
            log.error("Error: Unable to read table...");
            snmp.close();
            return result;
        }
        for (TreeEvent event : events) {
            if (event == null) {
                continue;
            }
            if (event.isError()) {
                log.error("Error: table OID [" + tableOid + "] " + event.getErrorMessage());
                continue;
            }
            VariableBinding[] varBindings = event.getVariableBindings();
            if (varBindings == null || varBindings.length == 0) {
                continue;
            }
            for (VariableBinding varBinding : varBindings) {
                if (varBinding == null) {
                    continue;
                }
                result.put("." + varBinding.getOid().toString(), varBinding.getVariable().toString());
            }
        }
        snmp.close();
        return result;
    }

    /**
     * Sorts a copy, so the cache's own order is untouched.
     */
    public Collection<WirelessAccessPoint> findAll(Comparator<WirelessAccessPoint> c) {
        List<WirelessAccessPoint> list = new ArrayList<>(findAll());
        list.sort(c);
        return list;
    }

    @Override
    public WirelessAccessPoint update(WirelessAccessPoint ap) {
        return super.update(ap);
    }

    /**
     * Disables up to count enabled access points, most recently seen first. For example, with
     * count 2 and enabled APs last seen at 300, 200 and 100, those at 300 and 200 are disabled; a
     * count of 0 or less does nothing.
     */
    public void disableAps(int count) {
        if (count <= 0) return;
        for (WirelessAccessPoint ap : findAll(Comparator.comparingLong(WirelessAccessPoint::getLastSeen).reversed())) {
            if (!ap.isEnabled()) continue;
            ap.setEnabled(false);
            update(ap);
            if (--count == 0) break;
        }
    }

    public void cleanExpireMac() {
        // Cleanup is skipped while the scheduled service denies running tasks.
        if (scheduledService.isDenyRunTasks()) return;
        active.executeOnEntries(new CleanExpiredEntryProcessor());
    }

    public static class CleanExpiredEntryProcessor implements EntryProcessor<String, Map<String, Long>> {
        private static final long serialVersionUID = -5227925771475511030L;

        @Override
        public Object process(Map.Entry<String, Map<String, Long>> entry) {
            // Customers whose last sighting is more than the timeout old are removed. For example,
            // with now at 2,000,000 a sighting at 100,000 is 1,900,000 ms old and is dropped. An
            // AP whose map becomes empty keeps its entry.
            Map<String, Long> map = entry.getValue();
            if (map == null) return null;
            long now = System.currentTimeMillis();
            long timeout = ACTIVE_TIMEOUT * 1000L;
            map.entrySet().removeIf(e -> now - e.getValue() > timeout);
            // setValue is what stores the pruned map in the entry.
            entry.setValue(map);
            return null;
        }

        @Override
        public EntryBackupProcessor<String, Map<String, Long>> getBackupProcessor() {
            // Backups rerun the same pruning, reading their own current time.
            return this::process;
        }
    }

    /**
     * SpringAware lets Hazelcast inject the manager through the setter after the task is
     * deserialized on a member; the field is transient, so the manager itself is not serialized.
     */
    @SpringAware
    public static class ClearExpiredMacTask implements Runnable, Serializable {
        private static final long serialVersionUID = -8321425289959243136L;
        private transient WirelessAccessPointManager wirelessAccessPointManager;

        @Autowired
        public void setWirelessAccessPointManager(WirelessAccessPointManager wirelessAccessPointManager) {
            this.wirelessAccessPointManager = wirelessAccessPointManager;
        }

        @Override
        public void run() {
            wirelessAccessPointManager.cleanExpireMac();
        }
    }
}
