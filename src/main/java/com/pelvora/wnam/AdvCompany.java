/*
 * Holds one advertising campaign as a document in the advCompany MongoDB collection: owner and
 * name, lifecycle status, run window and schedule, display limits and counters, and many
 * audience-targeting switches. The class applies no targeting logic itself; it only stores the
 * settings. Counters can be overwritten by their setters or increased by addRunCount,
 * addClickCount and addSkipCount, each of which returns the new total. Collection getters return
 * the stored instance itself, so mutating the result changes this campaign.
 */
package com.pelvora.wnam;

import com.pelvora.wnam.documents.AgeTarget;
import com.pelvora.wnam.documents.BaseDocument;
import com.pelvora.wnam.documents.DeviceSystem;
import com.pelvora.wnam.documents.DeviceType;
import com.pelvora.wnam.documents.Period;
import com.pelvora.wnam.documents.PhoneProvider;

import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.springframework.data.mongodb.core.mapping.Document;

@Document(collection = "advCompany")
public class AdvCompany extends BaseDocument{

    private static final long serialVersionUID = -369758068766114034L;
    
    private String advertiser;    

    private String name;

    /**
     * Three long timestamps kept apart from the Date fields startTime and finishTime; nothing in
     * this class sets or compares any of them automatically, and no check keeps startTime before
     * finishTime.
     */
    private long createTime;
    private long changeTime;
    private long runTime;
    
    private Date startTime;
    private Date finishTime;
    
    /**
     * Campaign lifecycle states, each with a fixed Russian display title that getTitle returns and
     * that getStatusTitle exposes on the campaign.
     */
    public enum AdvCompanyStatus {
        INACTIVE("Не активна"), STOPPED("Приостановлена"), RUNNING("Идет"), COMPLETED("Завершена");

        private String title;
        AdvCompanyStatus(String statusName) {
            this.title = statusName;
        }
        public String getTitle() {
            return title;
        }
    }

    /**
     * Starts as INACTIVE so that a freshly built campaign has a status; getStatusTitle depends on
     * this field being non-null.
     */
    private AdvCompanyStatus status = AdvCompanyStatus.INACTIVE;
    private String blockId;

    /**
     * maxRunCount is stored beside runCount, but nothing in this class compares the two; both
     * default to 0 through Java field initialization.
     */
    private int maxRunCount;
    private int runCount;

    private int skipCount;
    private int clickCount;

    /**
     * allDay, startHour and endHour are independent fields, and no range is enforced on the hours
     * here.
     */
    private boolean allDay;

    private int startHour;
    private int endHour;

    /**
     * Raw LinkedHashSet initializers keep insertion order, drop duplicates and start empty rather
     * than null, so the getters can be iterated at once; setters may still replace them with any
     * collection, including null.
     */
    private Set<Integer> daysOfWeek = new LinkedHashSet();
    private Set<Integer> chainPlace = new LinkedHashSet();
    private Collection<String> allowedAreas = new LinkedHashSet();

    /**
     * Defaults to 100 for campaigns that never set a priority.
     */
    private int priority = 100;
    
    /**
     * maleTarget and femaleTarget are separate switches rather than one choice, so both can be
     * true together.
     */
    private boolean maleTarget;
    private boolean femaleTarget;
    /**
     * onRedirect is the only boolean here that defaults to true; every other flag starts false.
     */
    private boolean onRedirect = true;
    /**
     * A TreeSet with no comparator keeps its elements in natural order, so AgeTarget and the
     * device and provider types below must be Comparable, or adding to these sets throws
     * ClassCastException.
     */
    private Set<AgeTarget> ages = new TreeSet();

    private Set<DeviceType> deviceTypes = new TreeSet();
    private Set<DeviceSystem> deviceSystems = new TreeSet();
    private Set<PhoneProvider> providers = new TreeSet();

    private String homeRegion;
    private String homeCity;

