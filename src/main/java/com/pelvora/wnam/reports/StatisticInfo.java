/*
 * Carries one snapshot of server and service statistics as a serializable bean. Callers fill it
 * through setters and read it through getters, and no field is computed from another. Several
 * measures are held twice, once as a display string and once as a raw number: uptime, radius
 * response, mongo uptime, SMS counts and call counts. The two forms are set independently.
 * toString renders mostly the raw forms as key=value lines. The nested ProgressBar holds two
 * integer arrays and is itself serializable, so the bars can travel inside a serialized snapshot.
 */
package com.pelvora.wnam.reports;

import java.io.Serializable;

public class StatisticInfo implements Serializable
{
    /**
     * Fixed so the serialized form keeps one version id across recompiles; changing it makes
     * snapshots serialized earlier fail to deserialize with a version mismatch.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Primitive fields default to zero, so a snapshot whose setter was never called reports 0,
     * which looks the same as a measured zero.
     */
    private long   siteCount;
    private long   serverCount;
    
    /**
     * Display text for active services; toString prints only the numeric activeServicesT and
     * activeServicesU, never this string.
     */
    private String activeServices;

    private int    activeServicesT;
    private int    activeServicesU;

    private int    activeAccessPoints;

    private long   customerCount;
    private long   sessionCount;
    private long   activeCustomerCount;
    private long   flowsProcessedCount;
    private long   flowsNFProcessedCount;
    private long   cmdsProcessedCount;
    
    private int    ram;
    private int    cpu;
    private int    hdd;

    /**
     * Display form of uptime, set separately from uptimeRaw; toString prints uptimeRaw under the
     * key uptime.
     */
    private String uptime;
    private long   uptimeRaw;

    private long   adLogins; // AD-пользователи
    private long   adClicks; // AD-клики

    /**
     * Kept beside smsCountS and smsCountV with nothing here deriving one form from the others, so
     * whoever fills the snapshot sets each form on its own.
     */
    private String smsCount; // sms total/validated
    private long   smsCountS; // sms total
    private long   smsCountV; // sms validated

    /**
     * Same split as the SMS fields: this string and callCountS/callCountV are set separately, and
     * only the two numbers reach toString.
     */
    private String callCount; // call total/validated
    private long callCountS; // call total
    private long callCountV; // call validated

    private String radiusResponse;
    /**
     * Boxed, unlike the other raw values, so it stays null until set; toString then prints
     * radiusResponse=null and getRadiusResponseRaw returns null, and unboxing that into a double
     * throws NullPointerException.
     */
    private Double radiusResponseRaw;

    private String mongoUptime;
    private long   mongoUptimeRaw;

    private String mongoOpsCounters;
    
    private int daysToExpiration;
    
    private String mongoPrimaryName;
    private int mongoRSetMembers;    
    
    /**
     * When these are non-null, serializing the snapshot also serializes them, which works because
     * ProgressBar implements Serializable; neither bar appears in toString.
     */
    private ProgressBar siteProgressBar;
    private ProgressBar accessServerProgressBar;
    
    private int pageForModerationCount;
    
    /**
     * clusterRole and hostname are held for readers of the bean but left out of toString, as are
     * activeAccessPoints, pageForModerationCount and both progress bars.
     */
    private String clusterRole;
    private int serversInCluster;
    
    private String version;
    
    private String hostname;
    

    public int getMongoRSetMembers()
    {
        return mongoRSetMembers;
    }

    public void setMongoRSetMembers(int mongoRSetClusterCount)
    {
        this.mongoRSetMembers = mongoRSetClusterCount;
    }

    public String getMongoPrimaryName()
    {
        return mongoPrimaryName;
    }

    public void setMongoPrimaryName(String mongoPrimaryName)
    {
        this.mongoPrimaryName = mongoPrimaryName;
    }

    public long getSiteCount()
    {
        return siteCount;
    }

    public void setSiteCount(long siteCount)
    {
        this.siteCount = siteCount;
    }

    public long getServerCount()
    {
        return serverCount;
    }

    public void setServerCount(long serverCount)
    {
        this.serverCount = serverCount;
    }

    public long getCustomerCount()
    {
        return customerCount;
    }

    public void setCustomerCount(long customersCount)
    {
        customerCount = customersCount;
    }

    public long getActiveCustomerCount()
    {
        return activeCustomerCount;
    }

    public void setActiveCustomerCount(long activeCustomersCount)
    {
        activeCustomerCount = activeCustomersCount;
    }

    public int getRam()
    {
        return ram;
    }

    public void setRam(int ram)
    {
        this.ram = ram;
    }

    public int getCpu()
    {
        return cpu;
    }

    public void setCpu(int cpu)
    {
        this.cpu = cpu;
    }

    public int getHdd()
    {
        return hdd;
    }

    public void setHdd(int hdd)
    {
        this.hdd = hdd;
    }

    public void setFlowsProcessedCount(long flowsProcessedCount)
    {
        this.flowsProcessedCount = flowsProcessedCount;
    }

