/*
 * Holds one parsed flow row in memory. It has no mapping annotation and does not implement
 * Serializable, so it is neither stored nor serialized as it is. Its getUrl joins the protocol,
 * numeric addresses and ports into one readable line.
 */
package com.pelvora.wnam;

import com.pelvora.wnam.utils.Utils;

/**
 * One flow row read from the nfdump csv output. Addresses are IPv4 as long, times epoch millis.
 */
public class NfdFlow {

    private long time_start;
    private long time_end;
    /**
     * A long can hold the whole unsigned IPv4 range up to 4,294,967,295, which a signed int
     * cannot.
     */
    private long src_ip;
    private long dst_ip;
    private int src_port;
    private int dst_port;
    private String proto;
    private long frames;
    private long octets;

    /**
     * The flow as "proto src:port -> dst:port", shown where a stored flow has its url.
     */
    public String getUrl() {
        // Example: proto "TCP", src_port 51234 and dst_port 443 give "TCP <src>:51234 ->
        // <dst>:443", with each address written as Utils.longToString returns it. A null proto
        // prints as "null".
        return proto + " " + Utils.longToString(src_ip) + ":" + src_port + " -> " + Utils.longToString(dst_ip) + ":" + dst_port;
    }

    public long getTime_start() {
        return time_start;
    }

    public void setTime_start(long time_start) {
        this.time_start = time_start;
    }

    public long getTime_end() {
        return time_end;
    }

    public void setTime_end(long time_end) {
        this.time_end = time_end;
    }

    public long getSrc_ip() {
        return src_ip;
    }

    public void setSrc_ip(long src_ip) {
        this.src_ip = src_ip;
    }

    public long getDst_ip() {
        return dst_ip;
    }

    public void setDst_ip(long dst_ip) {
        this.dst_ip = dst_ip;
    }

    public int getSrc_port() {
        return src_port;
    }

    public void setSrc_port(int src_port) {
        this.src_port = src_port;
    }

    public int getDst_port() {
        return dst_port;
    }

    public void setDst_port(int dst_port) {
        this.dst_port = dst_port;
    }

    public String getProto() {
        return proto;
    }

    public void setProto(String proto) {
        this.proto = proto;
    }

    public long getFrames() {
        return frames;
    }

    public void setFrames(long frames) {
        this.frames = frames;
    }

    public long getOctets() {
        return octets;
    }

    public void setOctets(long octets) {
        this.octets = octets;
    }
}
