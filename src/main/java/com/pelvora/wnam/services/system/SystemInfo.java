package com.pelvora.wnam.services.system;

import java.io.Serializable;

/**
 * Load of one cluster member in percent: used RAM, CPU, used disk. Sent between members.
 */
public class SystemInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private int ram;

    private int cpu;

    private int hdd;

    public int getRam() {
        return ram;
    }

    public void setRam(int ram) {
        this.ram = ram;
    }

    public int getCpu() {
        return cpu;
    }

    public void setCpu(int cpu) {
        this.cpu = cpu;
    }

    public int getHdd() {
        return hdd;
    }

    public void setHdd(int hdd) {
        this.hdd = hdd;
    }
}
