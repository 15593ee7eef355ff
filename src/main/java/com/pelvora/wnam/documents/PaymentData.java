/*
 * Holds a client's payment state as a plain serializable bean that Jackson maps to and from JSON:
 * the latest payment (time, invoice, order, amount), running totals, a paid-until value, site and
 * tariff references, and time or traffic grants. Each field is read and written only through its
 * own getter and setter. No method derives one field from another, so callers must keep the totals
 * and last-payment values consistent themselves.
 */
package com.pelvora.wnam.documents;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

/**
 * Incoming JSON with properties this class lacks is accepted rather than rejected. On output only
 * null object fields (the Strings and addUnits) are dropped; primitives such as 0 or false can
 * never be null, so they are always written.
 */
@JsonIgnoreProperties(ignoreUnknown=true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class PaymentData implements java.io.Serializable {

    private static final long serialVersionUID = 75682734528346528L;

    /**
     * Primitive numbers default to 0 when never set, so an unset lastPaymentTime or paidUntil
     * looks the same as an explicit zero.
     */
    private long		lastPaymentTime;
    private String		lastPaymentInvoice;
    private String		lastPaymentOrder;
    private double		lastPaymentAmount;
    /**
     * The count and the sum are set separately. Recording a payment means updating both, plus the
     * last-payment fields, because nothing here keeps them in step.
     */
    private int			totalPaymentCount;
    private double		totalPaymentAmount;
    private long		paidUntil;
    private String		paidAtSite;
    private String		tariffId;
    private int			tariffElementId;
    private boolean		showAdv;
    private boolean     resetPayStatus;
    /**
     * Paired with addUnits, which names the unit this count is in; for example addTime 2 with
     * HOUR.
     */
    private int         addTime;
    private TimeUnits   addUnits;
    private int         volumeLimitRx;
    private int         volumeLimitTx;

    /**
     * The enum is package-private, so only code in this package can name the type, even though
     * getAddUnits and setAddUnits are public.
     */
    enum TimeUnits {
        MINUTE, HOUR, DAY, MONTH
    };

    public long getLastPaymentTime() {
        return lastPaymentTime;
    }
    public void setLastPaymentTime(long lastPaymentTime) {
        this.lastPaymentTime = lastPaymentTime;
    }

    public double getLastPaymentAmount() {
        return lastPaymentAmount;
    }
    public void setLastPaymentAmount(double lastPaymentAmount) {
        this.lastPaymentAmount = lastPaymentAmount;
    }

    public double getTotalPaymentAmount() {
        return totalPaymentAmount;
    }
    public void setTotalPaymentAmount(double totalPaymentAmount) {
        this.totalPaymentAmount = totalPaymentAmount;
    }

    public long getPaidUntil() {
        return paidUntil;
    }
    public void setPaidUntil(long paidUntil) {
        this.paidUntil = paidUntil;
    }

    public String getPaidAtSite() {
        return paidAtSite;
    }
    public void setPaidAtSite(String paidAtSite) { this.paidAtSite = paidAtSite; }

    public String getTariffId() {
        return tariffId;
    }
    public void setTariffId(String tariffId) {
        this.tariffId = tariffId;
    }

    public int getTariffElementId() {
        return tariffElementId;
    }
    public void setTariffElementId(int tariffElementId) {
        this.tariffElementId = tariffElementId;
    }

    public boolean isResetPayStatus() {
        return resetPayStatus;
    }
    public void setResetPayStatus(boolean resetPayStatus) {
        this.resetPayStatus = resetPayStatus;
    }

    public int getAddTime() {
        return addTime;
    }
    public void setAddTime(int addTime) {
        this.addTime = addTime;
    }

    public TimeUnits getAddUnits() {
        return addUnits;
    }
    public void setAddUnits(TimeUnits addUnits) {
        this.addUnits = addUnits;
    }

    public int getTotalPaymentCount() {
        return totalPaymentCount;
    }
    public void setTotalPaymentCount(int totalPaymentCount) {
        this.totalPaymentCount = totalPaymentCount;
    }

    public String getLastPaymentInvoice() { return lastPaymentInvoice; }
    public void setLastPaymentInvoice(String lastPaymentInvoice) { this.lastPaymentInvoice = lastPaymentInvoice; }

    public String getLastPaymentOrder() { return lastPaymentOrder; }
    public void setLastPaymentOrder(String lastPaymentOrder) { this.lastPaymentOrder = lastPaymentOrder; }

    public boolean isShowAdv() {
        return showAdv;
    }
    public void setShowAdv(boolean showAdv) { this.showAdv = showAdv; }

    public int getVolumeLimitRx() {
        return volumeLimitRx;
    }
    public void setVolumeLimitRx(int volumeLimitRx) { this.volumeLimitRx = volumeLimitRx; }

    public int getVolumeLimitTx() {
        return volumeLimitTx;
    }
    public void setVolumeLimitTx(int volumeLimitTx) { this.volumeLimitTx = volumeLimitTx; }
}
