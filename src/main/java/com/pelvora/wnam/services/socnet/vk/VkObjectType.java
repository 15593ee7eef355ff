/*
 * Object kinds whose constant names are sent verbatim as the type parameter of VK like calls.
 */
package com.pelvora.wnam.services.socnet.vk;

public enum VkObjectType {

  post,
  comment,
  photo,
  audio,
  video,
  note,
  market,
  photo_comment,
  video_comment,
  topic_comment,
  market_comment;
}
