/*
 * Holds the application-wide configuration as a MongoDB document in the "settings" collection. The
 * nested parameter objects authParams, redirectParams, limitParams, sormParams and logFilter, and
 * the socnetParams, authMethods and upgradepack collections, start as fresh instances, so their
 * getters return non-null values until a setter stores null. passwordRules, callerIdNumbers,
 * checkTicket, checkTicketSettings, commonbaseSettings, homeForm, cnaForm, the license strings and
 * the cluster addresses start null. Getters hand out the stored objects themselves, so a caller
 * that changes a returned collection or parameter object changes these settings directly.
 */
package com.pelvora.wnam;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.pelvora.wnam.documents.AuthParams;
import com.pelvora.wnam.documents.LimitParams;
import com.pelvora.wnam.documents.LogFilter;
import com.pelvora.wnam.documents.NamedDocument;
import com.pelvora.wnam.documents.PasswordRules;
import com.pelvora.wnam.documents.RedirectFromHomeMethod;
import com.pelvora.wnam.documents.RedirectParams;
import com.pelvora.wnam.documents.SocnetParams;
import com.pelvora.wnam.documents.SocnetType;
import com.pelvora.wnam.documents.SormParams;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.springframework.data.mongodb.core.mapping.Document;

/**
 * Main configuration DAO
 */
@Document(collection = "settings")
public class Settings extends NamedDocument {
    private static final long serialVersionUID = -6103283865778361445L;
    /**
     * Public constant id string; the class itself does not refer to it.
     */
    public static final String ID = "settingsid";

    private String defaultProfileId;
    /**
     * getAccessMethod dereferences this object, so storing null through setAuthParams makes that
     * call throw NullPointerException.
     */
    private AuthParams authParams = new AuthParams();
    private RedirectParams redirectParams = new RedirectParams();

    private LimitParams limitParams = new LimitParams();

    /**
     * Defaults to ADMINAUTH until setRedirectFromHomeMethod replaces it.
     */
    private RedirectFromHomeMethod redirectFromHomeMethod = RedirectFromHomeMethod.ADMINAUTH;

    private String homeForm;

    /**
     * The license and access fields are plain strings, stored and returned with no checking or
     * parsing in this class.
     */
    private String accessCode;
    private String licenseKey;
    private String instanceId;
    private String licenseParameters;

    private String licenseBody;

    /**
     * This flag and the two below default to false.
     */
    private boolean testInterfaces;

    private boolean siteHierarchy;

    private boolean apiEnabled;

    /**
     * Kept as a string with the default "0"; any numeric meaning is left to the code that reads
     * it.
     */
    private String autoclean="0";

    /**
     * This and noadlog are string toggles defaulting to "on" rather than booleans, so the setters
     * accept any text as is.
     */
    private String noauthlog="on";

    private String noadlog="on";

    /**
     * Default pattern string; setVoucherFormat accepts any string without checking its shape.
     */
    private String voucherFormat="XXXX-XXXX";

    /**
     * Defaults to 0; this class attaches no limit logic to the value.
     */
    private int maxMacPerPhone=0;

    private SormParams sormParams=new SormParams();

    /**
     * EnumMap keyed by SocnetType: entries iterate in enum declaration order and a null key is
     * rejected. There is no setter, so entries change only through the map that getSocnetParams
     * returns.
     */
    private Map<SocnetType,SocnetParams> socnetParams=new EnumMap<>(SocnetType.class);
    /**
     * Defaults to 0; this class fixes no unit for it.
     */
    private int asCheckInterval=0;

    private PasswordRules passwordRules;
    /**
     * list of numbers available as caller id
     */
    private Collection<String> callerIdNumbers;

    /**
     * ArrayList keeps insertion order and allows the same method to appear twice.
     */
    private Collection<String> authMethods = new ArrayList<>();
    
    /**
     * The cluster addresses are plain strings, null until set, with no format check here.
     */
    private String clusterPrimaryIp;
    private String clusterBackupIp;
    private String clusterClusterIp;
    
    /**
     * Boxed Boolean with three states: null when never set, true or false. Unboxing
     * getCheckTicket() while it is null throws NullPointerException.
     */
    private Boolean checkTicket;
    
