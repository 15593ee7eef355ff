/*
 * Records, per access server id, the epoch-millisecond time the server was last reachable, in the
 * "accessServerReachable" collection, and derives how many minutes have passed since then.
 */
package com.pelvora.wnam.documents;

import org.springframework.data.mongodb.core.mapping.Document;

@Document(collection = "accessServerReachable")
public class AccessServerReachable extends BaseDocument {
    private static final long serialVersionUID = -617467499872727664L;

    /**
     * Время последней доступности сервера доступа, 0 - нет данных
     */
    private long lastReachable;

    public AccessServerReachable() {
    }

    public AccessServerReachable(String id, long lastReachable) {
        super(id);
        this.lastReachable = lastReachable;
    }


    public long getLastReachable() {
        return lastReachable;
    }

    public void setLastReachable(long lastReachable) {
        this.lastReachable = lastReachable;
    }

    /**
     * Returns -1 when lastReachable is 0 (no data). Otherwise it returns the whole minutes
     * elapsed, truncated by integer division: a value 150000 ms in the past gives 2.
     */
    public int getLastReachableMin() {
        if (lastReachable == 0) {
            return -1;
        } else {
            return (int) ((System.currentTimeMillis() - getLastReachable()) / 60000);
        }
    }

}
