/*
 * Maps the Facebook /me answer onto the portal's common social user. The raw birthday and gender
 * strings become a Date and a Sex only through the overrides. convert fills the profile's location
 * from location, or else hometown, and its friend count from the friends summary. An error answer
 * leaves the profile fields null and puts the error object in error.
 */
package com.pelvora.wnam.services.socnet.facebook;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.pelvora.wnam.documents.Sex;
import com.pelvora.wnam.documents.SocialProfile;
import com.pelvora.wnam.documents.SocnetType;
import com.pelvora.wnam.services.socnet.AbstractSocnetUser;

import java.util.Date;
import java.util.Map;

/**
 * User from /me with the fields FacebookService asks for. An error answer fills error instead.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class FacebookUser extends AbstractSocnetUser {

    private String id;
    private String name;
    private String gender;
    /**
     * "MM/DD/YYYY", or only "MM/DD" or "YYYY" when the user shares part of it.
     */
    private String birthday;
    private FacebookObject location;
    private FacebookObject hometown;
    private String email;
    /**
     * Only the summary of the friends edge is read, for the total count.
     */
    private Friends friends;
    private String link;
    private Map<String, Object> error;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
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

    /**
     * No plain string getter exists; getBirthday below returns the parsed date instead.
     */
    public void setBirthday(String birthday) {
        this.birthday = birthday;
    }

    public FacebookObject getLocation() {
        return location;
    }

    public void setLocation(FacebookObject location) {
        this.location = location;
    }

    public FacebookObject getHometown() {
        return hometown;
    }

    public void setHometown(FacebookObject hometown) {
        this.hometown = hometown;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public Friends getFriends() {
        return friends;
    }

    public void setFriends(Friends friends) {
        this.friends = friends;
    }

    public String getLink() {
        return link;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public Map<String, Object> getError() {
        return error;
    }

    public void setError(Map<String, Object> error) {
        this.error = error;
    }

    /**
     * Null unless the full date with the year is shared.
     */
    @Override
    public Date getBirthday() {
        // Length picks the full form: "MM/DD" has 5 characters and "YYYY" has 4, so only the
        // 10-character "MM/DD/YYYY" reaches parseDate.
        if (birthday == null || birthday.length() != 10) return null;
        return parseDate(birthday, "MM/dd/yyyy");
    }

    @Override
    public Sex getUserSex() {
        // Matches the lower-case values as sent; anything else, null included, is UNDEFINED.
        if ("male".equals(gender)) return Sex.MALE;
        if ("female".equals(gender)) return Sex.FEMALE;
        return Sex.UNDEFINED;
    }

    @Override
    public SocnetType getType() {
        return SocnetType.FB;
    }

    @Override
    public String getHomeUrl() {
        return link;
    }

    @Override
    public SocialProfile convert() {
        SocialProfile sp = super.convert();
        // The current location is preferred; hometown is used only when location is absent.
        FacebookObject place = location != null ? location : hometown;
        sp.setLocation(place != null ? place.getName() : null);
        // The friend count is set only when a summary came back; otherwise the profile keeps what
        // the parent class set.
        if (friends != null && friends.getSummary() != null) {
            sp.setFriends(friends.getSummary().getTotalCount());
        }
        return sp;
    }

    @Override
    public String toString() {
        // The error part appears only when an error is present. The email is printed in full.
        return "FacebookUser{id='" + id + "', name='" + name + "', gender='" + gender + "', birthday='" + birthday
                + "', location=" + location + ", hometown=" + hometown + ", email='" + email + "', link='" + link
                + "'" + (error != null ? ", error=" + error : "") + '}';
    }

    /**
     * JSON wrapper of the friends edge; only its summary is mapped.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Friends {
        private Summary summary;

        public Summary getSummary() {
            return summary;
        }

        public void setSummary(Summary summary) {
            this.summary = summary;
        }
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Summary {
        /**
         * Maps total_count; an absent count reads as 0 because the field is an int.
         */
        @JsonProperty("total_count")
        private int totalCount;

        public int getTotalCount() {
            return totalCount;
        }

        public void setTotalCount(int totalCount) {
            this.totalCount = totalCount;
        }
    }
}
