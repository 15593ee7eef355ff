/*
 * Holds a Yandex Audience segment, both as JSON for the API and as a Java-serializable value.
 * Unknown keys are skipped when reading, and null fields are left out when writing.
 */
package com.pelvora.wnam.services.socnet.ya;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.Date;

/**
 * Yandex Audience segment. It is kept with the web interface user so later exports add to it; the
 * confirm request sends only the fields that are set.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class Segment implements Serializable {
    /**
     * Fixed version for Java serialization of stored segments.
     */
    private static final long serialVersionUID = 1L;

    /**
     * The wrapper types here and for hashed let an unset value stay null and so be left out of the
     * written JSON, whereas a primitive would always be sent.
     */
    private Integer id;
    private String name;
    private Boolean hashed;
    @JsonProperty("content_type")
    private String contentType;
    /**
     * Read from and written as create_time; the Date format follows the JSON mapper's settings.
     */
    @JsonProperty("create_time")
    private Date createdAt;
    /**
     * Raw status text from the API; nothing here checks its value.
     */
    private String status;

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Boolean getHashed() {
        return hashed;
    }

    public void setHashed(Boolean hashed) {
        this.hashed = hashed;
    }

    public String getContentType() {
        return contentType;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    public Date getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(Date createdAt) {
        this.createdAt = createdAt;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    @Override
    public String toString() {
        return "Segment{id=" + id + ", name='" + name + "', hashed=" + hashed + ", contentType='" + contentType
                + "', createdAt=" + createdAt + ", status='" + status + "'}";
    }
}
