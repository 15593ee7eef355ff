/*
 * One contact entry of an ESIA person: a type code, a verification status, and the confirmed or
 * pending value. EsiaContacts.findByType matches the type against the code constants defined here.
 */
package com.pelvora.wnam.services.socnet.esia;

public class EsiaContact {

    /**
     * Codes compared with the type field; pass one to EsiaContacts.findByType.
     */
    public static final String MOBILE_PHONE = "MBT";
    public static final String HOME_PHONE = "PHN";
    public static final String EMAIL = "EML";
    public static final String OFFICE_EMAIL = "CEM";

    private int  id;
    private String type;        // Идентификатор типа контакта
    private String vrfStu;      // Текущий статус верификации
    private String value;       // Значение контакта
    private String verifyingValue; //Значение контакта, заявленное к подтверждению, размер поля не ограничен;

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getVrfStu() {
        return vrfStu;
    }

    public void setVrfStu(String vrfStu) {
        this.vrfStu = vrfStu;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    /**
     * Значение контакта, заявленное к подтверждению, размер поля не ограничен
     */
    public String getVerifyingValue() {
        return verifyingValue;
    }

    public void setVerifyingValue(String verifyingValue) {
        this.verifyingValue = verifyingValue;
    }

    /**
     * Returns the confirmed value when present, else the value still awaiting confirmation, so an
     * unverified contact still yields something. It is null only when both are null.
     */
    public String getContact(){
        return value == null ? verifyingValue : value;
    }

    @Override
    public String toString() {
        // verifyingValue is appended only when set, which keeps the output short for confirmed
        // contacts.
        return "Contact {" +
                "id=" + id +
                ", type=" + type +
                ", vrfStu=" + vrfStu +
                ", value=" + value +
                 (verifyingValue != null ? ", verifyingValue=" + verifyingValue : "") +
                '}';
    }
}
