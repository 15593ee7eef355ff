package com.pelvora.wnam.documents.paidaccess;

import com.pelvora.wnam.PaymentStat;

import java.io.Serializable;

/**
 * A customer's payment in progress, kept in the cluster map of unprocessed transactions under the
 * customer's MAC until it is paid and, for short periods, until its paid time expires.
 */
public class PaymentTransaction implements Serializable {
    private static final long serialVersionUID = -6573893201440170329L;

    /**
     * REQUEST: sent to the gateway; CHECK: the gateway created it; CONFIRM: paid.
     */
    public enum Status {
        REQUEST, CHECK, CONFIRM
    }

    private String transactionId; // идентификатор платежа у шлюза
    private String orderId; // номер заказа
    private String mac; // mac клиента
    private String phone; // телефон клиента
    private String site; // код сайта
    private String code; // код, переданный с формы оплаты
    private String tariffId; // код тарифа
    private int tariffElementId; // номер элемента тарифа
    private double amount; // сумма
    private int period; // оплачиваемое время в часах
    private long time; // время создания запроса
    private long expire; // время, после которого запись удаляется и сессия клиента останавливается
    private boolean test; // тестовый платёж
    private Status status;
    private int state; // состояние по протоколу Payme: 1 создана, 2 проведена, <0 отменена
    private long createTime;
    private long performTime;
    private long cancelTime;
    private Integer cancelReason;

    public PaymentTransaction() {
    }

    /**
     * A payment already done, rebuilt from its stored record.
     */
    public PaymentTransaction(PaymentStat ps) {
        this.transactionId = ps.getInvoiceId();
        this.orderId = ps.getOrderId();
        this.phone = ps.getPhone();
        this.site = ps.getSiteId();
        this.tariffId = ps.getTariffId();
        this.tariffElementId = ps.getTariffElementId();
        this.amount = ps.getAmount();
        this.status = Status.CONFIRM;
        this.state = 2;
        this.performTime = ps.getTime();
    }

    public String getTransactionId() {
        return transactionId;
    }

    public void setTransactionId(String transactionId) {
        this.transactionId = transactionId;
    }

    public String getOrderId() {
        return orderId;
    }

    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }

    public String getMac() {
        return mac;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getSite() {
        return site;
    }

    public void setSite(String site) {
        this.site = site;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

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

    public double getAmount() {
        return amount;
    }

    public void setAmount(double amount) {
        this.amount = amount;
    }

    public int getPeriod() {
        return period;
    }

    public void setPeriod(int period) {
        this.period = period;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public long getExpire() {
        return expire;
    }

    public void setExpire(long expire) {
        this.expire = expire;
    }

    public boolean isTest() {
        return test;
    }

    public void setTest(boolean test) {
        this.test = test;
    }

    public Status getStatus() {
        return status;
    }

    public void setStatus(Status status) {
        this.status = status;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    public long getCreateTime() {
        return createTime;
    }

    public void setCreateTime(long createTime) {
        this.createTime = createTime;
    }

    public long getPerformTime() {
        return performTime;
    }

    public void setPerformTime(long performTime) {
        this.performTime = performTime;
    }

    public long getCancelTime() {
        return cancelTime;
    }

    public void setCancelTime(long cancelTime) {
        this.cancelTime = cancelTime;
    }

    public Integer getCancelReason() {
        return cancelReason;
    }

    public void setCancelReason(Integer cancelReason) {
        this.cancelReason = cancelReason;
    }
}
