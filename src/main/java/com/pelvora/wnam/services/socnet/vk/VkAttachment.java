/*
 * Holds one wall-post attachment: its type string and an optional link, which VkService reads when
 * matching reposted URLs.
 */
package com.pelvora.wnam.services.socnet.vk;

public class VkAttachment {

  private String type;
  private VkLink link;

  public String getType() {
    return type;
  }

  public void setType(String type) {
    this.type = type;
  }

  public VkLink getLink() {
    return link;
  }

  public void setLink(VkLink link) {
    this.link = link;
  }
}
