/*
 * Holds one group member read from Graph API JSON, adding an admin flag to the id and name
 * inherited from FacebookObject; unknown JSON keys are skipped.
 */
package com.pelvora.wnam.services.socnet.facebook;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Member from /{group-id}/members.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class GroupMember extends FacebookObject {
    private static final long serialVersionUID = 1L;

    /**
     * Stays false when the JSON has no such key.
     */
    private boolean administrator;

    public boolean isAdministrator() {
        return administrator;
    }

    public void setAdministrator(boolean administrator) {
        this.administrator = administrator;
    }

    @Override
    public String toString() {
        return "GroupMember{id='" + getId() + "', name='" + getName() + "', administrator=" + administrator + '}';
    }
}
