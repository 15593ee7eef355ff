package com.pelvora.wnam.services.socnet.ya;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.pelvora.wnam.documents.Sex;
import com.pelvora.wnam.documents.SocialProfile;
import com.pelvora.wnam.documents.SocnetType;
import com.pelvora.wnam.services.socnet.AbstractSocnetUser;

import java.util.Date;

/**
 * User from login.yandex.ru/info in JSON format.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class YaUser extends AbstractSocnetUser {

    private String id;
    private String login;
    @JsonProperty("real_name")
    private String realName;
    @JsonProperty("display_name")
    private String displayName;
    /**
     * "male", "female" or null.
     */
    private String sex;
    /**
     * "YYYY-MM-DD".
     */
    private String birthday;
    @JsonProperty("default_email")
    private String defaultEmail;
    @JsonProperty("default_phone")
    private Phone defaultPhone;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getLogin() {
        return login;
    }

    public void setLogin(String login) {
        this.login = login;
    }

    public String getRealName() {
        return realName;
    }

    public void setRealName(String realName) {
        this.realName = realName;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getSex() {
        return sex;
    }

    public void setSex(String sex) {
        this.sex = sex;
    }

    public void setBirthday(String birthday) {
        this.birthday = birthday;
    }

    public String getDefaultEmail() {
        return defaultEmail;
    }

    public void setDefaultEmail(String defaultEmail) {
        this.defaultEmail = defaultEmail;
    }

    public Phone getDefaultPhone() {
        return defaultPhone;
    }

    public void setDefaultPhone(Phone defaultPhone) {
        this.defaultPhone = defaultPhone;
    }

    @Override
    public String getName() {
        return realName != null && !realName.isEmpty() ? realName : displayName;
    }

    @Override
    public Date getBirthday() {
        return parseDate(birthday, "yyyy-MM-dd");
    }

    @Override
    public Sex getUserSex() {
        if ("male".equals(sex)) return Sex.MALE;
        if ("female".equals(sex)) return Sex.FEMALE;
        return Sex.UNDEFINED;
    }

    @Override
    public SocnetType getType() {
        return SocnetType.YANDEX;
    }

    @Override
    public String getHomeUrl() {
        return null;
    }

    @Override
    public SocialProfile convert() {
        SocialProfile sp = super.convert();
        sp.setPhone(defaultPhone != null ? defaultPhone.getNumber() : null);
        return sp;
    }

    @Override
    public String toString() {
        return "YaUser{id='" + id + "', login='" + login + "', name='" + getName() + "', sex='" + sex
                + "', birthday='" + birthday + "'}";
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Phone {
        private String number;

        public String getNumber() {
            return number;
        }

        public void setNumber(String number) {
            this.number = number;
        }
    }
}
