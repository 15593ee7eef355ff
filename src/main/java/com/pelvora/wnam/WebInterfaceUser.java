/*
 * Maps a web interface account to the webInterfaceUsers MongoDB collection and gives it to Spring
 * Security as UserDetails. The login has no field of its own: getName, getLogin, getUsername and
 * toString all return the document id, and setLogin writes that id. Access comes from role,
 * allowedAreas and dataUploadPermission through getAuthorities, isAdmin, isAllAreas and
 * isCanUploadData, while the other flags and limits are only stored and returned. Of the account
 * status checks, only isEnabled can come back false.
 */
package com.pelvora.wnam;

import com.pelvora.wnam.documents.NamedDocument;
import com.pelvora.wnam.documents.Units;
import com.pelvora.wnam.documents.UserDataUploadPermission;
import com.pelvora.wnam.documents.UserTemplatePermission;
import com.pelvora.wnam.services.socnet.ya.Segment;
import com.pelvora.wnam.services.socnet.ya.YaToken;

import java.util.Collection;
import java.util.Collections;

import org.springframework.data.mongodb.core.mapping.Document;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.authority.SimpleGrantedAuthority;
import org.springframework.security.core.userdetails.UserDetails;

/**
 * {@link WebInterfaceUser} is an account of the web interface. Its id is the login; the password
 * is kept as MD5 of "login:password". It is the Spring Security principal.
 */
@Document(collection = "webInterfaceUsers")
public class WebInterfaceUser extends NamedDocument implements UserDetails {
    private static final long serialVersionUID = 1L;

    /**
     * Roles from the most to the least privileged: a user may only manage users of his own role
     * or of a later one.
     */
    public enum Role {
        /**
         * getAuthorities builds the authority from name(), so ADMIN grants ROLE_ADMIN. Spring Data
         * stores enum values by name, so renaming a constant changes its authority and makes
         * stored users with the old name fail to map.
         */
        ADMIN, SITEOWNER, CLIENTMANAGER, ADVAGENT, ADVERTISER, OPERATOR, OPERATORLIM, PORTAL, PROVIDERMANAGER, VIEWER;

        /**
         * Site owners and client managers see only their own (or their clients') sites.
         */
        public boolean isSiteOwner() {
            // All other roles, ADMIN included, give false.
            return this == SITEOWNER || this == CLIENTMANAGER;
        }
    }

    /**
     * Holds the hash rather than the plain password, and getPassword hands it to Spring Security
     * as the UserDetails password.
     */
    private String password;
    private Role role;
    private boolean enabled;
    private boolean radiusAuth;
    private long createDate;
    private long lastLoginDate;
    private String lastIp;
    private String email;
    private String extId;
    /**
     * New users show traffic in MB until another unit is set.
     */
    private Units unit = Units.MB;
    /**
     * Site ids the user may see; "0" among them means all sites.
     */
    private Collection<String> allowedAreas;
    private String bclient;
    private String agentId;
    private String companyName;
    private String advINN;
    private String advContractId;
    private boolean resetPass;
    private String resetPasswordUrl;
    private boolean hideAsSite;
    private boolean hideMacTel;
    private UserTemplatePermission templatePermission;
    /**
     * templatesLimit and templatesModeration are boxed, so null is a state of its own, separate
     * from 0 or false.
     */
    private Integer templatesLimit;
    private Boolean templatesModeration;
    /**
     * Report depth limit in hours; 0 means no limit.
     */
    private int templatesDeepLimit;
    private boolean editAdvCompany;
    private boolean manageAdvCompany;
    private boolean manageQuiz;
    private boolean onlyVouchers;
    private boolean manageSsid;
    private boolean customerReport;
    private boolean disableEditUserAgreement;
    private boolean disableEditCustomer;
    private boolean disableVouchers;
    private UserDataUploadPermission dataUploadPermission;
    private String phoneType;
    /**
     * Logo image, Base64 encoded.
     */
    private String logo;
    private String css;
    private YaToken yaToken;
    private Segment yaSegment;

    /**
     * Spring Data can build the object through this no-argument constructor before it fills the
     * fields.
     */
    public WebInterfaceUser() {
        super();
    }

    public WebInterfaceUser(String login) {
        super(login);
    }

