package com.pelvora.wnam.documents;

import org.springframework.data.annotation.Transient;
import org.springframework.data.mongodb.core.mapping.Document;

/**
 * Business client of the personal cabinet. Clients form a tree through {@link #parent}; a root
 * client has no parent.
 */
@Document
public class BClient extends BaseDocument {

    private static final long serialVersionUID = -2304917385521067312L;

    private String name; // название клиента
    private String parent; // код родительского клиента, null у корневых
    /**
     * Name with the chain of parents ("A / B / C"), built by BClientManager and never stored.
     */
    @Transient
    private String fullName;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getParent() {
        return parent;
    }

    public void setParent(String parent) {
        this.parent = parent;
    }

    public String getFullName() {
        return fullName;
    }

    public void setFullName(String fullName) {
        this.fullName = fullName;
    }
}
