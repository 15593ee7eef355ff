package com.pelvora.wnam.web.dto;

/**
 * An object offered for assignment to a business client: its id, a display name and the client
 * it belongs to.
 */
public class SelectedObject {

    private String id;

    private String name;

    private String bclient;

    public SelectedObject() {
    }

    public SelectedObject(String id, String name, String bclient) {
        this.id = id;
        this.name = name;
        this.bclient = bclient;
    }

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

    public String getBclient() {
        return bclient;
    }

    public void setBclient(String bclient) {
        this.bclient = bclient;
    }
}