    public long getFlowsProcessedCount()
    {
        return flowsProcessedCount;
    }

    public void setFlowsNFProcessedCount(long flowsNFProcessedCount)
    {
        this.flowsNFProcessedCount = flowsNFProcessedCount;
    }

    public long getFlowsNFProcessedCount()
    {
        return flowsNFProcessedCount;
    }

    public void setCmdsProcessedCount(long cmdsProcessedCount)
    {
        this.cmdsProcessedCount = cmdsProcessedCount;
    }

    public long getCmdsProcessedCount()
    {
        return cmdsProcessedCount;
    }

    public void setActiveServices(String activeServices)
    {
        this.activeServices = activeServices;
    }

    public String getActiveServices()
    {
        return activeServices;
    }

    public void setUptime(String uptime)
    {
        this.uptime = uptime;
    }

    public String getUptime()
    {
        return uptime;
    }

    public void setAdLogins(long adLogins)
    {
        this.adLogins = adLogins;
    }

    public long getAdLogins()
    {
        return adLogins;
    }

    public void setAdClicks(long adClicks)
    {
        this.adClicks = adClicks;
    }

    public long getAdClicks()
    {
        return adClicks;
    }

    public String getSmsCount()
    {
        return smsCount;
    }

    public void setSmsCount(String smsCount)
    {
        this.smsCount = smsCount;
    }

    public String getCallCount()
    {
        return callCount;
    }

    public void setCallCount(String callCount)
    {
        this.callCount = callCount;
    }

    public String getRadiusResponse()
    {
        return radiusResponse;
    }

    public void setRadiusResponse(String radiusResponse)
    {
        this.radiusResponse = radiusResponse;
    }

    public String getMongoOpsCounters()
    {
        return mongoOpsCounters;
    }

    public void setMongoOpsCounters(String mongoOpsCounters)
    {
        this.mongoOpsCounters = mongoOpsCounters;
    }

    public String getMongoUptime()
    {
        return mongoUptime;
    }

    public void setMongoUptime(String mongoUptime)
    {
        this.mongoUptime = mongoUptime;
    }

    public int getServersInCluster()
    {
        return serversInCluster;
    }

    public void setServersInCluster(int serversInCluster)
    {
        this.serversInCluster = serversInCluster;
    }

    /**
     * Builds one key=value line per field in a fixed order, each ended with the platform line
     * separator, including after the last line. Raw numbers stand in for display strings: with
     * uptimeRaw 3600 the output holds uptime=3600, whatever the uptime string says.
     */
    public String toString()
    {
        StringBuffer sb = new StringBuffer();        
        sb.append("siteCount=" + siteCount).append(System.lineSeparator());
        sb.append("serverCount=" + serverCount).append(System.lineSeparator());
        sb.append("activeServicesT=" + activeServicesT).append(System.lineSeparator());
        sb.append("activeServicesU=" + activeServicesU).append(System.lineSeparator());

        sb.append("customerCount=" + customerCount).append(System.lineSeparator());
        sb.append("sessionCount=" + sessionCount).append(System.lineSeparator());
        sb.append("activeCustomerCount=" + activeCustomerCount).append(System.lineSeparator());

        sb.append("flowsProcessedCount=" + flowsProcessedCount).append(System.lineSeparator());
        sb.append("flowsNFProcessedCount=" + flowsNFProcessedCount).append(System.lineSeparator());
        sb.append("cmdsProcessedCount=" + cmdsProcessedCount).append(System.lineSeparator());
        sb.append("ram=" + ram).append(System.lineSeparator());
        sb.append("cpu=" + cpu).append(System.lineSeparator());
        sb.append("hdd=" + hdd).append(System.lineSeparator());

        // The key is uptime but the value is uptimeRaw, a long, so readers of this text get a
        // number here.
        sb.append("uptime=" + uptimeRaw).append(System.lineSeparator());

        sb.append("adLogins=" + adLogins).append(System.lineSeparator());
        sb.append("adClicks=" + adClicks).append(System.lineSeparator());

        sb.append("smsCountS=" + smsCountS).append(System.lineSeparator());
        sb.append("smsCountV=" + smsCountV).append(System.lineSeparator());
        
        sb.append("callCountS=" + callCountS).append(System.lineSeparator());
        sb.append("callCountV=" + callCountV).append(System.lineSeparator());

        // Prints radiusResponseRaw under the key radiusResponse; a null value appears as the text
        // null.
        sb.append("radiusResponse=" + radiusResponseRaw).append(System.lineSeparator());

        // Prints mongoUptimeRaw under the key mongoUptime, the number rather than the mongoUptime
        // string.
        sb.append("mongoUptime=" + mongoUptimeRaw).append(System.lineSeparator());

        sb.append("mongoOpsCounters=" + mongoOpsCounters).append(System.lineSeparator());
        
        // An unset primary name prints as mongoPrimaryName=null rather than being skipped.
        sb.append("mongoPrimaryName=" + mongoPrimaryName).append(System.lineSeparator());
        sb.append("mongoRSetMembers=" + mongoRSetMembers).append(System.lineSeparator());
        
        sb.append("daysToExpiration=" + daysToExpiration).append(System.lineSeparator());
        
        sb.append("serversInCluster=" + serversInCluster).append(System.lineSeparator());
        
        // version is a String, so an unset version prints as version=null.
        sb.append("version=" + version).append(System.lineSeparator());
        
        return sb.toString();
    }

