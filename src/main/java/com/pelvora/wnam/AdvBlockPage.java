package com.pelvora.wnam;

import com.pelvora.wnam.documents.BasePage;

import org.springframework.data.mongodb.core.mapping.Document;

/**
 * One file of an advertising block (html template, image, ...). The main html page is the one
 * shown to the client.
 */
@Document(collection = "advBlockPage")
public class AdvBlockPage extends BasePage {

    private static final long serialVersionUID = 1L;

    private boolean main;

    public boolean isMain() {
        return main;
    }

    public void setMain(boolean main) {
        this.main = main;
    }
}
