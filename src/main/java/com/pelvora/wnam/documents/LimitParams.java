/*
 * Holds one serializable set of access limits: session length, speed, volume, session count,
 * length and volume caps within a window, working hours, SMS counts, first and next session rules,
 * and the action taken once a limit is passed. Each group pairs a check flag with its values. Most
 * Integer getters report null as 0 so callers can unbox them; the session count and SMS count
 * windows are the exceptions. join derives an effective set from a main and a sub set, and each
 * group that sub enables overrides main's. splitWorkHours turns an HH:MM string into one integer.
 */
package com.pelvora.wnam.documents;

import com.pelvora.wnam.utils.Utils;

import java.io.Serializable;

public class LimitParams implements Serializable {
    /**
     * Chooses how the over-limit action is delivered; the method field starts at URL, and join
     * moves it together with redirectURL and formName as part of the action group.
     */
    public enum Method {
        URL, FORM;
    }
	/**
	 * Fixed serial id; changing it makes instances serialized under the old id fail to
	 * deserialize.
	 */
	private static final long serialVersionUID = -949132191426822053L;
    // Ограничение длины сессии
    private boolean checkSessLength;
    /**
     * Stays null until set; getSessLength reads null as 0.
     */
    private Integer sessLength;

    /**
     * Session count group: join moves the flag, limit and window together, and takes them from sub
     * only when sub's flag is on.
     */
    private boolean checkSessionCountLimit;
    private Integer sessionCountLimit;
    /**
     * Starts at 60, but getSessionCountTime returns the field unconverted, so setting null reads
     * back as null, not 0.
     */
    private Integer sessionCountTime=60;
    
    /**
     * Session length cap group, merged by the same rule as the count group; its window starts at
     * 1440.
     */
    private boolean checkSessionLengthLimit;
    private Integer sessionLengthLimit;
    private Integer sessionLengthTime=1440;
    
    /**
     * Session volume cap group, shaped and merged like the length group, with its window starting
     * at 1440.
     */
    private boolean checkSessionVolumeLimit;
    private Integer sessionVolumeLimit;
    private Integer sessionVolumeTime=1440;
    
    private boolean checkWorkhours;
    /**
     * Stored as raw strings; splitWorkHours converts the HH:MM form into a number such as 830.
     */
    private String workhoursFrom;
    private String workhoursTo;
    private boolean workhoursWeekend;
    
    // Ограничение скорости. Отдельно для Приема и Передачи.
    private boolean checkSpeedLimit;
    /**
     * Receive and transmit speeds are set and merged as a pair under checkSpeedLimit.
     */
    private Integer speedLimitRx;
    private Integer speedLimitTx;

    // Ограничение объема.
    private boolean checkVolumeLimit;
    private Integer volumeLimit;

    // Действие при превышении
    private String actionOver;

    /**
     * join fills this only from a non-empty value in sub, never from main.
     */
    @Deprecated
    private String coaParams;


    private boolean checkSmsCountLimit;
    /**
     * Starts at 1 and the window at 5; getSmsCountTime, unlike getSmsCountLimit, returns null
     * unchanged if the window is cleared.
     */
    private Integer smsCountLimit=1;
    private Integer smsCountTime=5;

    private boolean checkSmsSiteCountLimit;
    /**
     * These have no defaults, so a fresh instance reads 0 for both through their getters.
     */
    private Integer smsSiteCountLimit;
    private Integer smsSiteCountTime;

    private boolean checkSmsSiteBatchLimit;
    /**
     * Batch limit and day value, also without defaults and read as 0 when null.
     */
    private Integer smsSiteBatchLimit;
    private Integer smsSiteBatchDay;

    /**
     * First-session group: length, delay and a this-site flag, all replaced from sub when sub
     * enables the group.
     */
    private boolean checkFirstSessionLength;
    private Integer firstSessionLength;
    private Integer firstSessionDelay;
    private boolean firstSessionOnlyThisSite;

    /**
     * Next-session group, with a delay and an any-site flag, merged the same way under
     * checkNextSessionTransparent.
     */
    private boolean checkNextSessionTransparent;
    private Integer nextSessionDelay;
    private boolean nextSessionAnySite;

    /**
     * In join these over-limit speeds belong to the action group, so they follow whichever side
     * supplies actionOver, not checkSpeedLimit.
     */
    private Integer speedLimitOverRx;
    private Integer speedLimitOverTx;

    /**
     * Defaults to URL, but setMethod accepts null and getMethod returns it unchanged.
     */
    private Method method = Method.URL;
    private String redirectURL;
    private String formName;


