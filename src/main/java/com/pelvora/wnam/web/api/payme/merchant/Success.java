/*
 * Immutable reply with one flag; the getter name isSuccess makes Jackson write it as success.
 */
package com.pelvora.wnam.web.api.payme.merchant;

/**
 * Result of ChangePassword: {"success": true}.
 */
public class Success {
    private final boolean success;

    public Success(boolean success) {
        this.success = success;
    }

    public boolean isSuccess() {
        return success;
    }
}
