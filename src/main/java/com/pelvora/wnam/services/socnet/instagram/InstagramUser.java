/*
 * Adapts an Instagram account to the shared social-user form. The display name comes from
 * full_name or the username, and the profile URL is built from the username. Birthday and sex have
 * no source and return fixed values.
 */
package com.pelvora.wnam.services.socnet.instagram;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.pelvora.wnam.documents.Sex;
import com.pelvora.wnam.documents.SocnetType;
import com.pelvora.wnam.services.socnet.AbstractSocnetUser;

import java.io.Serializable;
import java.util.Date;

/**
 * Instagram user, as sent in the token answer and by /users. Serializable, as InstagramToken
 * holds one.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class InstagramUser extends AbstractSocnetUser implements Serializable {
    /**
     * Fixed version for Java serialization of instances.
     */
    private static final long serialVersionUID = 1L;

    private String id;
    private String username;
    @JsonProperty("full_name")
    private String fullName;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getFullName() {
        return fullName;
    }

    public void setFullName(String fullName) {
        this.fullName = fullName;
    }

    @Override
    public String getName() {
        // Falls back to the username when full_name is null or empty. For example, full_name ""
        // with username "user1" gives "user1".
        return fullName != null && !fullName.isEmpty() ? fullName : username;
    }

    @Override
    public Date getBirthday() {
        return null;
    }

    @Override
    public Sex getUserSex() {
        return Sex.UNDEFINED;
    }

    @Override
    public SocnetType getType() {
        return SocnetType.INSTAGRAM;
    }

    @Override
    public String getHomeUrl() {
        // Built from the username rather than the numeric id; the username sits between the site
        // root and a trailing slash.
        return "https://www.instagram.com/" + username + "/";
    }

    @Override
    public String toString() {
        return "InstagramUser{id='" + id + "', username='" + username + "', fullName='" + fullName + "'}";
    }
}
