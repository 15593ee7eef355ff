/*
 * Immutable statement entry whose id, time and state are fixed at construction without checks and
 * read back through the getters.
 */
package com.pelvora.wnam.web.api.payme.merchant;

/**
 * A transaction entry of GetStatement.
 */
public class Transaction {
    private final String id;
    private final long time;
    private final int state;

    public Transaction(String id, long time, int state) {
        this.id = id;
        this.time = time;
        this.state = state;
    }

    public String getId() {
        return id;
    }

    public long getTime() {
        return time;
    }

    public int getState() {
        return state;
    }
}