    // social presence targeting
    private boolean socTargetFB;
    private boolean socTargetOK;
    private boolean socTargetVK;
    private boolean socTargetIN;
    
    /**
     * The connect, already-seen and paid flag groups are not mutually exclusive here, so any
     * combination within a group, including all true or all false, can be stored.
     */
    private boolean connectTargetFirst;
    private boolean connectTargetOther;
    
    private boolean alreadySeenTargetYes;
    private boolean alreadySeenTargetNo;
    private boolean alreadySeenTargetClicked;
    
    /**
     * Two more empty insertion-ordered sets; they are stored and returned as they are, with no
     * link to allowedAreas or blockId in this class.
     */
    private Collection<String> oldAreas = new LinkedHashSet();
    private Collection<String> oldBlocks = new LinkedHashSet();
    
    private boolean paidTargetNever;
    private boolean paidTargetNow;
    private boolean paidTargetExpired;
    
    private String urlInterested;
    private String urlNotInterested;
    
    private boolean countAsPresented;
    
    /**
     * Stays 0.0f until setScaleCoeff is called.
     */
    private float scaleCoeff;
    
    /**
     * Insertion-ordered like allowedAreas, and returned or replaced as a whole.
     */
    private Collection<String> categories = new LinkedHashSet();
    
    private boolean cardsPro;
    private String cardsProGuid;        // Unique id for cards.pro adv system
    
    /**
     * Unlike the other collections, this list has no initializer, so getSchedule returns null
     * until setSchedule is called.
     */
    private List<Period> schedule;      // Time rules for display
    
    public String getAdvertiser() {
        return advertiser;
    }
    public void setAdvertiser(String advertiser) {
        this.advertiser = advertiser;
    }
    public String getName() {
        return name;
    }
    public void setName(String name) {
        this.name = name;
    }
    public long getCreateTime() {
        return createTime;
    }
    public void setCreateTime(long createTime) {
        this.createTime = createTime;
    }
    public long getChangeTime() {
        return changeTime;
    }
    public void setChangeTime(long changeTime) {
        this.changeTime = changeTime;
    }
    public long getRunTime() {
        return runTime;
    }
    public void setRunTime(long runTime) {
        this.runTime = runTime;
    }

    public Date getFinishTime() {
        return finishTime;
    }
    public void setFinishTime(Date finishTime) {
        this.finishTime = finishTime;
    }
    public AdvCompanyStatus getStatus() {
        return status;
    }
    public void setStatus(AdvCompanyStatus status) {
        this.status = status;
    }
    public String getBlockId() {
        return blockId;
    }
    public void setBlockId(String blockId) {
        this.blockId = blockId;
    }
    
    public int getMaxRunCount() {
        return maxRunCount;
    }

    public void setMaxRunCount(int maxRunCount) {
        this.maxRunCount = maxRunCount;
    }

    public int getRunCount() {
        return runCount;
    }

    /**
     * Adds to the stored count and returns the new total: runCount 5 with add 1 becomes and
     * returns 6. A negative add lowers it, and nothing caps it at maxRunCount.
     */
    public int addRunCount(int add) {
        runCount+=add;
        return runCount;
    }

    public int getClickCount() {
        return clickCount;
    }

    /**
     * Same pattern for clicks: clickCount 10 with add 1 becomes and returns 11.
     */
    public int addClickCount(int add) {
        clickCount+=add;
        return clickCount;
    }

    /**
     * Returns the stored collection itself, so callers that add or remove areas change this
     * campaign directly.
     */
    public Collection<String> getAllowedAreas() {
        return allowedAreas;
    }

    public void setAllowedAreas(Collection<String> allowedAreas) {
        this.allowedAreas = allowedAreas;
    }
    
    /**
     * Requires a non-null status, because calling getTitle on null throws NullPointerException.
     */
    public String getStatusTitle() {
        return status.getTitle();
    }

    public Set<Integer> getDaysOfWeek() {
        return daysOfWeek;
    }

