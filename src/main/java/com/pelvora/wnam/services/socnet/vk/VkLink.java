/*
 * Holds the url and title of a VK link attachment as read from JSON; other keys are skipped and
 * neither field is checked.
 */
package com.pelvora.wnam.services.socnet.vk;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Link attachment of a wall post.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class VkLink {

  private String url;
  private String title;

  public String getUrl() {
    return url;
  }

  public void setUrl(String url) {
    this.url = url;
  }

  public String getTitle() {
    return title;
  }

  public void setTitle(String title) {
    this.title = title;
  }

  @Override
  public String toString() {
    return "VkLink{url='" + url + "', title='" + title + "'}";
  }
}
