/*
 * Generic envelope for a VK method reply, carrying either the typed payload in response or a set
 * error; VkService subclasses it per payload so Jackson can resolve T.
 */
package com.pelvora.wnam.services.socnet.vk;

/**
 * Base VK Response
 */
class VkResponse<T> {

  private T response;
  private VkError error;

  public T getResponse() {
    return response;
  }

  public void setResponse(T response) {
    this.response = response;
  }

  public VkError getError() {
    return error;
  }

  public void setError(VkError error) {
    this.error = error;
  }

  @Override
  public String toString() {
    return "VkResponse{" +
      "response=" + response +
      ", error=" + error +
      '}';
  }
}
