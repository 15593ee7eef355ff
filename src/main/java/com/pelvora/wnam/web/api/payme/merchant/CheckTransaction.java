/*
 * Immutable reply to a CheckTransaction call, set once through the constructor and read back by
 * Jackson through the getters. The field annotations rename the matching getter properties too, so
 * the three times come out as create_time, perform_time and cancel_time.
 */
package com.pelvora.wnam.web.api.payme.merchant;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Result of CheckTransaction: times, transaction, state and cancel reason (null while not
 * cancelled).
 */
public class CheckTransaction {
    private final String transaction;
    private final int state;
    @JsonProperty("create_time")
    private final long createTime;
    @JsonProperty("perform_time")
    private final long performTime;
    @JsonProperty("cancel_time")
    private final long cancelTime;
    /**
     * ALWAYS keeps the reason key in the output as null, even when the mapper is set to drop
     * nulls, so a transaction that is not cancelled still carries reason: null.
     */
    @JsonInclude(JsonInclude.Include.ALWAYS)
    private final Integer reason;

    public CheckTransaction(String transaction, int state, long createTime, long performTime, long cancelTime, Integer reason) {
        this.transaction = transaction;
        this.state = state;
        this.createTime = createTime;
        this.performTime = performTime;
        this.cancelTime = cancelTime;
        this.reason = reason;
    }

    public String getTransaction() {
        return transaction;
    }

    public int getState() {
        return state;
    }

    public long getCreateTime() {
        return createTime;
    }

    public long getPerformTime() {
        return performTime;
    }

    public long getCancelTime() {
        return cancelTime;
    }

    public Integer getReason() {
        return reason;
    }
}
