/*
 * Stores a named set of limits for user sessions as a document in the MongoDB collection profiles.
 * Most limits come as a boolean check flag next to one or more nullable Integer values. The
 * profile also holds work-hour strings, an action name, reduced speeds and a status. The class
 * only holds these values through getters and setters; it neither validates them nor links a flag
 * to its value.
 */
package com.pelvora.wnam;

import com.pelvora.wnam.documents.BaseDocument;
import com.pelvora.wnam.documents.ProfileStatus;

import org.springframework.data.mongodb.core.mapping.Document;

@Document(collection = "profiles")
public class Profile extends BaseDocument {

    private static final long serialVersionUID = 1L;

    private String name; // название профиля
    /**
     * Booleans default to false. Integer fields default to null, except the three time fields
     * given defaults below, so callers must check for null before unboxing.
     */
    private boolean checkSessLength;
    private Integer sessLength;
    private boolean checkSpeedLimit;
    private Integer speedLimitRx; // кб/сек
    private Integer speedLimitTx;
    private boolean checkVolumeLimit;
    private Integer volumeLimit; // кб
    private boolean checkSessionCountLimit;
    private Integer sessionCountLimit;
    /**
     * Defaults to 60 minutes.
     */
    private Integer sessionCountTime = 60; // мин
    private boolean checkSessionLengthLimit;
    private Integer sessionLengthLimit; // мин
    /**
     * Defaults to 1440 minutes, that is 24 × 60, one day. sessionVolumeTime below uses the same
     * default.
     */
    private Integer sessionLengthTime = 1440; // мин
    private boolean checkSessionVolumeLimit;
    private Integer sessionVolumeLimit; // кб
    private Integer sessionVolumeTime = 1440; // мин
    private boolean checkWorkhours;
    /**
     * Kept as plain strings; no time format is parsed or checked in this class.
     */
    private String workhoursFrom;
    private String workhoursTo;
    private boolean workhoursWeekend;
    /**
     * Free-form string; no set of allowed values is defined here.
     */
    private String actionOver;
    private Integer speedLimitOverRx; // кб/сек
    private Integer speedLimitOverTx;
    /**
     * Nullable like the other Integer limits, and has no check flag of its own.
     */
    private Integer maxDeviceCount;

    /**
     * Null until setStatus is called or a stored value is loaded.
     */
    private ProfileStatus status;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public ProfileStatus getStatus() {
        return status;
    }

    public void setStatus(ProfileStatus status) {
        this.status = status;
    }

    public boolean isCheckSessLength() {
        return checkSessLength;
    }

    public void setCheckSessLength(boolean checkSessLength) {
        this.checkSessLength = checkSessLength;
    }

    public Integer getSessLength() {
        return sessLength;
    }

    public void setSessLength(Integer sessLength) {
        this.sessLength = sessLength;
    }

    public boolean isCheckSpeedLimit() {
        return checkSpeedLimit;
    }

    public void setCheckSpeedLimit(boolean checkSpeedLimit) {
        this.checkSpeedLimit = checkSpeedLimit;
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

    public boolean isCheckVolumeLimit() {
        return checkVolumeLimit;
    }

    public void setCheckVolumeLimit(boolean checkVolumeLimit) {
        this.checkVolumeLimit = checkVolumeLimit;
    }

    public Integer getVolumeLimit() {
        return volumeLimit;
    }

    public void setVolumeLimit(Integer volumeLimit) {
        this.volumeLimit = volumeLimit;
    }

    public boolean isCheckSessionCountLimit() {
        return checkSessionCountLimit;
    }

    public void setCheckSessionCountLimit(boolean checkSessionCountLimit) {
        this.checkSessionCountLimit = checkSessionCountLimit;
    }

    public Integer getSessionCountLimit() {
        return sessionCountLimit;
    }

    public void setSessionCountLimit(Integer sessionCountLimit) {
        this.sessionCountLimit = sessionCountLimit;
    }

    public Integer getSessionCountTime() {
        return sessionCountTime;
    }

    public void setSessionCountTime(Integer sessionCountTime) {
        this.sessionCountTime = sessionCountTime;
    }

    public boolean isCheckSessionLengthLimit() {
        return checkSessionLengthLimit;
    }

    public void setCheckSessionLengthLimit(boolean checkSessionLengthLimit) {
        this.checkSessionLengthLimit = checkSessionLengthLimit;
    }

    public Integer getSessionLengthLimit() {
        return sessionLengthLimit;
    }

    public void setSessionLengthLimit(Integer sessionLengthLimit) {
        this.sessionLengthLimit = sessionLengthLimit;
    }

    public Integer getSessionLengthTime() {
        return sessionLengthTime;
    }

    public void setSessionLengthTime(Integer sessionLengthTime) {
        this.sessionLengthTime = sessionLengthTime;
    }

    public boolean isCheckSessionVolumeLimit() {
        return checkSessionVolumeLimit;
    }

    public void setCheckSessionVolumeLimit(boolean checkSessionVolumeLimit) {
        this.checkSessionVolumeLimit = checkSessionVolumeLimit;
    }

    public Integer getSessionVolumeLimit() {
        return sessionVolumeLimit;
    }

    public void setSessionVolumeLimit(Integer sessionVolumeLimit) {
        this.sessionVolumeLimit = sessionVolumeLimit;
    }

    public Integer getSessionVolumeTime() {
        return sessionVolumeTime;
    }

    public void setSessionVolumeTime(Integer sessionVolumeTime) {
        this.sessionVolumeTime = sessionVolumeTime;
    }

    public boolean isCheckWorkhours() {
        return checkWorkhours;
    }

    public void setCheckWorkhours(boolean checkWorkhours) {
        this.checkWorkhours = checkWorkhours;
    }

    public String getWorkhoursFrom() {
        return workhoursFrom;
    }

    public void setWorkhoursFrom(String workhoursFrom) {
        this.workhoursFrom = workhoursFrom;
    }

    public String getWorkhoursTo() {
        return workhoursTo;
    }

    public void setWorkhoursTo(String workhoursTo) {
        this.workhoursTo = workhoursTo;
    }

    public boolean isWorkhoursWeekend() {
        return workhoursWeekend;
    }

    public void setWorkhoursWeekend(boolean workhoursWeekend) {
        this.workhoursWeekend = workhoursWeekend;
    }

    public String getActionOver() {
        return actionOver;
    }

    public void setActionOver(String actionOver) {
        this.actionOver = actionOver;
    }

    public Integer getSpeedLimitOverRx() {
        return speedLimitOverRx;
    }

    public void setSpeedLimitOverRx(Integer speedLimitOverRx) {
        this.speedLimitOverRx = speedLimitOverRx;
    }

    public Integer getSpeedLimitOverTx() {
        return speedLimitOverTx;
    }

    public void setSpeedLimitOverTx(Integer speedLimitOverTx) {
        this.speedLimitOverTx = speedLimitOverTx;
    }

    public Integer getMaxDeviceCount() {
        return maxDeviceCount;
    }

    public void setMaxDeviceCount(Integer maxDeviceCount) {
        this.maxDeviceCount = maxDeviceCount;

    }

}
