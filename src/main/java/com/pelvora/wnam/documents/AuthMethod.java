/*
 * Named authentication method in the "authMethods" collection, pairing a name with its AuthParams
 * settings.
 */
package com.pelvora.wnam.documents;

import org.springframework.data.mongodb.core.mapping.Document;

@Document(collection = "authMethods")
public class AuthMethod extends BaseDocument {

    private static final long serialVersionUID = -6419422825742005188L;

    private String name;

    /**
     * getAp returns this same instance, so changes made through it alter this method's settings.
     */
    private AuthParams ap;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public AuthParams getAp() {
        return ap;
    }

    public void setAp(AuthParams ap) {
        this.ap = ap;
    }

}
