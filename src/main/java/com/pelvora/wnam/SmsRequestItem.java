/*
 * Wraps an SmsStat record with mutable per-request state: a retry counter and a receive flag.
 * Identity and contact getters delegate to the wrapped record, and getTime derives elapsed seconds
 * from its stored time. equals and hashCode include the counter and flag, so an item's hash
 * changes after incAttempts, setAttempts or setToReceive.
 */
package com.pelvora.wnam;

import java.io.Serializable;
import java.util.Objects;

public class SmsRequestItem implements Serializable {
    private static final long serialVersionUID = 6126153188479640633L;

    private int attempts;
    private final SmsStat smsStat;
    private boolean to_receive;

    /**
     * Shared placeholder built on an SmsStat that holds only a code, so its ip, mac, phone and
     * vendor read back null and its time is 0.
     */
    public static final SmsRequestItem DUMMY_ITEM = new SmsRequestItem(new SmsStat("0000"));

    public SmsRequestItem(SmsStat smsStat) {
        this.smsStat = smsStat;
        this.attempts = 0;
        this.to_receive = false;
    }

    @Override
    public String toString() {
        return "{ ip=" + getIp() + ", mac=" + getMac() + ", phone=" + getPhone() + ", code=" + getSmscode() + ", attempts=" + attempts + " }";
    }

    public String getIp() {
        return smsStat.getIp();
    }

    public String getPhone() {
        return smsStat.getPhone();
    }

    public String getMac() {
        return smsStat.getMac();
    }

    public String getVendor() {
        return smsStat.getVendor();
    }

    public long getTimestamp() {
        return smsStat.getTime();
    }

    /**
     * Gives the whole seconds elapsed since the record's time, which is read as epoch
     * milliseconds. For example, a time stored 2,500 ms ago gives 2500 / 1000 = 2, because long
     * division truncates before the int cast. For the placeholder, whose time is 0, the value
     * overflows int.
     */
    public int getTime() {
        return (int) ((System.currentTimeMillis() - smsStat.getTime()) / 1000);
    }

    public SmsStat getSmsStat() {
        return smsStat;
    }

    public String getSmscode() {
        return smsStat.getCode();
    }

    public int getAttempts() {
        return attempts;
    }

    /**
     * Uses pre-increment, so the new count is returned and the first call on a fresh item gives 1.
     */
    public int incAttempts() {
        return ++attempts;
    }

    public void setAttempts(int newAttempts) {
        this.attempts = newAttempts;
    }

    public boolean isToReceive() {
        return to_receive;
    }

    public void setToReceive(boolean receive) {
        to_receive = receive;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof SmsRequestItem)) return false;
        SmsRequestItem that = (SmsRequestItem) o;
        // Two items wrapping equal records still differ when their attempt counts or receive flags
        // differ.
        return attempts == that.attempts && to_receive == that.to_receive && Objects.equals(smsStat, that.smsStat);
    }

    @Override
    public int hashCode() {
        return Objects.hash(attempts, smsStat, to_receive);
    }
}