    @Override
    public String getName() {
        // The display name is the id, so it equals the login.
        return getId();
    }

    public String getLogin() {
        return getId();
    }

    /**
     * The login is the document id, so after a rename, saving writes a document under the new id
     * and leaves the old one in place.
     */
    public void setLogin(String login) {
        setId(login);
    }

    @Override
    public String getUsername() {
        return getId();
    }

    @Override
    public Collection<? extends GrantedAuthority> getAuthorities() {
        // A user without a role gets no authority at all, so every role-based check finds nothing
        // to match.
        if (role == null) {
            return Collections.emptyList();
        }
        // The ROLE_ prefix is what Spring Security's hasRole checks look for: VIEWER becomes
        // ROLE_VIEWER.
        return Collections.singletonList(new SimpleGrantedAuthority("ROLE_" + role.name()));
    }

    @Override
    public boolean isAccountNonExpired() {
        // This and the next two checks return a constant true, so expiry, locking and credential
        // age never block a login; only isEnabled can.
        return true;
    }

    @Override
    public boolean isAccountNonLocked() {
        return true;
    }

    @Override
    public boolean isCredentialsNonExpired() {
        return true;
    }

    public boolean isAdmin() {
        return role == Role.ADMIN;
    }

    /**
     * A null collection gives false rather than an exception, and "0" must be one of the elements:
     * ["0", "12"] gives true, ["12"] gives false.
     */
    public boolean isAllAreas() {
        return allowedAreas != null && allowedAreas.contains("0");
    }

    /**
     * Admins may always upload data; site owners and client managers by their upload permission.
     */
    public boolean isCanUploadData() {
        // ADMIN is checked before anything else, so an admin may upload whatever the permission
        // field holds, null included.
        if (role == Role.ADMIN) {
            return true;
        }
        // For other roles: CLIENTMANAGER with DENY gives false, and CLIENTMANAGER with a null
        // permission gives false. OPERATOR gives false whatever the permission, because
        // isSiteOwner is false for it.
        return role != null && role.isSiteOwner() && dataUploadPermission != null
                && dataUploadPermission != UserDataUploadPermission.DENY;
    }

    @Override
    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public Role getRole() {
        return role;
    }

    public void setRole(Role role) {
        this.role = role;
    }

    @Override
    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isRadiusAuth() {
        return radiusAuth;
    }

    public void setRadiusAuth(boolean radiusAuth) {
        this.radiusAuth = radiusAuth;
    }

    public long getCreateDate() {
        return createDate;
    }

    public void setCreateDate(long createDate) {
        this.createDate = createDate;
    }

    public long getLastLoginDate() {
        return lastLoginDate;
    }

    public void setLastLoginDate(long lastLoginDate) {
        this.lastLoginDate = lastLoginDate;
    }

    public String getLastIp() {
        return lastIp;
    }

