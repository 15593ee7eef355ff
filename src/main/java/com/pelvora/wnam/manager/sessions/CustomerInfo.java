package com.pelvora.wnam.manager.sessions;

/**
 * Session totals of a customer (or of a period): session count, traffic and summed length or
 * count, as filled by the session aggregations and countRecent.
 */
public class CustomerInfo {

    private String customerId;
    private int sessions;
    private long received;
    private long sent;
    private long sum;

    public String getCustomerId() {
        return customerId;
    }

    public void setCustomerId(String customerId) {
        this.customerId = customerId;
    }

    public int getSessions() {
        return sessions;
    }

    public void setSessions(int sessions) {
        this.sessions = sessions;
    }

    public long getReceived() {
        return received;
    }

    public void setReceived(long received) {
        this.received = received;
    }

    public long getSent() {
        return sent;
    }

    public void setSent(long sent) {
        this.sent = sent;
    }

    public long getSum() {
        return sum;
    }

    public void setSum(long sum) {
        this.sum = sum;
    }
}
