/*
 * Wraps the items list of a wall listing; the list starts empty rather than null, so a reply
 * without an items field iterates as nothing.
 */
package com.pelvora.wnam.services.socnet.vk;

import java.util.ArrayList;
import java.util.List;

public class VkPostItems {

  private List<VkPost> items = new ArrayList<>();

  public List<VkPost> getItems() {
    return items;
  }

  public void setItems(List<VkPost> items) {
    this.items = items;
  }

  @Override
  public String toString() {
    return "VkPostItems{" +
      "items=" + items +
      '}';
  }
}
