/*
 * Mutable bean for one licence item with no constructor logic or checks. Every field starts null
 * and is filled through its setter, so any getter may return null until it is set.
 */
package com.pelvora.wnam.manager.licenses;

import java.util.Date;

/**
 * One item of a licence: a part number with its amount or value, the sub-key it was sold under,
 * its expiry date and an optional comment.
 */
public class SubLicense {

    private String name;

    private String value;

    private String subKey;

    private String partnumber;

    /**
     * The setter stores the given Date and the getter returns that same object, so a caller who
     * changes it also changes this item's expiry.
     */
    private Date expires;

    private String comment;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getSubKey() {
        return subKey;
    }

    public void setSubKey(String subKey) {
        this.subKey = subKey;
    }

    public String getPartnumber() {
        return partnumber;
    }

    public void setPartnumber(String partnumber) {
        this.partnumber = partnumber;
    }

    public Date getExpires() {
        return expires;
    }

    public void setExpires(Date expires) {
        this.expires = expires;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    @Override
    public String toString() {
        // Null fields print as "null" and expires prints in Date's default form.
        return "SubLicense { name=" + name + ", value=" + value + ", subKey=" + subKey
                + ", partnumber=" + partnumber + ", expires=" + expires + ", comment=" + comment + " }";
    }
}