    public long getUptimeRaw()
    {
        return uptimeRaw;
    }

    public void setUptimeRaw(long uptimeRaw)
    {
        this.uptimeRaw = uptimeRaw;
    }

    public long getMongoUptimeRaw()
    {
        return mongoUptimeRaw;
    }

    public void setMongoUptimeRaw(long mongoUptimeRaw)
    {
        this.mongoUptimeRaw = mongoUptimeRaw;
    }

    public Double getRadiusResponseRaw()
    {
        return radiusResponseRaw;
    }

    public void setRadiusResponseRaw(Double radiusResponseRaw)
    {
        this.radiusResponseRaw = radiusResponseRaw;
    }

    public long getSmsCountS()
    {
        return smsCountS;
    }

    public void setSmsCountS(long sms_send)
    {
        this.smsCountS = sms_send;
    }

    public long getSmsCountV()
    {
        return smsCountV;
    }

    public void setSmsCountV(long smsCountV)
    {
        this.smsCountV = smsCountV;
    }

    public int getActiveServicesT()
    {
        return activeServicesT;
    }

    public void setActiveServicesT(int activeServicesT)
    {
        this.activeServicesT = activeServicesT;
    }

    public int getActiveServicesU()
    {
        return activeServicesU;
    }

    public void setActiveServicesU(int activeServicesU)
    {
        this.activeServicesU = activeServicesU;
    }

    public int getDaysToExpiration()
    {
        return daysToExpiration;
    }

    public void setDaysToExpiration(int daysToExpiration)
    {
        this.daysToExpiration = daysToExpiration;
    }

    public int getActiveAccessPoints()
    {
        return activeAccessPoints;
    }

    public void setActiveAccessPoints(int activeAccessPoints)
    {
        this.activeAccessPoints = activeAccessPoints;
    }

    public ProgressBar getSiteProgressBar()
    {
        return siteProgressBar;
    }

    public void setSiteProgressBar(ProgressBar siteProgressBars)
    {
        this.siteProgressBar = siteProgressBars;
    }

    public ProgressBar getAccessServerProgressBar()
    {
        return accessServerProgressBar;
    }

    public void setAccessServerProgressBar(ProgressBar accessServerProgressBars)
    {
        this.accessServerProgressBar = accessServerProgressBars;
    }

    public int getPageForModerationCount()
    {
        return pageForModerationCount;
    }

    public void setPageForModerationCount(int pageForModerationCount)
    {
        this.pageForModerationCount = pageForModerationCount;
    }

    public long getSessionCount()
    {
        return sessionCount;
    }

    public void setSessionCount(long sessionCount)
    {
        this.sessionCount = sessionCount;
    }

    public String getClusterRole()
    {
        return clusterRole;
    }

    public void setClusterRole(String clusterRole)
    {
        this.clusterRole = clusterRole;
    }

    public String getVersion()
    {
        return version;
    }

    public void setVersion(String version)
    {
        this.version = version;
    }

    /**
     * Holds two six-slot integer arrays, pc and co; with the no-argument constructor both start as
     * six zeros.
     */
    public static final class ProgressBar implements Serializable {
        int[] pc = new int[6];
        int[] co = new int[6];

        public ProgressBar()
        {
        }

        /**
         * Stores the given arrays themselves, not copies, so later writes by the caller show
         * through; arrays of any length, or null, replace the six-slot defaults.
         */
        public ProgressBar(int[] pcs, int[] cos)
        {
            pc = pcs;
            co = cos;
        }

        /**
         * Returns the live array, so writing into it changes this bar and any snapshot holding it.
         */
        public int[] getPc()
        {
            return pc;
        }

        /**
         * Replaces the array reference with no length check, so callers reading six slots must be
         * given six.
         */
        public void setPc(int[] pc)
        {
            this.pc = pc;
        }

        public int[] getCo()
        {
            return co;
        }

        public void setCo(int[] co)
        {
            this.co = co;
        }
    }

    public long getCallCountS()
    {
        return callCountS;
    }

    public void setCallCountS(long callCountS)
    {
        this.callCountS = callCountS;
    }

    public long getCallCountV()
    {
        return callCountV;
    }

    public void setCallCountV(long callCountV)
    {
        this.callCountV = callCountV;
    }

    public String getHostname()
    {
        return hostname;
    }

    public void setHostname(String hostname)
    {
        this.hostname = hostname;
    }
}
