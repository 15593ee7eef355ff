/*
 * SMS directions with Russian titles. toString returns the title, so string concatenation shows
 * the label rather than the constant name.
 */
package com.pelvora.wnam.documents;

public enum SmsDirection {
    SEND("Отправка"),
    RECEIVE("Получение"),
    ENTER("Ввод");

    private String title;

    SmsDirection(String title) {
        this.title = title;
    }

    @Override
    public String toString() { return title; }

    public String getTitle() {
        return title;
    }
}
