/*
 * Immutable pair of a dialing code and a country name, both fixed by the constructor.
 */
package com.pelvora.wnam.manager;

/**
 * A country found by its phone prefix.
 */
public class Country {

    private final String code;

    private final String name;

    public Country(String code, String name) {
        this.code = code;
        this.name = name;
    }

    public String getCode() {
        return code;
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        // The plus is added here, so code "34" with name "Spain" prints "Spain (+34)".
        return name + " (+" + code + ")";
    }
}
