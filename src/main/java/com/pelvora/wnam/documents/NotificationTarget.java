/*
 * Mongo document mapped to the "notificationTargets" collection that describes one notification
 * target. It holds the notification types it reacts to, an enabled flag, and a site scope given
 * either by allSites or by an explicit set of site identifiers. It also holds a handler kind with
 * its matching settings, repeat-handling options, and flags for which event fields to send. Usage
 * is tracked through createDate, lastUseDate and the numberExecute counter, which incNumberExecute
 * bumps. Apart from getTypeLabel and incNumberExecute, every member is a plain getter or setter
 * that Spring Data uses for persistence.
 */
package com.pelvora.wnam.documents;

import java.util.Collection;
import java.util.EnumSet;
import java.util.Set;

import org.springframework.data.mongodb.core.mapping.Document;

@Document(collection="notificationTargets")
public class NotificationTarget extends BaseDocument {

	private static final long serialVersionUID = -6840343018412606053L;

	/**
	 * Handler kind; scriptPath, requestUrl and mlaAddress/mlaPassword are separate fields that are
	 * set independently of this value.
	 */
	public static enum HandlerType {
        SCRIPT,
        GET,
        POST,
        MLA
    }

    /**
     * Each constant carries a display label, returned by getLabel, that is distinct from its enum
     * name.
     */
    public static enum UniqueCriteria {
        MAC ("MAC"),
        MAC_SITE ("\u041c\u0410\u0421+\u043f\u043b\u043e\u0449\u0430\u0434\u043a\u0430");

        private final String label;

        private UniqueCriteria(String label) {
            this.label = label;
        }

        public String getLabel() {
            return label;
        }
    }

	/**
	 * EnumSet.noneOf requires NotificationType to be an enum and starts empty. setTypes can
	 * replace it with any Collection, and getTypeLabel then follows that collection's iteration
	 * order.
	 */
	private Collection<NotificationType> types = EnumSet.noneOf(NotificationType.class);
	
	private String name;
	
	/**
	 * The Boolean wrappers default to false, but the setters accept null, so callers that unbox
	 * them must allow for null.
	 */
	private Boolean enabled = false;
	
	private long createDate;

    private long lastUseDate;
	
	private int numberExecute;
	
	/**
	 * sites starts null, and nothing in this class keeps it consistent with allSites.
	 */
	private Boolean allSites = false;
	
	private Set<String> sites;

    private HandlerType handlerType;
    private String scriptPath;
    private String requestUrl;
    private String mlaAddress;
    private String mlaPassword;

    /**
     * These defaults apply to a new instance: notHandleSimilar is true, handleTimeout is 600 and
     * uniqueCriteria is MAC.
     */
    private Boolean notHandleSimilar = true;
    private Integer handleTimeout = 600;
    private UniqueCriteria uniqueCriteria = UniqueCriteria.MAC;

    /**
     * Every send flag starts false, so no event field is sent until it is enabled.
     */
    private Boolean sendMac = false;
    private Boolean sendCustomer = false;
    private Boolean sendSiteId = false;
    private Boolean sendSite = false;
    private Boolean sendSessionId = false;
    private Boolean sendSession = false;
    private Boolean sendIP = false;
    private Boolean sendApMac = false;

    public Collection<NotificationType> getTypes() {
        return types;
    }

    public void setTypes(Collection<NotificationType> types) {
        this.types = types;
    }

    /**
     * Joins each type's label with commas, then drops the trailing comma. For example, labels "A"
     * and "B" give "A,B," and then "A,B". If types is null, the loop throws NullPointerException.
     */
    public String getTypeLabel() {
        StringBuilder sb = new StringBuilder();
        for (NotificationType t: types) {
            sb.append(t.getLabel());
            sb.append(",");
        }
        // The length guard keeps an empty set returning "", since delete(-1, 0) on an empty
        // builder would throw StringIndexOutOfBoundsException.
        if (sb.length() > 0)
            sb.delete(sb.length()-1, sb.length());

        return sb.toString();
    }

