package com.pelvora.wnam.services.cardspro;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

/**
 * The customer in CardsPro requests and answers: phone in "+digits" form, and the MAC when a
 * card is issued.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class UserForm {
    private String phone;
    private String mac;

    public UserForm() {
    }

    public UserForm(String phone) {
        this.phone = preparePhone(phone);
    }

    public UserForm(String phone, String mac) {
        this.phone = preparePhone(phone);
        this.mac = mac;
    }

    /**
     * Keeps the digits and puts a plus before them, e.g. "7 (900) 123-45-67" gives "+79001234567".
     */
    public static String preparePhone(String phone) {
        if (phone == null) {
            return null;
        }
        return "+" + phone.replaceAll("[^0-9]", "");
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getMac() {
        return mac;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    @Override
    public String toString() {
        return "UserForm{phone='" + phone + "', mac='" + mac + "'}";
    }
}
