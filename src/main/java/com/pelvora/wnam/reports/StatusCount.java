/*
 * Pairs a notification type with a total count and a MAC count, and turns the type into a
 * localized label. The language comes only from setLang, which the constructors do not set, so
 * setLang is called before getStatusLabel to choose one.
 */
package com.pelvora.wnam.reports;

import com.pelvora.wnam.documents.NotificationType;
import com.pelvora.wnam.services.Messages;

public class StatusCount
{
    private NotificationType status;
    private int              count;
    private int              macCount;
    private String           lang;

    public StatusCount()
    {
    }

    public StatusCount(NotificationType status, int count, int macCount)
    {
        this.status = status;
        this.count = count;
        this.macCount = macCount;
    }

    public NotificationType getStatus()
    {
        return status;
    }

    public void setStatus(NotificationType status)
    {
        this.status = status;
    }

    public int getCount()
    {
        return count;
    }

    public void setCount(int count)
    {
        this.count = count;
    }

    public int getMacCount()
    {
        return macCount;
    }

    public void setMacCount(int macCount)
    {
        this.macCount = macCount;
    }

    public void setLang(String lang)
    {
        this.lang = lang;
    }

    public String getStatusLabel()
    {
        // Builds the key as notification_type. followed by the enum constant's name; a null status
        // returns an empty string without any lookup.
        return status != null ? Messages.getString("notification_type." + status.name(), lang) : "";
    }
}
