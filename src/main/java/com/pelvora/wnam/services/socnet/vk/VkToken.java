/*
 * Extends the common token with the VK user id that comes with it, read from user_id and left 0 if
 * the JSON lacks it; other keys are ignored.
 */
package com.pelvora.wnam.services.socnet.vk;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.pelvora.wnam.services.socnet.Token;

@JsonIgnoreProperties(ignoreUnknown = true)
public class VkToken extends Token {
    private static final long serialVersionUID = 1L;

    @JsonProperty("user_id")
    private int userId;

    public int getUserId() {
        return userId;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }
}
