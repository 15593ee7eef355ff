package com.pelvora.wnam.services.system;

/**
 * Name and entry count of a distributed structure.
 */
public class CacheInfo {

    private final String name;

    private final int size;

    public CacheInfo(String name, int size) {
        this.name = name;
        this.size = size;
    }

    public String getName() {
        return name;
    }

    public int getSize() {
        return size;
    }
}
