/*
 * Lists mobile operators with a display label for each, grouped by name prefix (none, RB_, UZ_).
 * OTHER and INVERSION are selection options rather than operators.
 */
package com.pelvora.wnam.documents;

public enum PhoneProvider {
    MTS("МТС"),
    BEELINE("Билайн"),
    MEGAFON("Мегафон"),
    YOTA("Yota"),
    TELE2("Теле2"),
    
    RB_BELTEL("Белтелеком (Максифон)"),
    RB_LIFE("life:)"),
    RB_VELCOM("Velcom"),
    RB_MTS("МТС (РБ)"),
    RB_VELCOM_D("Velcom/Diallog"),
    RB_VELCOM_P("Velcom (ПРИВЕТ)"),

    UZ_UMS("UMS"),
    UZ_BEELINE("UZ_Beeline"),
    UZ_UCELL("Ucell"),
    UZ_UZMOBILE("Uzmobile"),
    UZ_PERFECTUM("Perfectum"),
    
    OTHER("Другие"),
    /**
     * Its label reads "Invert selection", meaning it flips the other chosen entries rather than
     * naming an operator.
     */
    INVERSION("Инвертировать выбор");
    
    private String label;

    PhoneProvider(String label) {
        this.label = label;
    }

    public String getLabel() {
        return label;
    }
}
