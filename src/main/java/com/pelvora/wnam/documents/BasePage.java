package com.pelvora.wnam.documents;

/**
 * A stored file: name, MIME type, size in bytes and, when held in the database, its content.
 */
public abstract class BasePage extends BaseDocument {

    private static final long serialVersionUID = 1L;

    private String name;

    private String contentType;

    private long size;

    private byte[] content;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getContentType() {
        return contentType;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public byte[] getContent() {
        return content;
    }

    public void setContent(byte[] content) {
        this.content = content;
    }
}
