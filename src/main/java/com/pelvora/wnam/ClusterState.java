/*
 * Stores one cluster node's role record in the MongoDB collection clusterState, with a fixed
 * default role, a changeable current role, and heartbeat and uptime values.
 */
package com.pelvora.wnam;

import com.pelvora.wnam.documents.NamedDocument;

import org.springframework.data.mongodb.core.mapping.Document;

@Document(collection = "clusterState")
public class ClusterState extends NamedDocument {

    private static final long serialVersionUID = -3467458568776L;

    private String defaultRole;
    private String currentRole;
    private long heartbeat;
    private long uptime;


    public ClusterState() {

    }
    /**
     * The id serves as both the default role and the starting current role. defaultRole has no
     * setter, so only this constructor assigns it.
     */
    public ClusterState(String id) {
        super(id);
        this.defaultRole = id;
        this.currentRole = id;
    }

    /**
     * Returns defaultRole, so the name stays the same when setCurrentRole changes the active role.
     */
    @Override
    public String getName() {
        return defaultRole;
    }

    public String getDefaultRole() {
        return defaultRole;
    }

    public String getCurrentRole() {
        return currentRole;
    }

    public void setCurrentRole(String currentRole) {
        this.currentRole = currentRole;
    }

    public long getHeartbeat() {
        return heartbeat;
    }

    public void setHeartbeat(long heartbeat) {
        this.heartbeat = heartbeat;
    }

    public long getUptime() {
        return uptime;
    }

    public void setUptime(long uptime) {
        this.uptime = uptime;
    }
}