    public boolean isCheckSessLength() {
        return checkSessLength;
    }

    public void setCheckSessLength(boolean checkSessLength) {
        this.checkSessLength = checkSessLength;
    }

    /**
     * Turning null into 0 lets callers unbox without a check; join copies through this getter, so
     * a result it builds by copying holds a number here.
     */
    public Integer getSessLength() {
        return sessLength==null ? 0 : sessLength;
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
        // A missing Rx speed reads as 0, the same as an explicit 0.
        return speedLimitRx == null ? 0 : speedLimitRx;
    }

    public void setSpeedLimitRx(Integer speedLimitRx) {
        this.speedLimitRx = speedLimitRx;
    }

    public Integer getSpeedLimitTx() {
        return speedLimitTx == null ? 0 : speedLimitTx;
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
        return volumeLimit == null ? 0 : volumeLimit;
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
        return sessionCountLimit == null ? 0 : sessionCountLimit;
    }

    public void setSessionCountLimit(Integer sessionCountLimit) {
        this.sessionCountLimit = sessionCountLimit;
    }

    /**
     * Returns the field as is, so a window cleared with null comes back null, and unboxing it
     * would throw NullPointerException.
     */
    public Integer getSessionCountTime() {
        return sessionCountTime;
    }

    public void setSessionCountTime(Integer sessionCountTime) {
        this.sessionCountTime = sessionCountTime;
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

    public Integer getSpeedLimitOverRx() {
        return speedLimitOverRx == null ? 0 : speedLimitOverRx;
    }

    public void setSpeedLimitOverRx(Integer speedLimitOverRx) {
        this.speedLimitOverRx = speedLimitOverRx;
    }

    public Integer getSpeedLimitOverTx() {
        return speedLimitOverTx == null ? 0 : speedLimitOverTx;
    }

    public void setSpeedLimitOverTx(Integer speedLimitOverTx) {
        this.speedLimitOverTx = speedLimitOverTx;
    }

    public Method getMethod() {
        return method;
    }

    public void setMethod(Method method) {
        this.method = method;
    }

    public String getRedirectURL() {
        return redirectURL;
    }

    public void setRedirectURL(String redirectURL) {
        this.redirectURL = redirectURL;
    }

    public String getFormName() {
        return formName;
    }

    public void setFormName(String formName) {
        this.formName = formName;
    }


    /**
     * Merges two limit sets into the one to apply. A null main returns sub itself, not a copy, so
     * edits to the result reach sub; two nulls give a fresh instance with the field defaults.
     * Otherwise every group starts as main's values and is replaced whole by sub's when sub
     * enables it. Example: main has speed on with Rx 1000 and Tx 500; with sub speed off the
     * result is 1000 and 500, and with sub speed on and only Tx 200 set it is Rx 0, Tx 200.
     */
    public static LimitParams join(LimitParams main, LimitParams sub) {
        if (main==null && sub!=null) {
            return sub;
        }

        LimitParams lp = new LimitParams();
        if (main==null && sub==null) {
            return lp;
        }

        // Ограничение длины сессии
        lp.checkSessLength = main.isCheckSessLength();
        // Past the two early returns main is non-null; copying through getters turns a null length
        // into 0.
        lp.sessLength = main.getSessLength();
        // Inside the branch the flag copied from sub is always true. Sub can therefore switch a
        // group on or replace its values but never turn off a group that main enables, and values
        // sub fills in with its flag off are ignored.
        if (sub!=null && sub.isCheckSessLength()) {
            lp.checkSessLength = sub.isCheckSessLength();
            lp.sessLength = sub.getSessLength();
        }

        // Скорость
        lp.checkSpeedLimit = main.isCheckSpeedLimit();
        lp.speedLimitRx = main.getSpeedLimitRx();
        lp.speedLimitTx = main.getSpeedLimitTx();
        if (sub!=null && sub.isCheckSpeedLimit()) {
            lp.checkSpeedLimit = sub.isCheckSpeedLimit();
            lp.speedLimitRx = sub.getSpeedLimitRx();
            lp.speedLimitTx = sub.getSpeedLimitTx();
        }

        // Объем
        lp.checkVolumeLimit = main.isCheckVolumeLimit();
        lp.volumeLimit = main.getVolumeLimit();
        if (sub!=null && sub.isCheckVolumeLimit()) {
            lp.checkVolumeLimit = sub.isCheckVolumeLimit();
            lp.volumeLimit = sub.getVolumeLimit();
        }

        // Количество сессий
        lp.checkSessionCountLimit = main.isCheckSessionCountLimit();
        lp.sessionCountLimit = main.getSessionCountLimit();
        // getSessionCountTime does not convert null, so a null window on the chosen side stays
        // null in the result.
        lp.sessionCountTime = main.getSessionCountTime();
        if (sub!=null && sub.isCheckSessionCountLimit()) {
            lp.checkSessionCountLimit = sub.isCheckSessionCountLimit();
            lp.sessionCountLimit = sub.getSessionCountLimit();
            lp.sessionCountTime = sub.getSessionCountTime();
        }

        // Длина сессий
        lp.checkSessionLengthLimit = main.isCheckSessionLengthLimit();
        lp.sessionLengthLimit = main.getSessionLengthLimit();
        lp.sessionLengthTime = main.getSessionLengthTime();
        if (sub!=null && sub.isCheckSessionLengthLimit()) {
            lp.checkSessionLengthLimit = sub.isCheckSessionLengthLimit();
            lp.sessionLengthLimit = sub.getSessionLengthLimit();
            lp.sessionLengthTime = sub.getSessionLengthTime();
        }

        // Объем сессий
        lp.checkSessionVolumeLimit = main.isCheckSessionVolumeLimit();
        lp.sessionVolumeLimit = main.getSessionVolumeLimit();
        lp.sessionVolumeTime = main.getSessionVolumeTime();
        if (sub!=null && sub.isCheckSessionVolumeLimit()) {
            lp.checkSessionVolumeLimit = sub.isCheckSessionVolumeLimit();
            lp.sessionVolumeLimit = sub.getSessionVolumeLimit();
            lp.sessionVolumeTime = sub.getSessionVolumeTime();
        }

        // Рабочее время
        lp.checkWorkhours = main.isCheckWorkhours();
        // Working hour strings are copied as is, with no parsing and no check that from comes
        // before to.
        lp.workhoursFrom = main.getWorkhoursFrom();
        lp.workhoursTo = main.getWorkhoursTo();
        lp.workhoursWeekend = main.isWorkhoursWeekend();
        if (sub!=null && sub.isCheckWorkhours()) {
            lp.checkWorkhours = sub.isCheckWorkhours();
            lp.workhoursFrom = sub.getWorkhoursFrom();
            lp.workhoursTo = sub.getWorkhoursTo();
            lp.workhoursWeekend = sub.isWorkhoursWeekend();
        }

        // The result gets coaParams only from a non-empty sub value; otherwise it keeps its
        // initial null, whatever main holds.
        if (sub!=null && sub.getCoaParams()!=null && !"".equals(sub.getCoaParams())) {
            lp.setCoaParams(sub.getCoaParams());
        }



        // СМС
        lp.checkSmsCountLimit = main.isCheckSmsCountLimit();
        lp.smsCountLimit = main.getSmsCountLimit();
        // As with the session count window, a null SMS window passes through unconverted.
        lp.smsCountTime = main.getSmsCountTime();
        if (sub!=null && sub.isCheckSmsCountLimit()) {
            lp.checkSmsCountLimit = sub.isCheckSmsCountLimit();
            lp.smsCountLimit = sub.getSmsCountLimit();
            lp.smsCountTime = sub.getSmsCountTime();
        }

        lp.checkSmsSiteCountLimit = main.isCheckSmsSiteCountLimit();
        lp.smsSiteCountLimit = main.getSmsSiteCountLimit();
        lp.smsSiteCountTime = main.getSmsSiteCountTime();
        if (sub!=null && sub.isCheckSmsSiteCountLimit()) {
            lp.checkSmsSiteCountLimit = sub.isCheckSmsSiteCountLimit();
            lp.smsSiteCountLimit = sub.getSmsSiteCountLimit();
            lp.smsSiteCountTime = sub.getSmsSiteCountTime();
        }


        lp.checkSmsSiteBatchLimit = main.isCheckSmsSiteBatchLimit();
        lp.smsSiteBatchLimit = main.getSmsSiteBatchLimit();
        lp.smsSiteBatchDay = main.getSmsSiteBatchDay();
        if (sub!=null && sub.isCheckSmsSiteBatchLimit()) {
            lp.checkSmsSiteBatchLimit = sub.isCheckSmsSiteBatchLimit();
            lp.smsSiteBatchLimit = sub.getSmsSiteBatchLimit();
            lp.smsSiteBatchDay = sub.getSmsSiteBatchDay();
        }

        // Действие при превышении
        lp.actionOver = main.getActionOver();
        // The action group has no check flag. Any non-null actionOver in sub, even an empty
        // string, replaces the whole group, bringing sub's over-limit speeds, method, URL and form
        // name.
        lp.speedLimitOverRx = main.getSpeedLimitOverRx();
        lp.speedLimitOverTx = main.getSpeedLimitOverTx();
        lp.method = main.getMethod();
        lp.redirectURL = main.getRedirectURL();
        lp.formName = main.getFormName();
        if (sub!=null && sub.getActionOver()!=null) {
            lp.actionOver = sub.getActionOver();
            lp.speedLimitOverRx = sub.getSpeedLimitOverRx();
            lp.speedLimitOverTx = sub.getSpeedLimitOverTx();
            lp.method = sub.getMethod();
            lp.redirectURL = sub.getRedirectURL();
            lp.formName = sub.getFormName();
        }

        // The first-session and next-session groups follow the same flag-driven override as the
        // limit groups above.
        lp.checkFirstSessionLength = main.isCheckFirstSessionLength();
        lp.firstSessionLength = main.getFirstSessionLength();
        lp.firstSessionDelay = main.getFirstSessionDelay();
        // Main's value is inherited here, like the rest of the first-session group.
        lp.firstSessionOnlyThisSite = main.isFirstSessionOnlyThisSite();
        if (sub!=null && sub.isCheckFirstSessionLength()) {
            lp.checkFirstSessionLength = sub.isCheckFirstSessionLength();
            lp.firstSessionLength = sub.getFirstSessionLength();
            lp.firstSessionDelay = sub.getFirstSessionDelay();
            lp.firstSessionOnlyThisSite = sub.isFirstSessionOnlyThisSite();
        }

        lp.checkNextSessionTransparent = main.isCheckNextSessionTransparent();
        lp.nextSessionDelay = main.getNextSessionDelay();
        // Like firstSessionOnlyThisSite, this flag is inherited from main.
        lp.nextSessionAnySite = main.isNextSessionAnySite();
        if (sub!=null && sub.isCheckNextSessionTransparent()) {
            lp.checkNextSessionTransparent = sub.isCheckNextSessionTransparent();
            lp.nextSessionDelay = sub.getNextSessionDelay();
            lp.nextSessionAnySite = sub.isNextSessionAnySite();
        }

        return lp;
    }

    // "HH:MM" -> HH*100+MM
    public static int splitWorkHours(String timedef) {
        // Example: 08:30 splits into 08 and 30 and gives 830, and 17:05 gives 1705, so times
        // compare as plain integers; a null argument throws NullPointerException at split.
        String[] hm = timedef.split(":");
        if (hm!=null && hm.length==2) {
        	int h = Utils.parseInt(hm[0]);
        	int m = Utils.parseInt(hm[1]);
        	return h*100+m;
        }
        // Input that does not split into exactly two parts, such as 8 or 08:30:00, returns 0.
        return 0;
    }

    public String getActionOver() {
        return actionOver;
    }

    public void setActionOver(String actionOver) {
        this.actionOver = actionOver;
    }

    @Override
    public String toString() {
        // Only the session length flag and the raw field are printed, so a null length prints as
        // null and the other limits are left out.
        StringBuilder s = new StringBuilder();
        s.append("checkSessLength:").append(checkSessLength).append(",len=").append(sessLength);
        return s.toString();
    }

    /**
     * join still reads this when it merges a sub set.
     */
    @Deprecated
    public String getCoaParams() {
        return coaParams;
    }

    public void setCoaParams(String coaParams) {
        this.coaParams = coaParams;
    }

    public Integer getSmsCountLimit() {
        // Null reads as 0, though the field starts at 1.
        return smsCountLimit == null ? 0 : smsCountLimit;
    }

    public void setSmsCountLimit(Integer smsCountLimit) {
        this.smsCountLimit = smsCountLimit;
    }

    public Integer getSmsCountTime() {
        return smsCountTime;
    }

    public void setSmsCountTime(Integer smsCountTime) {
        this.smsCountTime = smsCountTime;
    }

    public boolean isCheckSmsCountLimit() {
        return checkSmsCountLimit;
    }

    public void setCheckSmsCountLimit(boolean checkSmsCountLimit) {
        this.checkSmsCountLimit = checkSmsCountLimit;
    }

    public boolean isCheckSmsSiteCountLimit() {
        return checkSmsSiteCountLimit;
    }

    public void setCheckSmsSiteCountLimit(boolean checkSmsSiteCountLimit) {
        this.checkSmsSiteCountLimit = checkSmsSiteCountLimit;
    }

    public Integer getSmsSiteCountLimit() {
        return smsSiteCountLimit == null ? 0 : smsSiteCountLimit;
    }

    public void setSmsSiteCountLimit(Integer smsSiteCountLimit) {
        this.smsSiteCountLimit = smsSiteCountLimit;
    }

    /**
     * Reads null as 0; with no default, a fresh instance reports 0.
     */
    public Integer getSmsSiteCountTime() {
        return smsSiteCountTime == null ? 0 : smsSiteCountTime;
    }

    public void setSmsSiteCountTime(Integer smsSiteCountTime) {
        this.smsSiteCountTime = smsSiteCountTime;
    }

    public boolean isCheckSmsSiteBatchLimit() {
        return checkSmsSiteBatchLimit;
    }

    public void setCheckSmsSiteBatchLimit(boolean checkSmsSiteBatchLimit) {
        this.checkSmsSiteBatchLimit = checkSmsSiteBatchLimit;
    }

    public Integer getSmsSiteBatchLimit() {
        return smsSiteBatchLimit == null ? 0 : smsSiteBatchLimit;
    }

    public void setSmsSiteBatchLimit(Integer smsSiteBatchLimit) {
        this.smsSiteBatchLimit = smsSiteBatchLimit;
    }

    public Integer getSmsSiteBatchDay() {
        return smsSiteBatchDay == null ? 0 : smsSiteBatchDay;
    }

    public void setSmsSiteBatchDay(Integer smsSiteBatchDay) {
        this.smsSiteBatchDay = smsSiteBatchDay;
    }


    public boolean isCheckFirstSessionLength() {
        return checkFirstSessionLength;
    }

    public void setCheckFirstSessionLength(boolean checkFirstSessionLength) {
        this.checkFirstSessionLength = checkFirstSessionLength;
    }

    public Integer getFirstSessionLength() {
        return firstSessionLength == null ? 0 : firstSessionLength;
    }

    public void setFirstSessionLength(Integer firstSessionLength) {
        this.firstSessionLength = firstSessionLength;
    }

    public Integer getFirstSessionDelay() {
        return firstSessionDelay == null ? 0 : firstSessionDelay;
    }

    public void setFirstSessionDelay(Integer firstSessionDelay) {
        this.firstSessionDelay = firstSessionDelay;
    }

    public boolean isFirstSessionOnlyThisSite() {
        return firstSessionOnlyThisSite;
    }

    public void setFirstSessionOnlyThisSite(boolean firstSessionOnlyThisSite) {
        this.firstSessionOnlyThisSite = firstSessionOnlyThisSite;
    }

    public boolean isCheckNextSessionTransparent() {
        return checkNextSessionTransparent;
    }

    public void setCheckNextSessionTransparent(boolean checkNextSessionTransparent) {
        this.checkNextSessionTransparent = checkNextSessionTransparent;
    }

    public Integer getNextSessionDelay() {
        return nextSessionDelay == null ? 0 : nextSessionDelay;
    }

    public void setNextSessionDelay(Integer nextSessionDelay) {
        this.nextSessionDelay = nextSessionDelay;
    }

    public boolean isCheckSessionLengthLimit() {
        return checkSessionLengthLimit;
    }

    public void setCheckSessionLengthLimit(boolean checkSessionLengthLimit) {
        this.checkSessionLengthLimit = checkSessionLengthLimit;
    }

    public Integer getSessionLengthLimit() {
        return sessionLengthLimit == null ? 0 : sessionLengthLimit;
    }

    public void setSessionLengthLimit(Integer sessionLengthLimit) {
        this.sessionLengthLimit = sessionLengthLimit;
    }

    public Integer getSessionLengthTime() {
        // Unlike getSessionCountTime, a cleared window reads back as 0 rather than null or the
        // 1440 default.
        return sessionLengthTime == null ? 0 : sessionLengthTime;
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
        return sessionVolumeLimit == null ? 0 : sessionVolumeLimit;
    }

    public void setSessionVolumeLimit(Integer sessionVolumeLimit) {
        this.sessionVolumeLimit = sessionVolumeLimit;
    }

    public Integer getSessionVolumeTime() {
        // Same null-to-0 rule as the length window.
        return sessionVolumeTime == null ? 0 : sessionVolumeTime;
    }

    public void setSessionVolumeTime(Integer sessionVolumeTime) {
        this.sessionVolumeTime = sessionVolumeTime;
    }

    public boolean isNextSessionAnySite() {
        return nextSessionAnySite;
    }

    public void setNextSessionAnySite(boolean nextSessionAnySite) {
        this.nextSessionAnySite = nextSessionAnySite;
    }
}