    public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public Boolean getEnabled() {
		return enabled;
	}
	public void setEnabled(Boolean enabled) {
		this.enabled = enabled;
	}
	public long getCreateDate() {
		return createDate;
	}
	public void setCreateDate(long createDate) {
		this.createDate = createDate;
	}
	public int getNumberExecute() {
		return numberExecute;
	}
	public void setNumberExecute(int numberExecute) {
		this.numberExecute = numberExecute;
	}
    /**
     * The pre-increment returns the updated count, so a counter of 4 becomes 5 and the method
     * returns 5.
     */
    public int incNumberExecute() {
        return ++this.numberExecute;
    }
	public Boolean getAllSites() {
		return allSites;
	}
	public void setAllSites(Boolean allSites) {
		this.allSites = allSites;
	}
	public Set<String> getSites() {
		return sites;
	}
	public void setSites(Set<String> sites) {
		this.sites = sites;
	}

    public HandlerType getHandlerType() {
        return handlerType;
    }

    public void setHandlerType(HandlerType handlerType) {
        this.handlerType = handlerType;
    }

    public String getScriptPath() {
        return scriptPath;
    }

    public void setScriptPath(String scriptPath) {
        this.scriptPath = scriptPath;
    }

    public String getRequestUrl() {
        return requestUrl;
    }

    public void setRequestUrl(String requestUrl) {
        this.requestUrl = requestUrl;
    }

    public String getMlaAddress() {
        return mlaAddress;
    }

    public void setMlaAddress(String mlaAddress) {
        this.mlaAddress = mlaAddress;
    }

    public String getMlaPassword() {
        return mlaPassword;
    }

    public void setMlaPassword(String mlaPassword) {
        this.mlaPassword = mlaPassword;
    }

    public Boolean getNotHandleSimilar() {
        return notHandleSimilar;
    }

    public void setNotHandleSimilar(Boolean notHandleSimilar) {
        this.notHandleSimilar = notHandleSimilar;
    }

    public Integer getHandleTimeout() {
        return handleTimeout;
    }

    public void setHandleTimeout(Integer handleTimeout) {
        this.handleTimeout = handleTimeout;
    }

    public UniqueCriteria getUniqueCriteria() {
        return uniqueCriteria;
    }

    public void setUniqueCriteria(UniqueCriteria uniqueCriteria) {
        this.uniqueCriteria = uniqueCriteria;
    }

    public Boolean getSendMac() {
        return sendMac;
    }

    public void setSendMac(Boolean sendMac) {
        this.sendMac = sendMac;
    }

    public Boolean getSendCustomer() {
        return sendCustomer;
    }

    public void setSendCustomer(Boolean sendCustomer) {
        this.sendCustomer = sendCustomer;
    }

    public Boolean getSendSiteId() {
        return sendSiteId;
    }

    public void setSendSiteId(Boolean sendSiteId) {
        this.sendSiteId = sendSiteId;
    }

    public Boolean getSendSite() {
        return sendSite;
    }

    public void setSendSite(Boolean sendSite) {
        this.sendSite = sendSite;
    }

    public Boolean getSendSessionId() {
        return sendSessionId;
    }

    public void setSendSessionId(Boolean sendSessionId) {
        this.sendSessionId = sendSessionId;
    }

    public Boolean getSendSession() {
        return sendSession;
    }

    public void setSendSession(Boolean sendSession) {
        this.sendSession = sendSession;
    }

    public Boolean getSendIP() {
        return sendIP;
    }

    public void setSendIP(Boolean sendIP) {
        this.sendIP = sendIP;
    }

    /**
     * lastUseDate starts at 0 and only changes through its setter, unlike numberExecute, which
     * also has incNumberExecute.
     */
    public long getLastUseDate() {
        return lastUseDate;
    }

    public void setLastUseDate(long lastUseDate) {
        this.lastUseDate = lastUseDate;
    }

    public Boolean getSendApMac() {
        return sendApMac;
    }

    public void setSendApMac(Boolean sendApMac) {
        this.sendApMac = sendApMac;
    }
}