    /**
     * Starts null, as does commonbaseSettings below, so callers must check before use.
     */
    private CheckTicketSettings checkTicketSettings;
    
    private CommonbaseSettings commonbaseSettings;
    
    /**
     * Default instance, so getLogFilter is non-null unless setLogFilter stores null.
     */
    private LogFilter logFilter = new LogFilter();
    
    private String cnaForm;
    
    /**
     * list of installed upgradepacks
     */
    private Set<String> upgradepack=new HashSet<>(10);
    

    /**
     * Leaves the id to NamedDocument; the field defaults above still apply.
     */
    public Settings() {
        super();
    }

    /**
     * Passes id to NamedDocument; every field default is applied exactly as in the no-arg
     * constructor.
     */
    public Settings(String id) {
        super(id);
    }

    /**
     * Returns the same fixed display string for every instance, whatever the id; JsonIgnore keeps
     * it out of Jackson output.
     */
    @JsonIgnore
    @Override
    public String getName() {
        return "Настройки";
    }

    public String getDefaultProfileId() {
        return defaultProfileId;
    }

    public void setDefaultProfileId(String defaultProfileId) {
        this.defaultProfileId = defaultProfileId;
    }

    public void setAccessCode(String accessCode) {
        this.accessCode = accessCode;
    }

    public String getAccessCode() {
        return accessCode;
    }

    public void setLicenseKey(String licenseKey) {
        this.licenseKey = licenseKey;
    }

    public String getLicenseKey() {
        return licenseKey;
    }

    public void setInstanceId(String instanceId) {
        this.instanceId = instanceId;
    }

    public String getInstanceId() {
        return instanceId;
    }

    public void setLicenseParameters(String licenseParameters) {
        this.licenseParameters = licenseParameters;
    }

    public String getLicenseParameters() {
        return licenseParameters;
    }

    public RedirectFromHomeMethod getRedirectFromHomeMethod() {
        return redirectFromHomeMethod;
    }

    public void setRedirectFromHomeMethod(RedirectFromHomeMethod redirectFromHomeMethod) {
        this.redirectFromHomeMethod = redirectFromHomeMethod;
    }

    public String getAutoclean() {
        return autoclean;
    }

    public void setAutoclean(String autoclean) {
        this.autoclean = autoclean;
    }

    public String getNoauthlog() {
        return noauthlog;
    }

    public void setNoauthlog(String noauthlog) {
        this.noauthlog = noauthlog;
    }

    public AuthParams getAuthParams() {
        return authParams;
    }

    public void setAuthParams(AuthParams authParams) {
        this.authParams = authParams;
    }

    public RedirectParams getRedirectParams() {
        return redirectParams;
    }

    public void setRedirectParams(RedirectParams redirectParams) {
        this.redirectParams = redirectParams;
    }

    /**
     * Has no field of its own: the value always comes from the current authParams object.
     */
    public AccessMethod getAccessMethod() {
        return authParams.getMethod();
    }

    /**
     * @return the limitParams
     */
    public LimitParams getLimitParams() {
        return limitParams;
    }

    /**
     * @param limitParams the limitParams to set
     */
    public void setLimitParams(LimitParams limitParams) {
        this.limitParams = limitParams;
    }

    /**
     * @return the noadlog
     */
    public String getNoadlog() {
        return noadlog;
    }

    /**
     * @param noadlog the noadlog to set
     */
    public void setNoadlog(String noadlog) {
        this.noadlog = noadlog;
    }

    public boolean isTestInterfaces() {
        return testInterfaces;
    }

    public void setTestInterfaces(boolean isTestInterfaces) {
        this.testInterfaces = isTestInterfaces;
    }

    public SormParams getSormParams() {
        return sormParams;
    }

    public void setSormParams(SormParams sormParams) {
        this.sormParams = sormParams;
    }

    public boolean isSiteHierarchy() {
        return siteHierarchy;
    }

    public void setSiteHierarchy(boolean siteHierarchy) {
        this.siteHierarchy = siteHierarchy;
    }

    public int getMaxMacPerPhone() {
        return maxMacPerPhone;
    }

