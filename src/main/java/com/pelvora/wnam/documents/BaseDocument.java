package com.pelvora.wnam.documents;

import java.io.Serializable;

/**
 * Base of the Mongo documents: the string id. Documents are also kept in Hazelcast maps, hence
 * Serializable.
 */
public abstract class BaseDocument implements Serializable {

    private static final long serialVersionUID = 1L;

    // Mapped as the document id by its name; a subclass may mark another field with @Id.
    private String id;

    public BaseDocument() {
    }

    public BaseDocument(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }
}
