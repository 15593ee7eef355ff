/*
 * Adapts OK user JSON, or the error body sent in its place, to the shared social-user form. The
 * name comes from name or, failing that, from the first and last name. The birthday text is parsed
 * only when asked for, gender text becomes Sex, and convert adds the city to the profile that the
 * parent builds.
 */
package com.pelvora.wnam.services.socnet.ok;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.pelvora.wnam.documents.Sex;
import com.pelvora.wnam.documents.SocialProfile;
import com.pelvora.wnam.documents.SocnetType;
import com.pelvora.wnam.services.socnet.AbstractSocnetUser;

import java.util.Date;

/**
 * User from users.getCurrentUser, and the users listed with discussions and likes. An error answer
 * of the API arrives in the same body, so the error fields are read here too.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class OkUser extends AbstractSocnetUser {

    private String uid;
    private String name;
    @JsonProperty("first_name")
    private String firstName;
    @JsonProperty("last_name")
    private String lastName;
    /**
     * "male" or "female".
     */
    private String gender;
    /**
     * "yyyy-MM-dd".
     */
    private String birthday;
    private Location location;
    /**
     * Stays 0 when the JSON has no error_code, which is how a user body is told apart from an
     * error body.
     */
    @JsonProperty("error_code")
    private int errorCode;
    @JsonProperty("error_msg")
    private String errorMsg;

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    @Override
    public String getName() {
        // A non-null name wins even if it is empty; only a null name falls back to joining the
        // parts.
        if (name != null) return name;
        // Missing parts become empty text around the single space, so a first name alone gives
        // that name plus a trailing space, and neither part gives a single space.
        return (firstName != null ? firstName : "") + " " + (lastName != null ? lastName : "");
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getGender() {
        return gender;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    /**
     * There is no String getter; the raw text is reached only through getBirthday, which returns a
     * Date.
     */
    public void setBirthday(String birthday) {
        this.birthday = birthday;
    }

    public Location getLocation() {
        return location;
    }

    public void setLocation(Location location) {
        this.location = location;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    public String getErrorMsg() {
        return errorMsg;
    }

    public void setErrorMsg(String errorMsg) {
        this.errorMsg = errorMsg;
    }

    @Override
    public Date getBirthday() {
        // Hands the raw text and a pattern matching values such as 1990-03-05 to the inherited
        // parseDate, which decides how null or malformed text is handled.
        return parseDate(birthday, "yyyy-MM-dd");
    }

    @Override
    public Sex getUserSex() {
        // Exact, case-sensitive match; any other text, or none, gives UNDEFINED.
        if ("male".equals(gender)) return Sex.MALE;
        if ("female".equals(gender)) return Sex.FEMALE;
        return Sex.UNDEFINED;
    }

    @Override
    public SocnetType getType() {
        return SocnetType.OK;
    }

    @Override
    public String getHomeUrl() {
        return "https://ok.ru/profile/" + uid;
    }

    @Override
    public SocialProfile convert() {
        // The parent fills the common profile fields first. Only location is set here, from the
        // city alone, and it stays null when there is no location object.
        SocialProfile sp = super.convert();
        sp.setLocation(location != null ? location.getCity() : null);
        return sp;
    }

    @Override
    public String toString() {
        // Appends the error part only for a non-zero errorCode, and shows the name through getName
        // so the fallback applies.
        return "OkUser{uid='" + uid + "', name='" + getName() + "', gender='" + gender + "', birthday='" + birthday
                + "', location=" + location + (errorCode != 0 ? ", errorCode=" + errorCode + ", errorMsg='" + errorMsg + "'" : "") + '}';
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Location {
        private String city;
        private String country;

        public String getCity() {
            return city;
        }

        public void setCity(String city) {
            this.city = city;
        }

        public String getCountry() {
            return country;
        }

        public void setCountry(String country) {
            this.country = country;
        }

        @Override
        public String toString() {
            // Plain "city, country" text; a missing part prints as null.
            return city + ", " + country;
        }
    }
}
