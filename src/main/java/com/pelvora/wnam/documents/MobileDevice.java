/*
 * Stores one Mongo document in mobileDevices for each device MAC and notification status, with
 * first and last seen times and a hit count. The three-argument constructor starts a record at the
 * current time with count 1, and incCount and setLastTime update it later. The language is held
 * only in memory to localize getStatusLabel.
 */
package com.pelvora.wnam.documents;

import com.pelvora.wnam.services.Messages;

import org.springframework.data.annotation.Transient;
import org.springframework.data.mongodb.core.mapping.Document;

@Document(collection = "mobileDevices")
public class MobileDevice extends BaseDocument {
	private static final long serialVersionUID = 3158182561576097594L;
	private String mac;
    private long firstTime;
    private long lastTime;
	private int count;
	private String site;
    private NotificationType status;
    /**
     * Spring Data's Transient keeps this out of the stored document, so it must be set again
     * through setLang after loading.
     */
    @Transient
    private String lang;


    public MobileDevice() {
	}

	public MobileDevice(final String aMac, final String aSite, NotificationType status) {
        super(genId(aMac, status));
		mac = aMac;
		site = aSite;
        this.status = status;
		setFirstTime(System.currentTimeMillis());
		setLastTime(getFirstTime());
		count = 1;
	}

    /**
     * Joins the mac, an underscore and the status's string form, so one MAC gets a separate record
     * per status; a null status gives the suffix null.
     */
    public static String genId(String mac, NotificationType status) {
        return mac+"_"+status;
    }

    public String getMac() {
		return mac;
	}

	public void setMac(final String aName) {
		mac = aName;
	}

	public long getFirstTime() {
		return firstTime;
	}

	public void setFirstTime(final long aFirstTime) {
		firstTime = aFirstTime;
	}

	public long getLastTime() {
		return lastTime;
	}

	public void setLastTime(final long aLastTime) {
		lastTime = aLastTime;
	}

	public int getCount() {
		return count;
	}

	public void setCount(final int aValue) {
		count = aValue;
	}

	public String getSite() {
		return site;
	}

	public void setSite(final String aValue) {
		this.site = aValue;
	}

    public NotificationType getStatus() {
        return status;
    }

    public void setStatus(NotificationType status) {
        this.status = status;
    }

    public void incCount() {
		count++;
	}

	public void setLang(String lang) {
		this.lang = lang;
	}

	/**
	 * Puts the status order before the text for key notification_type plus the status name;
	 * returns empty when status is null.
	 */
	public String getStatusLabel() {
		return status!=null ? status.getOrder()+" "+Messages.getString("notification_type."+status.name(), lang) : "";
	}

	@Override
	public String toString() {
		return "MobileDevice{" +
				"mac='" + getId() + '\'' +
				", firstTime=" + firstTime +
				", lastTime=" + lastTime +
				", count=" + count +
				", site_id='" + site + '\'' +
				", status=" + status +
				'}';
	}
}
