/*
 * Carries the fields of a new client request through plain getters and setters. The properties
 * keep their underscore names as they stand, such as access_server_type and site_id. Any binding
 * or serialization through these accessors therefore uses those names.
 */
package com.pelvora.wnam.web.api;

public class NewClientRequest {

  private String address;
  private String contactName;
  private String access_server_type;
  private String webinterface_user_login;
  private String webinterface_user_password;
  private String site_id;
  private String access_server_ip;
  private String assigned_subnet;
  private String comment;
  /**
   * Because sessLength is a primitive int, an unset value reads as 0 rather than null.
   */
  private int sessLength;

  public String getAddress() {
    return address;
  }

  public void setAddress(String address) {
    this.address = address;
  }

  public String getContactName() {
    return contactName;
  }

  public void setContactName(String contactName) {
    this.contactName = contactName;
  }

  public String getAccess_server_type() {
    return access_server_type;
  }

  public void setAccess_server_type(String access_server_type) {
    this.access_server_type = access_server_type;
  }

  public String getWebinterface_user_login() {
    return webinterface_user_login;
  }

  public void setWebinterface_user_login(String webinterface_user_login) {
    this.webinterface_user_login = webinterface_user_login;
  }

  public String getWebinterface_user_password() {
    return webinterface_user_password;
  }

  /**
   * The password is stored and returned unchanged, with no processing in this class.
   */
  public void setWebinterface_user_password(String webinterface_user_password) {
    this.webinterface_user_password = webinterface_user_password;
  }

  public String getSite_id() {
    return site_id;
  }

  public void setSite_id(String site_id) {
    this.site_id = site_id;
  }

  public String getAccess_server_ip() {
    return access_server_ip;
  }

  public void setAccess_server_ip(String access_server_ip) {
    this.access_server_ip = access_server_ip;
  }

  public String getAssigned_subnet() {
    return assigned_subnet;
  }

  public void setAssigned_subnet(String assigned_subnet) {
    this.assigned_subnet = assigned_subnet;
  }

  public String getComment() {
    return comment;
  }

  public void setComment(String comment) {
    this.comment = comment;
  }

  public int getSessLength() {
    return sessLength;
  }

  public void setSessLength(int sessLength) {
    this.sessLength = sessLength;
  }
}