    public void setMaxMacPerPhone(int maxMacPerPhone) {
        this.maxMacPerPhone = maxMacPerPhone;
    }

    public boolean isApiEnabled() {
        return apiEnabled;
    }

    public void setApiEnabled(boolean apiEnabled) {
        this.apiEnabled = apiEnabled;
    }

    /**
     * Returns the live map, not a copy, so put and remove calls on it change the stored settings.
     */
    public Map<SocnetType, SocnetParams> getSocnetParams() {
        return socnetParams;
    }



    public String getVoucherFormat() {
        return voucherFormat;
    }

    public void setVoucherFormat(String voucherFormat) {
        this.voucherFormat = voucherFormat;
    }

    public int getAsCheckInterval() {
        return asCheckInterval;
    }

    public void setAsCheckInterval(int asCheckInterval) {
        this.asCheckInterval = asCheckInterval;
    }

    public PasswordRules getPasswordRules() {
        return passwordRules;
    }

    public void setPasswordRules(PasswordRules passwordRules) {
        this.passwordRules = passwordRules;
    }

    /**
     * May return null, since callerIdNumbers has no initial value.
     */
    public Collection<String> getCallerIdNumbers() {
        return callerIdNumbers;
    }

    public void setCallerIdNumbers(Collection<String> callerIdNumbers) {
        this.callerIdNumbers = callerIdNumbers;
    }

    /**
     * Returns the live collection; setAuthMethods replaces it wholesale.
     */
    public Collection<String> getAuthMethods() {
        return authMethods;
    }

    public void setAuthMethods(Collection<String> authMethods) {
        this.authMethods = authMethods;
    }

    public String getClusterPrimaryIp() {
        return clusterPrimaryIp;
    }

    public void setClusterPrimaryIp(String clusterPrimaryIp) {
        this.clusterPrimaryIp = clusterPrimaryIp;
    }

    public String getClusterBackupIp() {
        return clusterBackupIp;
    }

    public void setClusterBackupIp(String clusterBackupIp) {
        this.clusterBackupIp = clusterBackupIp;
    }

    public String getClusterClusterIp() {
        return clusterClusterIp;
    }

    public void setClusterClusterIp(String clusterClusterIp) {
        this.clusterClusterIp = clusterClusterIp;
    }

    public Boolean getCheckTicket() {
        return checkTicket;
    }

    public void setCheckTicket(Boolean checkTicket) {
        this.checkTicket = checkTicket;
    }

    public CheckTicketSettings getCheckTicketSettings() {
        return checkTicketSettings;
    }

    public void setCheckTicketSettings(CheckTicketSettings checkTicketSettings) {
        this.checkTicketSettings = checkTicketSettings;
    }

    public CommonbaseSettings getCommonbaseSettings() {
        return commonbaseSettings;
    }

    public void setCommonbaseSettings(CommonbaseSettings commonbaseSettings) {
        this.commonbaseSettings = commonbaseSettings;
    }

    public LogFilter getLogFilter() {
        return logFilter;
    }

    public void setLogFilter(LogFilter logFilter) {
        this.logFilter = logFilter;
    }

    public String getCnaForm() {
        return cnaForm;
    }

    public void setCnaForm(String cnaForm) {
        this.cnaForm = cnaForm;
    }

    /**
     * @return the homeForm
     */
    public String getHomeForm() {
        return homeForm;
    }

    /**
     * @param homeForm the homeForm to set
     */
    public void setHomeForm(String homeForm) {
        this.homeForm = homeForm;
    }

    /**
     * @return the upgrade pack
     */
    public Set<String> getUpgradepack() {
        // Returns the live HashSet: iteration order is unspecified, and adding a name already
        // present leaves it unchanged.
        return upgradepack;
    }

    /**
     * @param upgradepack the upgrade pack to set
     */
    public void setUpgradepack(Set<String> upgradepack) {
        this.upgradepack = upgradepack;
    }
    
    public String getLicenseBody() {
        return licenseBody;
    }
    
    public void setLicenseBody(String licenseBody) {
        this.licenseBody = licenseBody;
    }
}
