package com.pelvora.wnam;

import com.pelvora.wnam.documents.BaseDocument;

import org.springframework.data.mongodb.core.mapping.Document;

/**
 * One file of an advertising block (html template, image, ...). The main html page is the one
 * shown to the client.
 */
@Document(collection = "advBlockPage")
public class AdvBlockPage extends BaseDocument {

    private static final long serialVersionUID = 1L;

    private String name;
    private String contentType;
    private long size;
    private boolean main;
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

    public boolean isMain() {
        return main;
    }

    public void setMain(boolean main) {
        this.main = main;
    }

    public byte[] getContent() {
        return content;
    }

    public void setContent(byte[] content) {
        this.content = content;
    }
}
