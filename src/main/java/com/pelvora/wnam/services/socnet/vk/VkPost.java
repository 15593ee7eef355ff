/*
 * Holds one VK wall post read from JSON: its numeric id, owner id, text and list of attachments,
 * with unknown keys skipped.
 */
package com.pelvora.wnam.services.socnet.vk;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/**
 * One wall post from wall.get; isRepost looks through its attachments.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class VkPost {

  private int id;
  /**
   * Read from owner_id and left 0 when the key is missing, as id is.
   */
  @JsonProperty("owner_id")
  private int ownerId;
  private String text;
  /**
   * Null rather than empty when the post JSON has no attachments key, so looping over it needs a
   * null check.
   */
  private List<VkAttachment> attachments;

  public int getId() {
    return id;
  }

  public void setId(int id) {
    this.id = id;
  }

  public int getOwnerId() {
    return ownerId;
  }

  public void setOwnerId(int ownerId) {
    this.ownerId = ownerId;
  }

  public String getText() {
    return text;
  }

  public void setText(String text) {
    this.text = text;
  }

  public List<VkAttachment> getAttachments() {
    return attachments;
  }

  public void setAttachments(List<VkAttachment> attachments) {
    this.attachments = attachments;
  }

  @Override
  public String toString() {
    return "VkPost{id=" + id + ", ownerId=" + ownerId + ", text='" + text + "'}";
  }
}
