package com.pelvora.wnam.documents;

import org.springframework.data.mongodb.core.mapping.Document;

/**
 * Stored value of a setting (id is the setting key), with when and by whom it was last changed.
 */
@Document
public class AppParameter extends BaseDocument {

    private static final long serialVersionUID = 1L;

    private String value;

    private long changed;

    private String principal;

    public AppParameter() {
    }

    public AppParameter(String key) {
        super(key);
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public long getChanged() {
        return changed;
    }

    public void setChanged(long changed) {
        this.changed = changed;
    }

    public String getPrincipal() {
        return principal;
    }

    public void setPrincipal(String principal) {
        this.principal = principal;
    }
}
