/*
 * Pairs a language code with a map of named page parameters for that language.
 */
package com.pelvora.wnam.documents;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * Page parameters of one language of a page container.
 */
public class LangParameters implements Serializable {
    private static final long serialVersionUID = 1L;

    private String lang;
    /**
     * Starts as an empty map, so a new object never returns null, but setParameters can replace it
     * with null; the getter returns this same map, so changes callers make to it alter this
     * object.
     */
    private Map<String, String> parameters = new HashMap<>();

    public LangParameters() {
    }

    public LangParameters(String lang) {
        this.lang = lang;
    }

    public String getLang() {
        return lang;
    }

    public void setLang(String lang) {
        this.lang = lang;
    }

    public Map<String, String> getParameters() {
        return parameters;
    }

    public void setParameters(Map<String, String> parameters) {
        this.parameters = parameters;
    }
}
