/*
 * Graph object found by URL, with the Open Graph object nested under og_object, which callers
 * check to choose an id.
 */
package com.pelvora.wnam.services.socnet.facebook;

import com.fasterxml.jackson.annotation.JsonProperty;

public class FacebookUrlObject extends FacebookObject {
   
    @JsonProperty("og_object")
    private FacebookObject ogObject;

    public FacebookObject getOgObject() {
        return ogObject;
    }

    public void setOgObject(FacebookObject ogObject) {
        this.ogObject = ogObject;
    }
}
