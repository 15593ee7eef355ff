/*
 * Serializable, cloneable bundle of authentication settings: the access method, the SMS and call
 * providers with gateway credentials and message template, form and advertising flags, AD domain
 * parameters, external URL and API key, the names of combined methods, PEAP/TLS flags, MAC-auth
 * mode, profile choice and group. Field initialisers set the defaults, so a new instance starts as
 * TRANSPARENT with no providers. clone() gives a field-by-field copy.
 */
package com.pelvora.wnam.documents;

import com.pelvora.wnam.AccessMethod;
import com.pelvora.wnam.CallProviders;
import com.pelvora.wnam.SmsProviders;

import java.io.Serializable;
import java.util.Set;

public class AuthParams implements Serializable, Cloneable {

	private static final long serialVersionUID = 1967937000713838494L;

	/**
	 * Kind of profile selection held in profileKind; NONE is the default.
	 */
	public enum ProfileKind {
		NONE,
		DYNAMIC,
		SELECT
	};
	
	/**
	 * MAC authentication mode held in macAuth; ANY is the default.
	 */
	public enum MacAuthType {
		ANY,
		MANUAL
	};
	
    /**
     * A fresh instance uses the TRANSPARENT method with no SMS or call provider selected.
     */
    private AccessMethod method = AccessMethod.TRANSPARENT;
    private SmsProviders smsProvider = SmsProviders.NONE;
    private CallProviders callProvider = CallProviders.NONE;

    // параметры провайдеров
    private String smsGatewayLogin;
    private String smsGatewayPassword;
    private String smsHeader = "WNAM";
    /**
     * Default SMS template; it contains the placeholders %MAC% and %CODE%.
     */
    private String smsText = "Код доступа в Интернет для устройства '%MAC%': %CODE%";
    /**
     * Numeric settings are held as strings ("4", "180"), so readers must parse them and handle
     * non-numeric input.
     */
    private String smsLength = "4";
    private String smsValidity = "180";
    private String smsBalance;
    /**
     * Starts as "" rather than null, unlike most other string fields here.
     */
    private String formName = "";
    private boolean formAlsoRedir = false;
    // показывать рекламу
    private boolean advEnabled = false;
    private boolean setNoAd = false;
    private boolean reqNumber = false;
    // аутентификация в AD
    private String domainName;
    private String domainCtrlName;
    
    private String domainGroupName;
        
    private String extUrl;
    
    private String apiKey;
    
    /**
     * Has no default and may be null; a clone shares the same Set object with its original.
     */
    private Set<String> complexMethodNames;

    /**
     * authPeap, authTls and inGroup are boxed, so null is a third state apart from false; unboxing
     * a null value throws NullPointerException.
     */
    private Boolean authPeap;
    
    private Boolean authTls;
    
    private MacAuthType macAuth = MacAuthType.ANY;
    
    private ProfileKind profileKind = ProfileKind.NONE;

    private String profile;
    
    private Boolean inGroup;
    private String group;
    
	public AccessMethod getMethod() {
		return method;
	}

	public void setMethod(AccessMethod method) {
		this.method = method;
	}

	public SmsProviders getSmsProvider() {
		return smsProvider;
	}

	public void setSmsProvider(SmsProviders smsProvider) {
		this.smsProvider = smsProvider;
	}

	public String getSmsGatewayLogin() {
		return smsGatewayLogin;
	}

	public void setSmsGatewayLogin(String smsGatewayLogin) {
		this.smsGatewayLogin = smsGatewayLogin;
	}

	public String getSmsGatewayPassword() {
		return smsGatewayPassword;
	}

	public void setSmsGatewayPassword(String smsGatewayPassword) {
		this.smsGatewayPassword = smsGatewayPassword;
	}

	public String getSmsHeader() {
		return smsHeader;
	}

	public void setSmsHeader(String smsHeader) {
		this.smsHeader = smsHeader;
	}

	public String getSmsText() {
		return smsText;
	}

	public void setSmsText(String smsText) {
		this.smsText = smsText;
	}

	public String getSmsLength() {
		return smsLength;
	}

