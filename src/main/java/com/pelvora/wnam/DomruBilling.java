package com.pelvora.wnam;

import com.pelvora.wnam.documents.BaseDocument;

import org.springframework.data.mongodb.core.mapping.Document;

/**
 * Dom.ru billing used to check contract logins and guest phones: its address, the password that
 * signs requests, and the code that contract numbers and portal forms name it by.
 */
@Document
public class DomruBilling extends BaseDocument {

    private static final long serialVersionUID = 7162290517093358219L;

    private String name; // название биллинга
    private String code; // код биллинга (префикс номера договора)
    private String url; // адрес запросов авторизации
    private String password; // ключ подписи запросов

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }
}
