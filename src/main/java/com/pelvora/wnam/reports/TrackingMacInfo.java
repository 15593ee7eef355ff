/*
 * Tallies probe and association sightings for one access point, keeping for each kind both a raw
 * event count and the set of distinct MACs seen.
 */
package com.pelvora.wnam.reports;

import java.util.HashSet;
import java.util.Set;

public class TrackingMacInfo
{

    private String apmac;
    private String apname;

    private int    probeCount;
    private int    associatedCount;

    private Set<String> probeMac      = new HashSet<String>();
    private Set<String> associatedMac = new HashSet<String>();

    public TrackingMacInfo()
    {
    }

    public TrackingMacInfo(String apmac)
    {
        this.apmac = apmac;
    }

    public String getApmac()
    {
        return apmac;
    }

    public int getProbeCount()
    {
        return probeCount;
    }

    public int getProbeMacCount()
    {
        return probeMac.size();
    }

    public int getAssociatedCount()
    {
        return associatedCount;
    }

    public int getAssociatedMacCount()
    {
        return associatedMac.size();
    }

    /**
     * Every call counts, repeats included, while the set keeps one entry per MAC: adding a, a, b
     * gives probeCount 3 and getProbeMacCount 2. HashSet accepts null, so a null MAC counts once
     * as distinct.
     */
    public void addProbeMac(String mac)
    {
        probeCount++;
        probeMac.add(mac);
    }

    public void addAssociatedMac(String mac)
    {
        associatedCount++;
        associatedMac.add(mac);
    }

    public String getApname()
    {
        return apname;
    }

    public void setApname(String apname)
    {
        this.apname = apname;
    }
}
