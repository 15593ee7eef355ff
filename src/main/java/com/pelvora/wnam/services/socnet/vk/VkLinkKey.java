/*
 * Carries the key and the short URL that VK returns for a shortened link, read from JSON with
 * short_url mapped to shortUrl and other keys ignored.
 */
package com.pelvora.wnam.services.socnet.vk;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Result of utils.getShortLink.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class VkLinkKey {

  /**
   * Kept as sent; nothing here checks it against the short URL.
   */
  private String key;
  @JsonProperty("short_url")
  private String shortUrl;

  public String getKey() {
    return key;
  }

  public void setKey(String key) {
    this.key = key;
  }

  public String getShortUrl() {
    return shortUrl;
  }

  public void setShortUrl(String shortUrl) {
    this.shortUrl = shortUrl;
  }

  @Override
  public String toString() {
    return "VkLinkKey{key='" + key + "', shortUrl='" + shortUrl + "'}";
  }
}
