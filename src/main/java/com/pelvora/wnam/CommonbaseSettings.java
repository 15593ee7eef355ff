package com.pelvora.wnam;

import java.io.Serializable;

/**
 * Connection to the common customer base: its address and key, whether portal lookups ask it
 * online, and the daily "HH:mm" time at which all customers are sent to it.
 */
public class CommonbaseSettings implements Serializable {
    private static final long serialVersionUID = -5528150187066420637L;

    private String url; // адрес общей базы
    private String key; // ключ доступа
    private Boolean onlineRequests; // запрашивать клиентов онлайн
    private String syncTime; // время ежедневной синхронизации, "HH:mm"

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public Boolean getOnlineRequests() {
        return onlineRequests;
    }

    public void setOnlineRequests(Boolean onlineRequests) {
        this.onlineRequests = onlineRequests;
    }

    public String getSyncTime() {
        return syncTime;
    }

    public void setSyncTime(String syncTime) {
        this.syncTime = syncTime;
    }
}
