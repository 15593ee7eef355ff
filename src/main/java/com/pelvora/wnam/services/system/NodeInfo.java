package com.pelvora.wnam.services.system;

/**
 * One Hazelcast cluster member and its load.
 */
public class NodeInfo {

    private String uuid;

    private String address;

    private boolean liteMember;

    private String version;

    private SystemInfo systemInfo;

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public boolean isLiteMember() {
        return liteMember;
    }

    public void setLiteMember(boolean liteMember) {
        this.liteMember = liteMember;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public SystemInfo getSystemInfo() {
        return systemInfo;
    }

    public void setSystemInfo(SystemInfo systemInfo) {
        this.systemInfo = systemInfo;
    }
}
