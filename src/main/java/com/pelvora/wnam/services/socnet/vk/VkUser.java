/*
 * Adapts a VK user JSON object to the shared social-user form. The name joins the first and last
 * name, sex codes become Sex, and the birthday is parsed only when a year is present. convert adds
 * a location taken from the city or, failing that, the home town.
 */
package com.pelvora.wnam.services.socnet.vk;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.pelvora.wnam.documents.Sex;
import com.pelvora.wnam.documents.SocialProfile;
import com.pelvora.wnam.documents.SocnetType;
import com.pelvora.wnam.services.socnet.AbstractSocnetUser;

import java.util.Date;

/**
 * User from users.get with the fields VkService asks for.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class VkUser extends AbstractSocnetUser {

  /**
   * Numeric id, 0 if absent; the profile URL is built from it.
   */
  private int id;
  @JsonProperty("first_name")
  private String firstName;
  @JsonProperty("last_name")
  private String lastName;
  @JsonProperty("screen_name")
  private String screenName;
  /**
   * 1 female, 2 male, 0 not given.
   */
  private int sex;
  /**
   * "D.M.YYYY", or "D.M" when the user hides the year.
   */
  private String bdate;
  private Place country;
  private Place city;
  @JsonProperty("home_town")
  private String homeTown;

  public int getId() {
    return id;
  }

  public void setId(int id) {
    this.id = id;
  }

  public String getFirstName() {
    return firstName;
  }

  public void setFirstName(String firstName) {
    this.firstName = firstName;
  }

  public String getLastName() {
    return lastName;
  }

  public void setLastName(String lastName) {
    this.lastName = lastName;
  }

  public String getScreenName() {
    return screenName;
  }

  public void setScreenName(String screenName) {
    this.screenName = screenName;
  }

  public int getSex() {
    return sex;
  }

  public void setSex(int sex) {
    this.sex = sex;
  }

  public String getBdate() {
    return bdate;
  }

  public void setBdate(String bdate) {
    this.bdate = bdate;
  }

  public Place getCountry() {
    return country;
  }

  public void setCountry(Place country) {
    this.country = country;
  }

  public Place getCity() {
    return city;
  }

  public void setCity(Place city) {
    this.city = city;
  }

  public String getHomeTown() {
    return homeTown;
  }

  public void setHomeTown(String homeTown) {
    this.homeTown = homeTown;
  }

  @Override
  public String getName() {
    // Joins the parts around one space, so missing parts leave empty text: a last name alone gives
    // a leading space, and neither part gives " ".
    return (firstName != null ? firstName : "") + " " + (lastName != null ? lastName : "");
  }

  /**
   * Null when the date is missing or has no year.
   */
  @Override
  public Date getBirthday() {
    // Counts the dot-separated parts first: "5.3" has two and gives null, while "5.3.1990" has
    // three and goes on to parsing.
    if (bdate == null || bdate.split("\\.").length < 3) return null;
    // The pattern follows VK's day.month.year order; the parsing itself is left to the inherited
    // parseDate.
    return parseDate(bdate, "d.M.yyyy");
  }

  @Override
  public Sex getUserSex() {
    // 1 gives FEMALE, 2 gives MALE, and 0 or any other code gives UNDEFINED.
    return sex == 1 ? Sex.FEMALE : sex == 2 ? Sex.MALE : Sex.UNDEFINED;
  }

  @Override
  public SocnetType getType() {
    return SocnetType.VK;
  }

  @Override
  public String getHomeUrl() {
    // Uses the numeric id, not screenName, so the path is id followed by the digits.
    return "https://vk.com/id" + id;
  }

  @Override
  public SocialProfile convert() {
    SocialProfile sp = super.convert();
    // Prefers the city title and uses home_town only when there is no city object, so a city
    // present with a null title still yields null.
    sp.setLocation(city != null ? city.getTitle() : homeTown);
    return sp;
  }

  @Override
  public String toString() {
    return "VkUser{id=" + id + ", name='" + getName() + "', screenName='" + screenName + "', sex=" + sex
        + ", bdate='" + bdate + "', country=" + country + ", city=" + city + ", homeTown='" + homeTown + "'}";
  }

  /**
   * Country or city as {id, title}.
   */
  @JsonIgnoreProperties(ignoreUnknown = true)
  public static class Place {
    private int id;
    private String title;

    public int getId() {
      return id;
    }

    public void setId(int id) {
      this.id = id;
    }

    public String getTitle() {
      return title;
    }

    public void setTitle(String title) {
      this.title = title;
    }

    @Override
    public String toString() {
      // Prints only the title, which is what VkUser.toString shows for country and city.
      return title;
    }
  }
}
