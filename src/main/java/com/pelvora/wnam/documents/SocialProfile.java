/*
 * A serializable bean holding one customer's profile from a social network, tagged with the
 * network type, with every field read and written through plain accessors without checks or
 * derived values. Only the type can be set at construction, so everything else starts as null or
 * zero until a setter runs. A profile never filled keeps 0 in age, friends, created, updated,
 * num_changes and num_updates, which the class cannot tell apart from a real zero.
 */
package com.pelvora.wnam.documents;

import java.io.Serializable;
import java.util.Date;

/**
 * Social network profile of a customer, taken at the social network login.
 */
public class SocialProfile implements Serializable {
    /**
     * Kept fixed so profiles serialized before a field is added or removed still deserialize;
     * fields absent from the stream take their defaults.
     */
    private static final long serialVersionUID = 1L;

    private SocnetType type;
    private String name;
    /**
     * The getter hands back this same Date object, so a caller that modifies it changes the stored
     * birthdate.
     */
    private Date birthdate;
    private Sex sex;
    /**
     * Stored on its own: nothing here computes it from birthdate, so the two can disagree.
     */
    private int age;
    private String url;
    private String location;
    private int friends;
    private String phone;
    private String snils;
    private long created;
    private long updated;
    private int num_changes;
    private int num_updates;

    public SocialProfile() {
    }

    public SocialProfile(SocnetType type) {
        this.type = type;
    }

    public SocnetType getType() {
        return type;
    }

    public void setType(SocnetType type) {
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Date getBirthdate() {
        return birthdate;
    }

    public void setBirthdate(Date birthdate) {
        this.birthdate = birthdate;
    }

    public Sex getSex() {
        return sex;
    }

    public void setSex(Sex sex) {
        this.sex = sex;
    }

    public int getAge() {
        return age;
    }

    public void setAge(int age) {
        this.age = age;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public int getFriends() {
        return friends;
    }

    public void setFriends(int friends) {
        this.friends = friends;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getSnils() {
        return snils;
    }

    public void setSnils(String snils) {
        this.snils = snils;
    }

    public long getCreated() {
        return created;
    }

    public void setCreated(long created) {
        this.created = created;
    }

    public long getUpdated() {
        return updated;
    }

    public void setUpdated(long updated) {
        this.updated = updated;
    }

    public int getNum_changes() {
        return num_changes;
    }

    public void setNum_changes(int num_changes) {
        this.num_changes = num_changes;
    }

    public int getNum_updates() {
        return num_updates;
    }

    public void setNum_updates(int num_updates) {
        this.num_updates = num_updates;
    }
}
