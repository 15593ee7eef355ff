/*
 * Persisted template for a batch of vouchers. The Voucher constructor copies its code format,
 * duration, usedTime, speed limits, session length, validity scope and device limit into each
 * voucher. The three-argument constructor fills in the default code format, one device, 168 hours
 * duration and 72 hours usedTime, and leaves the speed limits and session length null. isDef
 * treats a group whose id starts with DEFAULT_GROUP_ID as the default one.
 */
package com.pelvora.wnam.documents;

import org.springframework.data.annotation.Transient;
import org.springframework.data.mongodb.core.mapping.Document;

@Document
public class VoucherGroup extends BaseDocument {

    private static final long serialVersionUID = 433061617619239607L;
    //  префикс кода группы по-умолчанию
    public static final String DEFAULT_GROUP_ID = "iddefault_";
    //  формат кода по-умолчанию
    private static final String DEFAULT_CODE = "XXXX-XXXX";

    private String name; //  имя группы
    /**
     * Capped at 10,000 only through the setter; the constructor stores the given count unchanged.
     */
    private int voucherCount; //  кол-во ваучеров в группе
    private String codeFormat; // формат кода ваучера
    private Integer duration; // продолжительность ваучера в часах, если 0 - безлимит
    private Integer usedTime; // время действия ваучера после активации в часах, 0 - безлимит
    private Integer speedLimitRx; // лимит Rx
    private Integer speedLimitTx; // лимит Tx
    private Integer sessLength; // продолжительность сессии
    private int validityScope;
    //      ограничение по гаджетам
    private Integer allowedDevices; // кол-во ограничение по устройствам

    private String form; // Html страница подключения (загрузки страници)
    private boolean blocked; // признак блокировки всех ваучеров в группе
    private String userId; // код пользователя-создателя группы
    /**
     * Not stored by Spring Data, so it holds 0 after loading until something sets it.
     */
    @Transient
    private int activeCount;


    public VoucherGroup() {
    }

    /**
     * Any field not set here stays null or zero, including speedLimitRx, speedLimitTx, sessLength,
     * form and validityScope.
     */
    public VoucherGroup(String name, int voucherCount, String userId) {
        this.name = name;
        this.voucherCount = voucherCount;
        this.userId = userId;
        this.codeFormat = DEFAULT_CODE;
        this.allowedDevices = 1;
        this.duration = 168;
        this.usedTime = 72;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getVoucherCount() {
        return voucherCount;
    }

    public void setVoucherCount(int voucherCount) {
        // Example: 25,000 becomes 10,000 and 500 stays 500; negative values pass through
        // unchanged.
        this.voucherCount = Math.min(10_000, voucherCount);
    }

    public String getCodeFormat() {
        return codeFormat;
    }

    public void setCodeFormat(String codeFormat) {
        this.codeFormat = codeFormat;
    }

    public Integer getDuration() {
        return duration;
    }

    public void setDuration(Integer duration) {
        this.duration = duration;
    }

    public Integer getUsedTime() {
        return usedTime;
    }

    public void setUsedTime(Integer usedTime) {
        this.usedTime = usedTime;
    }

    public Integer getSpeedLimitRx() {
        return speedLimitRx;
    }

    public void setSpeedLimitRx(Integer speedLimitRx) {
        this.speedLimitRx = speedLimitRx;
    }

    public Integer getSpeedLimitTx() {
        return speedLimitTx;
    }

    public void setSpeedLimitTx(Integer speedLimitTx) {
        this.speedLimitTx = speedLimitTx;
    }

    public Integer getSessLength() {
        return sessLength;
    }

    public void setSessLength(Integer sessLength) {
        this.sessLength = sessLength;
    }

    public Integer getAllowedDevices() {
        // Same null-to-1 default as Voucher, so copying a group with no device limit gives each
        // voucher a limit of 1.
        return allowedDevices==null?1:allowedDevices;
    }

    public void setAllowedDevices(Integer allowedDevices) {
        this.allowedDevices = allowedDevices==null?1:allowedDevices;
    }

    public String getForm() {
        return form;
    }

    public void setForm(String form) {
        this.form = form;
    }

    public boolean isBlocked() {
        return blocked;
    }

    public void setBlocked(boolean blocked) {
        this.blocked = blocked;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public boolean isDef() {
        // A group without an id is never default. Example: an id "iddefault_42" returns true, and
        // "group_iddefault_" returns false.
        return getId() != null && getId().startsWith(DEFAULT_GROUP_ID);
    }


    public int getActiveCount() {
        return activeCount;
    }

    public void setActiveCount(int activeCount) {
        this.activeCount = activeCount;
    }

    public int getValidityScope() {
        return validityScope;
    }

    public void setValidityScope(int validityScope) {
        this.validityScope = validityScope;
    }
}
