/*
 * Device makers with display labels; constants given no label show their name capitalized (SAMSUNG
 * as Samsung), while HTC and LG keep capitals.
 */
package com.pelvora.wnam.documents;

public enum DeviceType {
    APPLE, SAMSUNG, HTC("HTC"), HUAWEI, SONY, LG("LG"), LENOVO, OTHER("Другие");

    public String getLabel() {
        return label;
    }

    private String label;

    DeviceType() {
        this.label = name().substring(0,1)+name().substring(1).toLowerCase();
    }

    DeviceType(String label) {
        this.label = label;
    }
}
