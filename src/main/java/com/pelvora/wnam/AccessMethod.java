/*
 * Enumerates the authorization methods a client session can use. Each constant is built with a
 * fixed Russian display title, which is kept in the final title field and returned unchanged by
 * getTitle.
 */
package com.pelvora.wnam;

public enum AccessMethod {
    FORMREP("По умолчанию, замена страницы"),
    TRANSPARENT("Без авторизации"),
    SMSRECV("Получение СМС от абонента"),
    SMS("Отправка СМС абоненту"),    
    CALL("Звонок абоненту"),    
    CALLRECV("Получение звонка от абонента"),
    MOBILEID("Подтверждение MobileId"),
    LOGIN("Ввод логина и пароля"),
    VOUCHER("Ввод кода с ваучера"),
    EDELWEISS("Авторизация в гостиничной системе \"Эдельвейс\""),
    SHELTER("Авторизация в гостиничной системе \"UCS Shelter\""),
    ONECHOTEL("Авторизация в гостиничной системе \"1С Отель\""),
    EXTERNAL("Внешняя система (API)"),
    COMPLEX("Комплексный метод ..."),
    ENTERPRISE("Корпоративная авторизация");

    private final String title;

    private AccessMethod(String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }
}
