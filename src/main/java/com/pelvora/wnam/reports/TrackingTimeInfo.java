/*
 * Extends the per-access-point MAC tallies with a fixed time window and period label; apmac stays
 * null because only the no-argument parent constructor runs.
 */
package com.pelvora.wnam.reports;

public class TrackingTimeInfo extends TrackingMacInfo
{

    private long   btime;
    private long   etime;
    private String period;

    public TrackingTimeInfo(long btime, long etime, String period)
    {
        this.btime = btime;
        this.etime = etime;
        this.period = period;
    }

    public long getBtime()
    {
        return btime;
    }

    public long getEtime()
    {
        return etime;
    }

    public String getPeriod()
    {
        return period;
    }

}
