/*
 * Callback taking no arguments, called through onComplete to signal handshake completion.
 */
package com.pelvora.wnam.utils.sslfacade;

public interface IHandshakeCompletedListener {
    void onComplete();
}
