/*
 * Lists the call providers the program can be set to, each with a display title. NONE carries an
 * empty title, and TEST is described as making no call.
 */
package com.pelvora.wnam;

public enum CallProviders {
    NONE(""),
    VMESTOSMS("ВМЕСТОСМС vmestosms.ru"),
    BITCALL("BitCall sc-tehno.ru"),
    SMSC("SMSЦЕНТР smsc.ru"),
    ASTERISK("Локальная АТС Asterisk"),
    ASTERISKPOOL("Локальная АТС Asterisk (пул номеров)"),
    TEST("Тестовый провайдер (без вызова)"),
    NEW_TEL("New-Tel Callpassword.ru"),
    EXTAPI("Произвольный через API");

    private final String title;

    public String getTitle() {
        return title;
    }

    CallProviders(String title) {
        this.title = title;
    }
}
