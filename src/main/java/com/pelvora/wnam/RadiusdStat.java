/*
 * Holds traffic statistics for one IP: request and response counters for authentication,
 * accounting and CoA, the times of the first and last packet, a processing delay and an enabled
 * flag. There are no increment methods, so callers read a counter and set the new total.
 * getLastQuery and the date getters turn the stored millisecond times into an age in seconds and
 * into Date objects.
 */
package com.pelvora.wnam;

import com.pelvora.wnam.utils.Utils;

import java.io.Serializable;
import java.util.Date;

public class RadiusdStat implements Serializable {
    private static final long serialVersionUID = 8917181049256081763L;
    private String ip;
    private long timeFirst; // время первого пакета, мс
    private long timeLast; // время последнего пакета, мс

    private int authReq;
    private int authRespSuccess;
    private int authRespFail;

    private int acctReq;
    private int acctResp;

    private int coaReq;
    private int coaRespSuccess;

    private double processingDelay;

    private boolean enabled;

    /**
     * timeFirst is the creation moment, not a packet time. timeLast stays 0, so getLastQuery
     * returns -1 until setTimeLast is called.
     */
    public RadiusdStat(String ip) {
        this.ip = ip;
        this.timeFirst = System.currentTimeMillis();
        this.enabled = true;
    }

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public long getTimeFirst() {
        return timeFirst;
    }

    public void setTimeFirst(long timeFirst) {
        this.timeFirst = timeFirst;
    }

    public long getTimeLast() {
        return timeLast;
    }

    public void setTimeLast(long timeLast) {
        this.timeLast = timeLast;
    }

    public int getAuthReq() {
        return authReq;
    }

    public void setAuthReq(int authReq) {
        this.authReq = authReq;
    }

    public int getAuthRespSuccess() {
        return authRespSuccess;
    }

    public void setAuthRespSuccess(int authRespSuccess) {
        this.authRespSuccess = authRespSuccess;
    }

    public int getAuthRespFail() {
        return authRespFail;
    }

    public void setAuthRespFail(int authRespFail) {
        this.authRespFail = authRespFail;
    }

    public int getAcctReq() {
        return acctReq;
    }

    public void setAcctReq(int acctReq) {
        this.acctReq = acctReq;
    }

    public int getAcctResp() {
        return acctResp;
    }

    public void setAcctResp(int acctResp) {
        this.acctResp = acctResp;
    }

    public double getProcessingDelay() {
        return processingDelay;
    }

    /**
     * The value is passed through Utils.round with 3 before storing, so getProcessingDelay returns
     * that result, not the raw argument.
     */
    public void setProcessingDelay(double delay) {
        this.processingDelay = Utils.round(delay, 3);
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public Date getFirstDate() {
        return new Date(timeFirst);
    }
    /**
     * While timeLast is still 0, this gives the Date for the epoch, 0 ms.
     */
    public Date getLastDate() {
        return new Date(timeLast);
    }

    public int getCoaReq() {
        return coaReq;
    }

    public void setCoaReq(int coaReq) {
        this.coaReq = coaReq;
    }

    public int getCoaRespSuccess() {
        return coaRespSuccess;
    }

    public void setCoaRespSuccess(int coaRespSuccess) {
        this.coaRespSuccess = coaRespSuccess;
    }

    /**
     * Whole seconds since the last packet, truncated: timeLast 90,500 ms ago gives 90. A result of
     * -1 marks that no time was recorded.
     */
    public int getLastQuery() {
        if(timeLast==0) {
            return -1;
        }

        long now = System.currentTimeMillis();

        return (int) ((now - timeLast)/1000L);
    }

}
