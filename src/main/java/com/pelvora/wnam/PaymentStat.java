/*
 * Maps one payment row to the payments MongoDB collection. Every member is a getter or setter over
 * the fields below, so ids, amounts and times are stored as given, with no checks. A manual change
 * is told apart only by its amount of 0, so it adds nothing when amounts are summed but still
 * appears among the records.
 */
package com.pelvora.wnam;

import com.pelvora.wnam.documents.BaseDocument;

import org.springframework.data.mongodb.core.mapping.Document;

/**
 * Stored record of a payment or of a manual change to a customer's paid access (amount 0).
 */
@Document(collection = "payments")
public class PaymentStat extends BaseDocument {

    /**
     * A fixed serialVersionUID keeps serialized instances readable as long as the fields stay
     * compatible. Changing it makes earlier serialized data fail to load.
     */
    private static final long serialVersionUID = -2148840569140524017L;

    private String customerId; // код клиента
    private String phone; // телефон клиента
    private String siteId; // код сайта
    private String invoiceId; // идентификатор платежа у шлюза
    private String orderId; // номер заказа
    private String tariffId; // код тарифа
    /**
     * tariffElementId is a primitive int that defaults to 0, so an unset element cannot be told
     * apart from element 0.
     */
    private int tariffElementId; // номер элемента тарифа
    private double amount; // сумма
    private long time; // время платежа

    public String getCustomerId() {
        return customerId;
    }

    public void setCustomerId(String customerId) {
        this.customerId = customerId;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getSiteId() {
        return siteId;
    }

    public void setSiteId(String siteId) {
        this.siteId = siteId;
    }

    public String getInvoiceId() {
        return invoiceId;
    }

    public void setInvoiceId(String invoiceId) {
        this.invoiceId = invoiceId;
    }

    public String getOrderId() {
        return orderId;
    }

    public void setOrderId(String orderId) {
        this.orderId = orderId;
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

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }
}