	public void setSmsLength(String smsLength) {
		this.smsLength = smsLength;
	}

	public String getSmsValidity() {
		return smsValidity;
	}

	public void setSmsValidity(String smsValidity) {
		this.smsValidity = smsValidity;
	}

	public String getSmsBalance() {
		return smsBalance;
	}

	public void setSmsBalance(String smsBalance) {
		this.smsBalance = smsBalance;
	}

	public String getFormName() {
		return formName;
	}

	public void setFormName(String formName) {
		this.formName = formName;
	}

	public boolean isFormAlsoRedir() {
		return formAlsoRedir;
	}

	public void setFormAlsoRedir(boolean formAlsoRedir) {
		this.formAlsoRedir = formAlsoRedir;
	}

	public boolean isAdvEnabled() {
		return advEnabled;
	}

	public void setAdvEnabled(boolean advEnabled) {
		this.advEnabled = advEnabled;
	}

	public CallProviders getCallProvider() {
		return callProvider;
	}

	public void setCallProvider(CallProviders callProvider) {
		this.callProvider = callProvider;
	}

	public boolean isSetNoAd() {
		return setNoAd;
	}

	public void setSetNoAd(boolean setNoAd) {
		this.setNoAd = setNoAd;
	}

	public String getDomainName() {
		return domainName;
	}

	public void setDomainName(String domainName) {
		this.domainName = domainName;
	}

	public String getDomainCtrlName() {
		return domainCtrlName;
	}

	public void setDomainCtrlName(String domainCtrlName) {
		this.domainCtrlName = domainCtrlName;
	}

	public String getExtUrl() {
		return extUrl;
	}

	public void setExtUrl(String extUrl) {
		this.extUrl = extUrl;
	}

	public String getApiKey() {
		return apiKey;
	}

	public void setApiKey(String apiKey) {
		this.apiKey = apiKey;
	}

	public Set<String> getComplexMethodNames() {
		return complexMethodNames;
	}

	public void setComplexMethodNames(Set<String> complexMethodNames) {
		this.complexMethodNames = complexMethodNames;
	}

	public boolean isReqNumber() {
		return reqNumber;
	}

	public void setReqNumber(boolean reqNumber) {
		this.reqNumber = reqNumber;
	}

	public Boolean getAuthPeap() {
		return authPeap;
	}

	public void setAuthPeap(Boolean authPeap) {
		this.authPeap = authPeap;
	}

	public Boolean getAuthTls() {
		return authTls;
	}

	public void setAuthTls(Boolean authTls) {
		this.authTls = authTls;
	}
	
	public MacAuthType getMacAuth() {
		return macAuth;
	}

	public void setMacAuth(MacAuthType macAuth) {
		this.macAuth = macAuth;
	}

	public ProfileKind getProfileKind() {
		return profileKind;
	}

	public void setProfileKind(ProfileKind profileKind) {
		this.profileKind = profileKind;
	}

	public String getProfile() {
		return profile;
	}

	public void setProfile(String profile) {
		this.profile = profile;
	}

	public Boolean getInGroup() {
		return inGroup;
	}

	public void setInGroup(Boolean inGroup) {
		this.inGroup = inGroup;
	}

	public String getGroup() {
		return group;
	}

	public void setGroup(String group) {
		this.group = group;
	}

	/**
	 * Shallow copy through Object.clone. Strings and enums are immutable, but complexMethodNames
	 * is shared with the original. Because the class implements Cloneable, the catch branch that
	 * returns null is not reached.
	 */
	@Override
	public AuthParams clone() {
		try {
			return (AuthParams)super.clone();
		} catch (CloneNotSupportedException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Prints only the method, the providers and formName, so gateway credentials and apiKey stay
	 * out of logs.
	 */
	@Override
	public String toString() {
		return "AuthParams [method=" + method + ", smsProvider=" + smsProvider + ", callProvider=" + callProvider
				+ ", formName=" + formName + "]";
	}

	public String getDomainGroupName() {
		return domainGroupName;
	}

	public void setDomainGroupName(String domainGroupName) {
		this.domainGroupName = domainGroupName;
	}

}
