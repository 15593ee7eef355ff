/*
 * Callback taking no arguments, called through onSessionClosed to signal a closed session.
 */
package com.pelvora.wnam.utils.sslfacade;

public interface ISessionClosedListener {
    void onSessionClosed();
}
