/*
 * Session-closed callback that ignores the notice, for use where closing needs no handling.
 */
package com.pelvora.wnam.utils.sslfacade.defaulthandlers;

import com.pelvora.wnam.utils.sslfacade.ISessionClosedListener;

public class DefaultOnCloseListener implements ISessionClosedListener {

    @Override
    public void onSessionClosed() {
        // do nothing
    }
}
