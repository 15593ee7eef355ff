/*
 * Immutable PerformTransaction reply whose values are fixed by the constructor; the time is
 * written as perform_time. The state is whatever the caller passes, and nothing here forces it to
 * be 2.
 */
package com.pelvora.wnam.web.api.payme.merchant;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Result of PerformTransaction: {"transaction": "...", "perform_time": ..., "state": 2}.
 */
public class PerformTransaction {
    private final String transaction;
    @JsonProperty("perform_time")
    private final long performTime;
    private final int state;

    public PerformTransaction(String transaction, long performTime, int state) {
        this.transaction = transaction;
        this.performTime = performTime;
        this.state = state;
    }

    public String getTransaction() {
        return transaction;
    }

    public long getPerformTime() {
        return performTime;
    }

    public int getState() {
        return state;
    }
}
