/*
 * Stops a single session on an access server. An optional flush of all its sessions returns 0 by
 * default.
 */
package com.pelvora.wnam.services;

import com.pelvora.wnam.AccessServer;
import com.pelvora.wnam.Session;

public interface SessionCloseable {

  int stopSession(AccessServer as, Session session);

  default int flushSessions(AccessServer as) {
    return 0;
  }

}
