/*
 * Lists the SMS delivery backends, each with a display title, and exposes only part of them
 * through getValues. That method copies values() up to MPCOMPANY_SOAPXML's ordinal, so the
 * declaration order decides which backends are listed.
 */
package com.pelvora.wnam;

import java.util.Arrays;

public enum SmsProviders {
    NONE(""),
    SMSC("SMSЦЕНТР smsc.ru"),
    SMSTRAFFIC("smstraffic.ru"),
    WEBSMS("WebSms.by"),
    MTS("МТС Коммуникатор"),
    MEGAFON("Мегафон"),
    GAMMU("Локальный сервис gammu (модем)"),
    SCRIPT("Локальный скрипт"),
    KANNEL("Kannel шлюз"),
    MSMPP("Маршрутизация SMPP"),
    MIKROTIK_USB("USB модем в сервере доступа Mikrotik"),
    TEST("Тестовый провайдер (без отправки)"),
    HTTP_GET("Произвольный шлюз по протоколу HTTP GET"),
    HTTP_POST("Произвольный шлюз по протоколу HTTP POST"),

    @Deprecated
    MPCOMPANY_SOAPXML("MPCOMPANY_sms.SmsEndpoint"),

    @Deprecated
    ERTELECOM("ERT_wnam.send_sms");

    private final String title;

    SmsProviders(String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }

    /**
     * The copy length is MPCOMPANY_SOAPXML's ordinal, 14, so the result holds ordinals 0 to 13,
     * from NONE through HTTP_POST. A new constant must be declared above MPCOMPANY_SOAPXML to
     * appear here.
     */
    public static SmsProviders[] getValues() {
        // вернем список провайдеров до MPCOMPANY_SOAPXML, без устаревших
        return Arrays.copyOf(SmsProviders.values(), MPCOMPANY_SOAPXML.ordinal());
    }
}
