/*
 * Maps the Google userinfo JSON onto the common social-user contract, so callers read name, sex,
 * home page and network type the same way as for the other networks. Each getter reads a field
 * that Jackson filled, and unknown keys are skipped.
 */
package com.pelvora.wnam.services.socnet.google;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.pelvora.wnam.documents.Sex;
import com.pelvora.wnam.documents.SocnetType;
import com.pelvora.wnam.services.socnet.AbstractSocnetUser;

import java.util.Date;

/**
 * User from the oauth2 v1 userinfo endpoint. Google gives no birthday there.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class GoogleUser extends AbstractSocnetUser {

    private String id;
    private String email;
    private String name;
    /**
     * Kept as sent; getUserSex turns it into the Sex enum.
     */
    private String gender;
    private String link;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    @Override
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getGender() {
        return gender;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    public String getLink() {
        return link;
    }

    public void setLink(String link) {
        this.link = link;
    }

    @Override
    public Date getBirthday() {
        return null;
    }

    @Override
    public Sex getUserSex() {
        // Matches the text exactly and case-sensitively, so "Male", any other value or a missing
        // gender all give UNDEFINED.
        if ("male".equals(gender)) return Sex.MALE;
        if ("female".equals(gender)) return Sex.FEMALE;
        return Sex.UNDEFINED;
    }

    @Override
    public SocnetType getType() {
        return SocnetType.GOOGLE;
    }

    @Override
    public String getHomeUrl() {
        // The profile link from the JSON is used as it is, so a user without one has a null home
        // URL.
        return link;
    }

    @Override
    public String toString() {
        return "GoogleUser{id='" + id + "', name='" + name + "', email='" + email + "', gender='" + gender + "', link='" + link + "'}";
    }
}
