/*
 * Maps one document in the MongoDB phoneNumbers collection: a code, a from/until range held as
 * strings, and a reference to the PhoneOperator serving that range. Only the operator can be
 * changed after construction; the other fields are fixed by the constructor.
 */
package com.pelvora.wnam.documents;

import org.springframework.data.mongodb.core.index.Indexed;
import org.springframework.data.mongodb.core.mapping.DBRef;
import org.springframework.data.mongodb.core.mapping.Document;

@Document(collection = "phoneNumbers")
public class PhoneNumbers extends BaseDocument {
    private static final long serialVersionUID = 999592911993258653L;

    /**
     * Indexed so that lookups by code use the index instead of scanning the collection.
     */
    @Indexed
    private String code;
    /**
     * The range bounds are strings, so any comparison between them is textual unless the caller
     * parses them first.
     */
    private String from;
    private String until;
    /**
     * Stored as a reference to a separate PhoneOperator document rather than embedded in this one.
     */
    @DBRef
    private PhoneOperator operator;

    public PhoneNumbers(String code, String from, String until, PhoneOperator operator) {
        this.code = code;
        this.from = from;
        this.until = until;
        this.operator = operator;
    }

    public String getCode() {
        return code;
    }

    public String getFrom() {
        return from;
    }

    public String getUntil() {
        return until;
    }

    public PhoneOperator getOperator() {
        return operator;
    }

    public void setOperator(PhoneOperator operator) {
        this.operator = operator;
    }

    @Override
    public String toString() {
        return "PhoneNumbers{" +
                "code='" + code + '\'' +
                ", from='" + from + '\'' +
                ", until='" + until + '\'' +
                ", operator=" + operator +
                '}';
    }
}