    public void setDaysOfWeek(Set<Integer> daysOfWeek) {
        this.daysOfWeek = daysOfWeek;
    }

    public int getStartHour() {
        return startHour;
    }

    public void setStartHour(int startHour) {
        this.startHour = startHour;
    }

    public int getEndHour() {
        return endHour;
    }

    public void setEndHour(int endHour) {
        this.endHour = endHour;
    }
    
    public boolean isAllDay() {
        return allDay;
    }

    public void setAllDay(boolean allDay) {
        this.allDay = allDay;
    }

    public int getPriority() {
        return priority;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public Date getStartTime() {
        return startTime;
    }

    public void setStartTime(Date startTime) {
        this.startTime = startTime;
    }

    public boolean isMaleTarget() {
        return maleTarget;
    }

    public void setMaleTarget(boolean maleTarget) {
        this.maleTarget = maleTarget;
    }

    public boolean isFemaleTarget() {
        return femaleTarget;
    }

    public void setFemaleTarget(boolean femaleTarget) {
        this.femaleTarget = femaleTarget;
    }

    public Set<AgeTarget> getAges() {
        return ages;
    }

    public void setAges(Set<AgeTarget> ages) {
        this.ages = ages;
    }

    public boolean isOnRedirect() {
        return onRedirect;
    }

    public void setOnRedirect(boolean onRedirect) {
        this.onRedirect = onRedirect;
    }
    
    public Set<DeviceType> getDeviceTypes() {
        return deviceTypes;
    }

    public void setDeviceTypes(Set<DeviceType> deviceTypes) {
        this.deviceTypes = deviceTypes;
    }

    public Set<DeviceSystem> getDeviceSystems() {
        return deviceSystems;
    }

    public void setDeviceSystems(Set<DeviceSystem> deviceSystems) {
        this.deviceSystems = deviceSystems;
    }

    public Set<PhoneProvider> getProviders() {
        return providers;
    }

    public void setProviders(Set<PhoneProvider> providers) {
        this.providers = providers;
    }

    public String getHomeRegion() {
        return homeRegion;
    }

    public void setHomeRegion(String homeRegion) {
        this.homeRegion = homeRegion;
    }

    public String getHomeCity() {
        return homeCity;
    }

    public void setHomeCity(String homeCity) {
        this.homeCity = homeCity;
    }

    public boolean isSocTargetFB() {
        return socTargetFB;
    }

    public void setSocTargetFB(boolean socTargetFB) {
        this.socTargetFB = socTargetFB;
    }

    public boolean isSocTargetOK() {
        return socTargetOK;
    }

    public void setSocTargetOK(boolean socTargetOK) {
        this.socTargetOK = socTargetOK;
    }

    public boolean isSocTargetVK() {
        return socTargetVK;
    }

    public void setSocTargetVK(boolean socTargetVK) {
        this.socTargetVK = socTargetVK;
    }

    public boolean isSocTargetIN() {
        return socTargetIN;
    }

    public void setSocTargetIN(boolean socTargetIN) {
        this.socTargetIN = socTargetIN;
    }

    public boolean isConnectTargetFirst() {
        return connectTargetFirst;
    }

    public void setConnectTargetFirst(boolean connectTargetFirst) {
        this.connectTargetFirst = connectTargetFirst;
    }

    public boolean isConnectTargetOther() {
        return connectTargetOther;
    }

    public void setConnectTargetOther(boolean connectTargetOther) {
        this.connectTargetOther = connectTargetOther;
    }

    public boolean isAlreadySeenTargetYes() {
        return alreadySeenTargetYes;
    }

    public void setAlreadySeenTargetYes(boolean alreadySeenTargetYes) {
        this.alreadySeenTargetYes = alreadySeenTargetYes;
    }

    public boolean isAlreadySeenTargetNo() {
        return alreadySeenTargetNo;
    }

    public void setAlreadySeenTargetNo(boolean alreadySeenTargetNo) {
        this.alreadySeenTargetNo = alreadySeenTargetNo;
    }

    public boolean isAlreadySeenTargetClicked() {
        return alreadySeenTargetClicked;
    }

    public void setAlreadySeenTargetClicked(boolean alreadySeenTargetClicked) {
        this.alreadySeenTargetClicked = alreadySeenTargetClicked;
    }

    public Collection<String> getOldAreas() {
        return oldAreas;
    }

    public void setOldAreas(Collection<String> oldAreas) {
        this.oldAreas = oldAreas;
    }

    public Collection<String> getOldBlocks() {
        return oldBlocks;
    }

    public void setOldBlocks(Collection<String> oldBlocks) {
        this.oldBlocks = oldBlocks;
    }

    /**
     * Returns -1 when the area "0" is present, whatever else the collection holds, and otherwise
     * the number of areas: {"0","7"} gives -1, {"7","9"} gives 2 and an empty set gives 0. After
     * setAllowedAreas(null), this throws NullPointerException.
     */
    public int getAllowedAreasCount() {
        
        if (allowedAreas.contains("0")) {return -1;}
        else return allowedAreas.size();
    }

    public String getUrlInterested() {
        return urlInterested;
    }

    public void setUrlInterested(String urlInterested) {
        this.urlInterested = urlInterested;
    }

    public String getUrlNotInterested() {
        return urlNotInterested;
    }

    public void setUrlNotInterested(String urlNotInterested) {
        this.urlNotInterested = urlNotInterested;
    }

    public Collection<String> getCategories() {
        return categories;
    }

    public void setCategories(Collection<String> categories) {
        this.categories = categories;
    }

    public int getSkipCount() {
        return skipCount;
    }

    public void setSkipCount(int skipCount) {
        this.skipCount = skipCount;
    }
  
    /**
     * Same pattern as addRunCount: skipCount 3 with add 2 becomes and returns 5.
     */
    public int addSkipCount(int add) {
        skipCount+=add;
        return skipCount;
    }

    public boolean isCardsPro() {
        return cardsPro;
    }

    public void setCardsPro(boolean cardsPro) {
        this.cardsPro = cardsPro;
    }

    public String getCardsProGuid() {
        return cardsProGuid;
    }

    public void setCardsProGuid(String cardsProGuid) {
        this.cardsProGuid = cardsProGuid;
    }

    /**
     * Overwrites the counter outright, unlike addRunCount, which adds to the current value.
     */
    public void setRunCount(int runCount) {
        this.runCount = runCount;
    }

    public void setClickCount(int clickCount) {
        this.clickCount = clickCount;
    }

    public Set<Integer> getChainPlace() {
        return chainPlace;
    }

    public void setChainPlace(Set<Integer> chainPlace) {
        this.chainPlace = chainPlace;
    }

    public boolean isCountAsPresented() {
        return countAsPresented;
    }

    public void setCountAsPresented(boolean countAsPresented) {
        this.countAsPresented = countAsPresented;
    }

    public float getScaleCoeff() {
        return scaleCoeff;
    }

    public void setScaleCoeff(float coeff) {
        this.scaleCoeff = coeff;
    }
    
    public List<Period> getSchedule() {
        return schedule;
    }
    
    public void setSchedule(List<Period> schedule) {
        this.schedule = schedule;
    }

    public boolean isPaidTargetNever() {
        return paidTargetNever;
    }

    public void setPaidTargetNever(boolean paidTargetNever) {
        this.paidTargetNever = paidTargetNever;
    }

    public boolean isPaidTargetNow() {
        return paidTargetNow;
    }

    public void setPaidTargetNow(boolean paidTargetNow) {
        this.paidTargetNow = paidTargetNow;
    }

    public boolean isPaidTargetExpired() {
        return paidTargetExpired;
    }

    public void setPaidTargetExpired(boolean paidTargetExpired) {
        this.paidTargetExpired = paidTargetExpired;
    }
    
}
