/*
 * Read-only row view of a Parameter, and seven of its nine getters pass straight through to the
 * parameter. The description is looked up in the language given at construction. The change time
 * goes through DateUtils.dtf, so the row gets formatted text rather than the stored value.
 */
package com.pelvora.wnam.web.wrappers;

import com.pelvora.wnam.documents.Parameter;
import com.pelvora.wnam.utils.DateUtils;

/**
 * A setting as a row of the additional settings table, described in the request language.
 */
public class SettingsWrapper {

    private final Parameter parameter;

    private final String lang;

    public SettingsWrapper(Parameter parameter, String lang) {
        this.parameter = parameter;
        this.lang = lang;
    }

    public String getKey() {
        return parameter.getKey();
    }

    public String getValue() {
        return parameter.getValue();
    }

    public String getDef() {
        return parameter.getDef();
    }

    public String getType() {
        return parameter.getType();
    }

    public int getMin() {
        return parameter.getMin();
    }

    public int getMax() {
        return parameter.getMax();
    }

    public String getDescription() {
        return parameter.getDescription(lang);
    }

    public String getChanged() {
        return DateUtils.dtf(parameter.getChanged());
    }

    public String getPrincipal() {
        return parameter.getPrincipal();
    }
}
