/*
 * Holds the id and name common to Graph API nodes; the group and link types extend it. Being
 * Serializable lets it sit inside serialized objects.
 */
package com.pelvora.wnam.services.socnet.facebook;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;

/**
 * Any Graph API node given as {id, name}: likes, friend lists, a user's location.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class FacebookObject implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Id kept as a string, as the Graph API sends it.
     */
    private String id;
    private String name;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        // Uses the runtime class name, so a subclass without its own toString shows its own name.
        return getClass().getSimpleName() + "{id='" + id + "', name='" + name + "'}";
    }
}