    public void setLastIp(String lastIp) {
        this.lastIp = lastIp;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getExtId() {
        return extId;
    }

    public void setExtId(String extId) {
        this.extId = extId;
    }

    public Units getUnit() {
        return unit;
    }

    public void setUnit(Units unit) {
        this.unit = unit;
    }

    public Collection<String> getAllowedAreas() {
        return allowedAreas;
    }

    /**
     * The given collection is kept as it is, so later changes to it by the caller show up in
     * isAllAreas.
     */
    public void setAllowedAreas(Collection<String> allowedAreas) {
        this.allowedAreas = allowedAreas;
    }

    public String getBclient() {
        return bclient;
    }

    public void setBclient(String bclient) {
        this.bclient = bclient;
    }

    public String getAgentId() {
        return agentId;
    }

    public void setAgentId(String agentId) {
        this.agentId = agentId;
    }

    public String getCompanyName() {
        return companyName;
    }

    public void setCompanyName(String companyName) {
        this.companyName = companyName;
    }

    public String getAdvINN() {
        return advINN;
    }

    public void setAdvINN(String advINN) {
        this.advINN = advINN;
    }

    public String getAdvContractId() {
        return advContractId;
    }

    public void setAdvContractId(String advContractId) {
        this.advContractId = advContractId;
    }

    public boolean isResetPass() {
        return resetPass;
    }

    public void setResetPass(boolean resetPass) {
        this.resetPass = resetPass;
    }

    public String getResetPasswordUrl() {
        return resetPasswordUrl;
    }

    public void setResetPasswordUrl(String resetPasswordUrl) {
        this.resetPasswordUrl = resetPasswordUrl;
    }

    public boolean isHideAsSite() {
        return hideAsSite;
    }

    public void setHideAsSite(boolean hideAsSite) {
        this.hideAsSite = hideAsSite;
    }

    public boolean isHideMacTel() {
        return hideMacTel;
    }

    public void setHideMacTel(boolean hideMacTel) {
        this.hideMacTel = hideMacTel;
    }

    public UserTemplatePermission getTemplatePermission() {
        return templatePermission;
    }

    public void setTemplatePermission(UserTemplatePermission templatePermission) {
        this.templatePermission = templatePermission;
    }

    public Integer getTemplatesLimit() {
        return templatesLimit;
    }

    public void setTemplatesLimit(Integer templatesLimit) {
        this.templatesLimit = templatesLimit;
    }

    public Boolean getTemplatesModeration() {
        return templatesModeration;
    }

    public void setTemplatesModeration(Boolean templatesModeration) {
        this.templatesModeration = templatesModeration;
    }

    public int getTemplatesDeepLimit() {
        return templatesDeepLimit;
    }

    public void setTemplatesDeepLimit(int templatesDeepLimit) {
        this.templatesDeepLimit = templatesDeepLimit;
    }

    public boolean isEditAdvCompany() {
        return editAdvCompany;
    }

    public void setEditAdvCompany(boolean editAdvCompany) {
        this.editAdvCompany = editAdvCompany;
    }

    public boolean isManageAdvCompany() {
        return manageAdvCompany;
    }

    public void setManageAdvCompany(boolean manageAdvCompany) {
        this.manageAdvCompany = manageAdvCompany;
    }

    public boolean isManageQuiz() {
        return manageQuiz;
    }

    public void setManageQuiz(boolean manageQuiz) {
        this.manageQuiz = manageQuiz;
    }

    public boolean isOnlyVouchers() {
        return onlyVouchers;
    }

    public void setOnlyVouchers(boolean onlyVouchers) {
        this.onlyVouchers = onlyVouchers;
    }

    public boolean isManageSsid() {
        return manageSsid;
    }

    public void setManageSsid(boolean manageSsid) {
        this.manageSsid = manageSsid;
    }

    public boolean isCustomerReport() {
        return customerReport;
    }

    public void setCustomerReport(boolean customerReport) {
        this.customerReport = customerReport;
    }

    public boolean isDisableEditUserAgreement() {
        return disableEditUserAgreement;
    }

    public void setDisableEditUserAgreement(boolean disableEditUserAgreement) {
        this.disableEditUserAgreement = disableEditUserAgreement;
    }

    public boolean isDisableEditCustomer() {
        return disableEditCustomer;
    }

    public void setDisableEditCustomer(boolean disableEditCustomer) {
        this.disableEditCustomer = disableEditCustomer;
    }

    public boolean isDisableVouchers() {
        return disableVouchers;
    }

    public void setDisableVouchers(boolean disableVouchers) {
        this.disableVouchers = disableVouchers;
    }

    public UserDataUploadPermission getDataUploadPermission() {
        return dataUploadPermission;
    }

    public void setDataUploadPermission(UserDataUploadPermission dataUploadPermission) {
        this.dataUploadPermission = dataUploadPermission;
    }

    public String getPhoneType() {
        return phoneType;
    }

    public void setPhoneType(String phoneType) {
        this.phoneType = phoneType;
    }

    public String getLogo() {
        return logo;
    }

    public void setLogo(String logo) {
        this.logo = logo;
    }

    public String getCss() {
        return css;
    }

    public void setCss(String css) {
        this.css = css;
    }

    public YaToken getYaToken() {
        return yaToken;
    }

    public void setYaToken(YaToken yaToken) {
        this.yaToken = yaToken;
    }

    public Segment getYaSegment() {
        return yaSegment;
    }

    public void setYaSegment(Segment yaSegment) {
        this.yaSegment = yaSegment;
    }

    @Override
    public String toString() {
        // Prints only the login, so the password hash and other fields stay out of any text built
        // from toString.
        return getId();
    }
}
