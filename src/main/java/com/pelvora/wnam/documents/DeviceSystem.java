/*
 * Device operating systems with display labels; constants given no label show their name
 * capitalized, so WINDOWS shows as Windows.
 */
package com.pelvora.wnam.documents;

public enum DeviceSystem {
    IOS("IOS"), ANDROID, WINDOWS, OTHER("Другие");

    public String getLabel() {
        return label;
    }

    private String label;

    DeviceSystem() {
        this.label = name().substring(0,1)+name().substring(1).toLowerCase();
    }

    DeviceSystem(String label) {
        this.label = label;
    }
}
