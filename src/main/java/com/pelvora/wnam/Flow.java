/*
 * Maps one traffic record to the flow MongoDB collection; the class only stores and returns values
 * and does no summing. sessionId and time are indexed so records can be selected by session or by
 * time range, while customerId is stored without an index.
 */
package com.pelvora.wnam;

import com.pelvora.wnam.documents.BaseDocument;

import org.springframework.data.mongodb.core.index.Indexed;
import org.springframework.data.mongodb.core.mapping.Document;

/**
 * Traffic of one session to one url: frames and octets seen at time (epoch millis).
 */
@Document(collection = "flow")
public class Flow extends BaseDocument {

    private static final long serialVersionUID = 1L;

    @Indexed
    private String sessionId;
    private String customerId;
    @Indexed
    private long time;
    private String url;
    /**
     * frames and octets are long, so they can hold counts above 2,147,483,647.
     */
    private long frames;
    private long octets;

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public String getCustomerId() {
        return customerId;
    }

    public void setCustomerId(String customerId) {
        this.customerId = customerId;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public long getFrames() {
        return frames;
    }

    public void setFrames(long frames) {
        this.frames = frames;
    }

    public long getOctets() {
        return octets;
    }

    public void setOctets(long octets) {
        this.octets = octets;
    }
}
