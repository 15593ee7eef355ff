package com.pelvora.wnam.documents;

import java.io.Serializable;
import java.util.Map;

/**
 * A setting defined in settings2.json, e.g.
 * {"key": "api_key", "type": "string", "def": "", "min": 0, "max": 64,
 *  "description": {"ru": "...", "en": "..."}}.
 * type is one of string, integer, float, boolean; max above 0 turns on the range check (length for
 * strings). value, order, changed and principal are filled at run time.
 */
public class Parameter implements Serializable {

    private static final long serialVersionUID = 1L;

    private String key;

    private String type;

    private String def;

    private int min;

    private int max;

    private Map<String, String> description;

    private String value;

    private int order;

    private long changed;

    private String principal;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getDef() {
        return def;
    }

    public void setDef(String def) {
        this.def = def;
    }

    public int getMin() {
        return min;
    }

    public void setMin(int min) {
        this.min = min;
    }

    public int getMax() {
        return max;
    }

    public void setMax(int max) {
        this.max = max;
    }

    public Map<String, String> getDescription() {
        return description;
    }

    public void setDescription(Map<String, String> description) {
        this.description = description;
    }

    /**
     * The description in the given language, else the Russian one, else the key.
     */
    public String getDescription(String lang) {
        if (description == null) {
            return key;
        }
        String s = description.get(lang);
        if (s == null) {
            s = description.get("ru");
        }
        return s == null ? key : s;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public int getOrder() {
        return order;
    }

    public void setOrder(int order) {
        this.order = order;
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
