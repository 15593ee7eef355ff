/*
 * Abstract base for stored documents that expose a name and can be copied; clone delegates to the
 * superclass and returns null, after printing the stack trace, if cloning is refused.
 */
package com.pelvora.wnam.documents;

public abstract class NamedDocument extends BaseDocument implements Cloneable {

    private static final long serialVersionUID = 1976368803310641639L;

    public NamedDocument() {
    }

    public NamedDocument(final String aId) {
        super(aId);
    }

    public abstract String getName();

    @Override
    public NamedDocument clone() {
        try {
            return (NamedDocument) super.clone();
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
            return null;
        }
    }
}
