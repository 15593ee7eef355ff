/*
 * A named cache that can be flushed, returning the count dropped.
 */
package com.pelvora.wnam.manager;

public interface FlushedCache {
    long flushCache();
    String getName();
}
