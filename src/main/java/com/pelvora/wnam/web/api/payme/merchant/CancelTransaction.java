/*
 * Immutable result of a cancel call, serialized by Jackson through its getters. The annotation
 * names the cancelTime property cancel_time in the JSON.
 */
package com.pelvora.wnam.web.api.payme.merchant;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Result of CancelTransaction: {"transaction": "...", "cancel_time": ..., "state": -1 or -2}.
 */
public class CancelTransaction {
    private final String transaction;
    @JsonProperty("cancel_time")
    private final long cancelTime;
    private final int state;

    /**
     * Values are stored exactly as given, with no check of the state or the time.
     */
    public CancelTransaction(String transaction, long cancelTime, int state) {
        this.transaction = transaction;
        this.cancelTime = cancelTime;
        this.state = state;
    }

    public String getTransaction() {
        return transaction;
    }

    public long getCancelTime() {
        return cancelTime;
    }

    public int getState() {
        return state;
    }
}
