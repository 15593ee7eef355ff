/*
 * Facebook group node: the shared id and name, plus the group's privacy setting as Jackson reads
 * it.
 */
package com.pelvora.wnam.services.socnet.facebook;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Group from /{user-id}/groups.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class FacebookGroup extends FacebookObject {
    private static final long serialVersionUID = 1L;

    /**
     * Privacy setting text as Facebook sends it.
     */
    private String privacy;

    public String getPrivacy() {
        return privacy;
    }

    public void setPrivacy(String privacy) {
        this.privacy = privacy;
    }

    @Override
    public String toString() {
        return "FacebookGroup{id='" + getId() + "', name='" + getName() + "', privacy='" + privacy + "'}";
    }
}
