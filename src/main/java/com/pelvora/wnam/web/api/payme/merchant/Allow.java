package com.pelvora.wnam.web.api.payme.merchant;

/**
 * Result of CheckPerformTransaction: {"allow": true}.
 */
public class Allow {
    private final boolean allow = true;

    public boolean isAllow() {
        return allow;
    }
}
