/*
 * Holds the error_code and error_msg of a failed VK call as read from JSON, skipping other keys.
 */
package com.pelvora.wnam.services.socnet.vk;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * The error object of a VK method response; its text becomes the WnamException message.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class VkError {

  /**
   * Zero when the JSON has no error_code.
   */
  @JsonProperty("error_code")
  private int errorCode;
  @JsonProperty("error_msg")
  private String errorMsg;

  public int getErrorCode() {
    return errorCode;
  }

  public void setErrorCode(int errorCode) {
    this.errorCode = errorCode;
  }

  public String getErrorMsg() {
    return errorMsg;
  }

  public void setErrorMsg(String errorMsg) {
    this.errorMsg = errorMsg;
  }

  @Override
  public String toString() {
    // The text that becomes the exception message, so that message carries both the code and the
    // API's wording.
    return "VkError{errorCode=" + errorCode + ", errorMsg='" + errorMsg + "'}";
  }
}
