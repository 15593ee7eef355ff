package com.pelvora.wnam.documents.paidaccess;

import java.io.Serializable;

/**
 * One purchasable option of a tariff: its price and duration and the limits a payment for it gives
 * the customer. Limits set to 0 leave the customer's own values alone.
 */
public class TariffElement implements Serializable {
    private static final long serialVersionUID = -4418270346602155811L;

    private int number; // номер элемента в тарифе
    private String name; // название
    private double price; // стоимость
    private int duration; // оплаченное время в часах
    private int speedLimitRx; // лимит скорости Rx
    private int speedLimitTx; // лимит скорости Tx
    private int sessionLengthLimit; // продолжительность сессии
    private int volumeLimitRx; // лимит трафика Rx
    private int volumeLimitTx; // лимит трафика Tx

    public int getNumber() {
        return number;
    }

    public void setNumber(int number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public double getPrice() {
        return price;
    }

    public void setPrice(double price) {
        this.price = price;
    }

    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public int getSpeedLimitRx() {
        return speedLimitRx;
    }

    public void setSpeedLimitRx(int speedLimitRx) {
        this.speedLimitRx = speedLimitRx;
    }

    public int getSpeedLimitTx() {
        return speedLimitTx;
    }

    public void setSpeedLimitTx(int speedLimitTx) {
        this.speedLimitTx = speedLimitTx;
    }

    public int getSessionLengthLimit() {
        return sessionLengthLimit;
    }

    public void setSessionLengthLimit(int sessionLengthLimit) {
        this.sessionLengthLimit = sessionLengthLimit;
    }

    public int getVolumeLimitRx() {
        return volumeLimitRx;
    }

    public void setVolumeLimitRx(int volumeLimitRx) {
        this.volumeLimitRx = volumeLimitRx;
    }

    public int getVolumeLimitTx() {
        return volumeLimitTx;
    }

    public void setVolumeLimitTx(int volumeLimitTx) {
        this.volumeLimitTx = volumeLimitTx;
    }
}
