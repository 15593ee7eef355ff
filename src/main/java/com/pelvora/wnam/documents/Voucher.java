/*
 * Persisted voucher whose limits are copied from a VoucherGroup when it is created. Its expiry
 * time is computed twice: once by the constructor from the group duration, then again by
 * activate() from both duration and usedTime. Status moves from NOT_ACTIVATED to ACTIVATED on
 * activate(). setBlocked switches a voucher to BLOCKED and back, choosing the restored state by
 * whether customerId is set. The customer id and MAC setters append rather than replace, so
 * repeated calls build space-separated lists. Times are milliseconds from
 * System.currentTimeMillis, and hours are converted at 3600000L per hour.
 */
package com.pelvora.wnam.documents;

import com.pelvora.wnam.utils.Utils;

import org.springframework.data.annotation.Transient;
import org.springframework.data.mongodb.core.mapping.Document;

@Document
public class Voucher extends BaseDocument {

    private static final long serialVersionUID = 6448022461308690636L;

    /**
     * toString returns the Russian caption, so string concatenation shows the caption, while
     * name() and valueOf still use the constant names.
     */
    public enum Status {
        NOT_ACTIVATED("Не активирован"), ACTIVATED("Активирован"), BLOCKED("Блокирован");

        private final String caption;

        Status(String caption) {
            this.caption = caption;
        }

        @Override
        public String toString() {
            return caption;
        }
    }

    private String code; // Код ваучера
    private long createTime; // время создания ваучера
    private String groupId; // код группы, в которой создан ваучер
    private Status status; // статус ваучера
    private long activateTime; // время активации
    private long expireTime; // время окончания действия
    private String customerId; // код клиента, активировавшего ваучер
    private String customerMac; // mac клиента, активировавшего ваучер
    private String name; // имя клиента, активировавшего ваучер
    private String note; // дополнительное поле
    // параметры из группы ваучеров
    private Integer duration; // продолжительность ваучера в часах, если 0 - безлимит
    private Integer usedTime; // время действия ваучера после активации в часах,
    // 0 - безлимит
    private Integer speedLimitRx; // лимит Rx
    private Integer speedLimitTx; // лимит Tx
    private Integer sessLength; // продолжительность сессии
    private int validityScope;

    // ограничение по гаджетам
    private Integer allowedDevices; // кол-во ограничение по устройствам
    private int activatedCount;
    /**
     * Marked transient for Spring Data, so phone lives only in memory and is not stored with the
     * document.
     */
    @Transient
    private String phone;

    public Voucher() {
    }

    /**
     * Copies the group's limits as they are at this moment. vg.getDuration() must be non-null
     * because the expiry line below unboxes it in a comparison.
     */
    public Voucher(VoucherGroup vg, String note) {
        this.code = Utils.generateVoucherCode(vg.getCodeFormat());
        this.groupId = vg.getId();
        this.allowedDevices = vg.getAllowedDevices();
        this.duration = vg.getDuration();
        this.usedTime = vg.getUsedTime();
        this.speedLimitRx = vg.getSpeedLimitRx();
        this.speedLimitTx = vg.getSpeedLimitTx();
        this.sessLength = vg.getSessLength();
        this.status = Status.NOT_ACTIVATED;
        // createTime must be set before expireTime is computed, since the expiry is measured from
        // it.
        this.createTime = System.currentTimeMillis();
        this.validityScope = vg.getValidityScope();
        //  если время действия ваучера задано безлимитно
        this.expireTime = (duration == 0 ? 0 : createTime + 3600000L * duration);
        this.note = note;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public long getCreateTime() {
        return createTime;
    }

    public void setCreateTime(long createTime) {
        this.createTime = createTime;
    }

    public String getGroupId() {
        return groupId;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public Status getStatus() {
        return status;
    }

    public void setStatus(Status status) {
        this.status = status;
    }

    public long getActivateTime() {
        return activateTime;
    }

    public void setActivateTime(long activateTime) {
        this.activateTime = activateTime;
    }

    public long getExpireTime() {
        return expireTime;
    }

    public void setExpireTime(long expireTime) {
        this.expireTime = expireTime;
    }

    public String getCustomerId() {
        return customerId;
    }

    public void setCustomerId(String customerId) {
        // Appends rather than replaces: with a stored "a", a call with "b" leaves "a b". Only a
        // null or empty current value is overwritten, and passing the same id twice stores it
        // twice.
        this.customerId = (this.customerId == null || this.customerId.length() == 0)?customerId:(this.customerId + " " + customerId);
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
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
        // A missing device limit reads as 1, and the setter stores the same default, so a set
        // never leaves null behind.
        return allowedDevices==null?1:allowedDevices;
    }

    public void setAllowedDevices(Integer allowedDevices) {
        this.allowedDevices = allowedDevices==null?1:allowedDevices;
    }

    /**
     * Recomputes expireTime from whichever limits are non-zero; both duration and usedTime must be
     * non-null because they are unboxed. Example: created at hour 0 with duration 168 and usedTime
     * 72, activated at hour 100, gives min(100 + 72, 0 + 168) = 168, so the creation-based limit
     * wins. A negative value matches no branch and leaves expireTime as it was.
     */
    public void activate() {
        this.status = Status.ACTIVATED;
        this.activateTime = System.currentTimeMillis();
        if (duration == 0 && usedTime == 0) {      // если время действия задано безлимитно
            expireTime = 0;
        } else if (duration > 0 && usedTime > 0) { // если задано время действия и время активации
            // The earlier of two deadlines applies: usedTime counted from activation, or duration
            // counted from creation.
            expireTime = Math.min(activateTime + 3600000L * usedTime, createTime + 3600000L * duration);
        } else if (duration > 0 && usedTime == 0) { // если задано только время действия
            expireTime = createTime + 3600000L * duration;
        } else if (duration == 0 && usedTime > 0) {// если задано только время активации
            expireTime = activateTime + 3600000L * usedTime;
        }
    }

    public int getActivatedCount() {
        return activatedCount;
    }

    public void setActivatedCount(int activatedCount) {
        this.activatedCount = activatedCount;
    }

    public String getCustomerMac() {
        return customerMac;
    }

    public void setCustomerMac(String customerMac) {
        // Same appending rule as setCustomerId: an existing value gets a space and the new MAC
        // added to it.
        this.customerMac = (this.customerMac == null || this.customerMac.length() == 0)?customerMac:(this.customerMac + " " + customerMac);
    }

    public boolean isBlocked() {
        return this.status == Status.BLOCKED;
    }

    /**
     * blocked must be non-null because it is unboxed. Unblocking only changes a BLOCKED voucher.
     * It restores ACTIVATED when customerId is set, even to an empty string, and NOT_ACTIVATED
     * otherwise; a voucher that is not blocked keeps its status.
     */
    public void setBlocked(Boolean blocked) {
        if (blocked) {
            this.status = Status.BLOCKED;
        } else {
            if (this.status == Status.BLOCKED) {
                this.status = this.customerId==null?Status.NOT_ACTIVATED:Status.ACTIVATED;
            }
        }
    }

    public int getValidityScope() {
        return validityScope;
    }

    public void setValidityScope(int validityScope) {
        this.validityScope = validityScope;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }
}
