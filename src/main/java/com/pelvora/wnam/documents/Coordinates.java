/*
 * Holds a latitude and longitude pair as unparsed strings; no parsing or range check is done, so
 * any text is kept exactly as given.
 */
package com.pelvora.wnam.documents;

import java.io.Serializable;

/**
 * Geographic position of a site, kept as the strings entered ("0" when unknown).
 */
public class Coordinates implements Serializable {
    private static final long serialVersionUID = 1L;

    private String latitude;
    private String longitude;

    /**
     * Leaves both values null, which is distinct from the "0" used for an unknown position.
     */
    public Coordinates() {
    }

    public Coordinates(String latitude, String longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public String getLatitude() {
        return latitude;
    }

    public void setLatitude(String latitude) {
        this.latitude = latitude;
    }

    public String getLongitude() {
        return longitude;
    }

    public void setLongitude(String longitude) {
        this.longitude = longitude;
    }
}
