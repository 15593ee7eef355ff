/*
 * A checked exception carrying a flag that tells whether the failed operation should be repeated,
 * plus an optional ConnectionInfo.
 */
package com.pelvora.wnam.services;

import com.pelvora.wnam.services.connection.ConnectionInfo;

public class ResponseException extends Exception {

  private final boolean repeat;
  private final ConnectionInfo ci;

  public ResponseException(String message, boolean repeat) {
    // Leaves the ConnectionInfo null.
    this(message, null, repeat);
  }

  public ResponseException(String message, ConnectionInfo ci, boolean repeat) {
    super(message);
    this.ci = ci;
    this.repeat = repeat;
  }

  public boolean isRepeat() {
    return repeat;
  }

  public ConnectionInfo getCi() {
    return ci;
  }

}
