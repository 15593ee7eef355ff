/*
 * Mutable bean for the CreateTransaction reply, filled through its setters. The field annotation
 * also renames the getter's property, so the time is written as create_time. Fields never set keep
 * their defaults: 0 for the time and state, null for transaction.
 */
package com.pelvora.wnam.web.api.payme.merchant;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Result of CreateTransaction: {"create_time": ..., "transaction": "...", "state": 1}.
 */
public class CreateTransaction {
    @JsonProperty("create_time")
    private long createTime;
    private String transaction;
    private int state;

    public long getCreateTime() {
        return createTime;
    }

    public void setCreateTime(long createTime) {
        this.createTime = createTime;
    }

    public String getTransaction() {
        return transaction;
    }

    public void setTransaction(String transaction) {
        this.transaction = transaction;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }
}
