/*
 * Stores the two flags as sent and turns them into booleans only in the getters.
 */
package com.pelvora.wnam.services.socnet.vk;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Result of likes.isLiked. VK sends both flags as 0/1.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class VkIsLike {

  private int liked;
  private int copied;

  public boolean isLiked() {
    // Any non-zero value counts as true; 0, which is also the default when the key is absent,
    // gives false.
    return liked != 0;
  }

  public void setLiked(int liked) {
    this.liked = liked;
  }

  public boolean isCopied() {
    return copied != 0;
  }

  public void setCopied(int copied) {
    this.copied = copied;
  }

  @Override
  public String toString() {
    return "VkIsLike{liked=" + liked + ", copied=" + copied + '}';
  }
}
